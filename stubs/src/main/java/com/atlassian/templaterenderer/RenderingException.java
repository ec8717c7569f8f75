// Stand-in for the host (Atlassian template renderer): a template could not be rendered (unchecked, as in the real API).
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RenderingException(Throwable cause) {
		super(cause);
	}
}
