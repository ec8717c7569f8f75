package com.belvolix.atlassian.common.data;

/**
 * Which second-factor methods a user has activated (set up). The string form has four digits in
 * the order two-step, TOTP, FIDO, mail OTP, e.g. "1001" for two-step and mail OTP.
 */
public class BelvoLixID2FAActivatedSettings {

	private boolean twoStepActive;
	private boolean totpActive;
	private boolean fidoActive;
	private boolean mailOtpActive;

	/**
	 * Nothing activated.
	 */
	public BelvoLixID2FAActivatedSettings() {
	}

	/**
	 * Parses the four-digit string form written by {@link #toString()}; '1' means active.
	 */
	public BelvoLixID2FAActivatedSettings(String settings) {
		// The string needs at least four characters, else charAt throws. Any character other than
		// '1' counts as inactive, and characters after the fourth are ignored.
		twoStepActive = settings.charAt(0) == '1';
		totpActive = settings.charAt(1) == '1';
		fidoActive = settings.charAt(2) == '1';
		mailOtpActive = settings.charAt(3) == '1';
	}

	public boolean isTwoStepActive() {
		return twoStepActive;
	}

	public void setTwoStepActive(boolean twoStepActive) {
		this.twoStepActive = twoStepActive;
	}

	public boolean isTotpActive() {
		return totpActive;
	}

	public void setTotpActive(boolean totpActive) {
		this.totpActive = totpActive;
	}

	public boolean isFidoActive() {
		return fidoActive;
	}

	public void setFidoActive(boolean fidoActive) {
		this.fidoActive = fidoActive;
	}

	public boolean isMailOtpActive() {
		return mailOtpActive;
	}

	public void setMailOtpActive(boolean mailOtpActive) {
		this.mailOtpActive = mailOtpActive;
	}

	/**
	 * @return the four-digit form read by {@link #BelvoLixID2FAActivatedSettings(String)}
	 */
	@Override
	public String toString() {
		// The digit order must stay the same as the charAt indices in the String constructor, or a
		// saved state would be read back into the wrong methods.
		return (twoStepActive ? "1" : "0") + (totpActive ? "1" : "0") + (fidoActive ? "1" : "0")
				+ (mailOtpActive ? "1" : "0");
	}
}
