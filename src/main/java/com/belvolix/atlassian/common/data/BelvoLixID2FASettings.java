package com.belvolix.atlassian.common.data;

import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Which login methods a group (or, merged over his groups, a user) may use. Each flag is
 * {@link BelvoLixIDCommonConstants#AuthIsAllowed} or {@link BelvoLixIDCommonConstants#AuthIsNotAllowed}.
 * The password flag is not stored: the password alone is allowed exactly when no other method is.
 * The string form has six digits in the order password, passwordless, two-step, mail OTP, TOTP,
 * FIDO, e.g. "001010" for two-step and TOTP.
 */
public class BelvoLixID2FASettings {

	/**
	 * With all five defaults, getPwdAllowed returns AuthIsAllowed, so a fresh instance means
	 * password only.
	 */
	private Integer passwordlessAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;
	private Integer twoStepAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;
	private Integer mailOtpAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;
	private Integer totpAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;
	private Integer fidoAllowed = BelvoLixIDCommonConstants.AuthIsNotAllowed;

	/**
	 * Settings that allow the password alone: no other method is allowed.
	 */
	public BelvoLixID2FASettings() {
	}

	/**
	 * Parses the six-digit string form written by {@link #toString()}; '1' means allowed. The
	 * first digit (password) follows from the others and is not read.
	 */
	public BelvoLixID2FASettings(String settings) {
		// Index 0 (password) is skipped, but the string still needs at least six characters or
		// charAt throws. Only '1' counts as allowed.
		passwordlessAllowed = flag(settings, 1);
		twoStepAllowed = flag(settings, 2);
		mailOtpAllowed = flag(settings, 3);
		totpAllowed = flag(settings, 4);
		fidoAllowed = flag(settings, 5);
	}

	private static Integer flag(String settings, int index) {
		return settings.charAt(index) == '1' ? BelvoLixIDCommonConstants.AuthIsAllowed
				: BelvoLixIDCommonConstants.AuthIsNotAllowed;
	}

	private static boolean allowed(Integer flag) {
		// Uses equals because the flags are boxed Integers. A null flag stored through a setter
		// throws NullPointerException here.
		return flag.equals(BelvoLixIDCommonConstants.AuthIsAllowed);
	}

	/**
	 * @return AuthIsAllowed exactly when none of the other five methods is allowed
	 */
	public Integer getPwdAllowed() {
		// The password flag is derived, so setting any one method to allowed turns the password
		// off; there is no way to allow both.
		boolean anyMethod = allowed(passwordlessAllowed) || allowed(twoStepAllowed) || allowed(mailOtpAllowed)
				|| allowed(totpAllowed) || allowed(fidoAllowed);
		return anyMethod ? BelvoLixIDCommonConstants.AuthIsNotAllowed : BelvoLixIDCommonConstants.AuthIsAllowed;
	}

	public Integer getPasswordlessAllowed() {
		return passwordlessAllowed;
	}

	public void setPasswordlessAllowed(Integer passwordlessAllowed) {
		this.passwordlessAllowed = passwordlessAllowed;
	}

	public Integer getTwoStepAllowed() {
		return twoStepAllowed;
	}

	public void setTwoStepAllowed(Integer twoStepAllowed) {
		this.twoStepAllowed = twoStepAllowed;
	}

	public Integer getMailOtpAllowed() {
		return mailOtpAllowed;
	}

	public void setMailOtpAllowed(Integer mailOtpAllowed) {
		this.mailOtpAllowed = mailOtpAllowed;
	}

	public Integer getTotpAllowed() {
		return totpAllowed;
	}

	public void setTotpAllowed(Integer totpAllowed) {
		this.totpAllowed = totpAllowed;
	}

	public Integer getFidoAllowed() {
		return fidoAllowed;
	}

	public void setFidoAllowed(Integer fidoAllowed) {
		this.fidoAllowed = fidoAllowed;
	}

	/**
	 * @return the allowed methods as a comma-separated list, e.g. "Two-step, TOTP", or "Password"
	 *         when only the password is allowed
	 */
	public String getActivatedAsString() {
		List<String> names = new ArrayList<String>();
		// Password is listed only when nothing else is, so the result is never empty: either
		// "Password" or the allowed methods.
		if (allowed(getPwdAllowed())) {
			names.add("Password");
		}
		if (allowed(passwordlessAllowed)) {
			names.add("Passwordless");
		}
		if (allowed(twoStepAllowed)) {
			names.add("Two-step");
		}
		if (allowed(mailOtpAllowed)) {
			names.add("Mail OTP");
		}
		if (allowed(totpAllowed)) {
			names.add("TOTP");
		}
		if (allowed(fidoAllowed)) {
			names.add("FIDO");
		}
		return String.join(", ", names);
	}

	/**
	 * @return the six-digit form read by {@link #BelvoLixID2FASettings(String)}
	 */
	@Override
	public String toString() {
		// The leading "" forces string concatenation; without it the first two Integers would be
		// added as numbers. The form reads back only if AuthIsAllowed prints as "1" and
		// AuthIsNotAllowed as one other digit.
		return "" + getPwdAllowed() + passwordlessAllowed + twoStepAllowed + mailOtpAllowed + totpAllowed + fidoAllowed;
	}
}
