// Stand-in for the host (Atlassian event system): hands events to registered listeners; standin.HostEventPublisher implements it.
package com.atlassian.event.api;

public interface EventPublisher {

	/**
	 * Calls every registered {@link EventListener} method whose parameter type accepts the event.
	 */
	void publish(Object event);

	void register(Object listener);

	void unregister(Object listener);
}
