// Stand-in for the host (Atlassian Bamboo): the access to the host's components by name.
package com.atlassian.bamboo.spring;

import com.atlassian.spring.container.ContainerManager;

import java.util.function.Supplier;

public class ComponentAccessor {

	/**
	 * @return a supplier that looks the component up in the container each time it is asked
	 */
	@SuppressWarnings("unchecked")
	public static <T> Supplier<T> newLazyComponentReference(final String beanName) {
		return new Supplier<T>() {

			public T get() {
				return (T) ContainerManager.getComponent(beanName);
			}
		};
	}
}
