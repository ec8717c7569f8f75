package com.belvolix.atlassian.common.ao;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * Login options of a user, keyed by the lower-cased mapping key "userkey:dirid": the method still
 * to activate, the method used last and which 2FA methods are active. The flags are Boolean
 * wrappers, so they are null when never set. Short table name for the identifier length limit.
 */
@Table("BelvoLixIDCLOpt")
public interface BelvoLixIDCLoginOptions extends RawEntity<String> {

	/**
	 * Keys are stored lower-cased, so lookups must lower-case them too or the row is missed.
	 */
	@NotNull
	@PrimaryKey("UserName")
	String getUserName();

	void setUserName(String userName);

	String getMethodToActivate();

	void setMethodToActivate(String methodToActivate);

	String getLastMethodUsed();

	void setLastMethodUsed(String lastMethodUsed);

	/**
	 * Two-step (BelvoLix ID app) flag, stored in the SEC_SIGN_IDACTIVE column.
	 */
	@Accessor("SecSignIDActive")
	Boolean getBelvoLixIDActive();

	/**
	 * Must name the same field as the accessor, or writes go to a different column from reads.
	 */
	@Mutator("SecSignIDActive")
	void setBelvoLixIDActive(Boolean belvoLixIDActive);

	/**
	 * A null flag means never set; unboxing it into a boolean throws.
	 */
	Boolean getTOTPActive();

	void setTOTPActive(Boolean totpActive);

	Boolean getFIDOActive();

	void setFIDOActive(Boolean fidoActive);

	Boolean getMailOTPActive();

	void setMailOTPActive(Boolean mailOTPActive);
}
