// Stand-in for the host (Atlassian Crowd): factory of properties.
package com.atlassian.crowd.search.query.entity.restriction;

public class PropertyUtils {

	public static Property<String> ofTypeString(final String name) {
		return new Property<String>() {

			public String getPropertyName() {
				return name;
			}
		};
	}
}
