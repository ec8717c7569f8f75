// Stand-in for the host (Atlassian event system): calls the @EventListener methods of registered listeners.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

/**
 * Publishes on the caller's thread; a listener that throws is logged and the others still get the event.
 */
public class HostEventPublisher implements EventPublisher {

	private static final Logger logger = LoggerFactory.getLogger(HostEventPublisher.class);

	private final List<Object> listeners = new CopyOnWriteArrayList<>();

	/** The launcher creates one: {@code new HostEventPublisher()}. */
	public HostEventPublisher() {
	}

	public void publish(Object event) {
		for (Object listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (InvocationTargetException | IllegalAccessException e) {
						logger.error("Listener " + listener + " failed on " + event, e instanceof InvocationTargetException ? e.getCause() : e);
					}
				}
			}
		}
	}

	public void register(Object listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregister(Object listener) {
		listeners.remove(listener);
	}
}
