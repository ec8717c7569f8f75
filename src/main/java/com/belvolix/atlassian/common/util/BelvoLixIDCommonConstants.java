package com.belvolix.atlassian.common.util;

/**
 * Values of the per-method flags in {@link com.belvolix.atlassian.common.data.BelvoLixID2FASettings};
 * they are the digits '1' and '0' of the settings' string form.
 */
public final class BelvoLixIDCommonConstants {

	/** The method is allowed for the user or group. */
	public static final int AuthIsAllowed = 1;

	/** The method is not allowed for the user or group. */
	public static final int AuthIsNotAllowed = 0;

	/** Value of the password flag when the password alone is enough to log in. */
	public static final int PasswordLoginIsAllowed = AuthIsAllowed;

	/**
	 * Private, so the class only carries its constants and is never instantiated.
	 */
	private BelvoLixIDCommonConstants() {
	}
}
