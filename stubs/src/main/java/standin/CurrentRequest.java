// Stand-in for the host (Bamboo): the request being served on this thread, as the host's own request context knows it.
package standin;

import javax.servlet.http.HttpServletRequest;

public final class CurrentRequest {

	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

	private CurrentRequest() {
	}

	public static void set(HttpServletRequest request) {
		REQUEST.set(request);
	}

	public static HttpServletRequest get() {
		return REQUEST.get();
	}

	public static void clear() {
		REQUEST.remove();
	}
}
