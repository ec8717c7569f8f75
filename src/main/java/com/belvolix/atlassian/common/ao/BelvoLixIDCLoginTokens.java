package com.belvolix.atlassian.common.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * Login and two-step tokens of a user plus the TOTP and mail OTP flags, keyed by the mapping key.
 * Short table name for the identifier length limit.
 */
@Table("BelvoLixIDCLTok")
public interface BelvoLixIDCLoginTokens extends RawEntity<String> {

	/**
	 * Primary key, so one row holds both tokens of a user.
	 */
	@NotNull
	@PrimaryKey("UserName")
	String getUserName();

	void setUserName(String userName);

	String getLoginToken();

	void setLoginToken(String loginToken);

	String getTwoStepToken();

	void setTwoStepToken(String twoStepToken);

	/**
	 * Wrapper types: null when never set, and unboxing a null throws.
	 */
	Boolean getTOTPActive();

	void setTOTPActive(Boolean totpActive);

	Boolean getMailOTPActive();

	void setMailOTPActive(Boolean mailOTPActive);
}
