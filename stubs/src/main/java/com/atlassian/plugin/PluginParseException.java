// Stand-in for the host (Atlassian plug-in system): a descriptor element could not be read (unchecked, as in the real API).
package com.atlassian.plugin;

/**
 * Only a no-argument constructor; the real class also takes a message or cause.
 */
public class PluginParseException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
