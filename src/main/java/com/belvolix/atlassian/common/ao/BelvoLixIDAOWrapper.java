package com.belvolix.atlassian.common.ao;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * Component that hands the host's ActiveObjects to the static common code. The host constructs it
 * with the ActiveObjects instance; until then getActiveObjects() returns null, which every caller
 * treats as "ActiveObjects not available yet".
 */
public class BelvoLixIDAOWrapper {

	/**
	 * Static so the static common code can reach it. Each construction replaces it, so the last
	 * instance wins.
	 */
	private static ActiveObjects ao;

	/**
	 * Instance constructor for dependency injection that fills the static field.
	 */
	public BelvoLixIDAOWrapper(ActiveObjects activeObjects) {
		// Until this runs, getActiveObjects returns null.
		ao = activeObjects;
	}

	/**
	 * @return the injected ActiveObjects, or null before the component was constructed
	 */
	public static ActiveObjects getActiveObjects() {
		return ao;
	}
}
