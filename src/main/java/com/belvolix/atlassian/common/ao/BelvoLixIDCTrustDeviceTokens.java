package com.belvolix.atlassian.common.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * Trusted-device token; keyed by the token value, so one user (mapping key in USER_NAME) may own
 * several. CREATION is the creation time in milliseconds. Short table name for the identifier
 * length limit.
 */
@Table("BelvoLixIDCTDTok")
public interface BelvoLixIDCTrustDeviceTokens extends RawEntity<String> {

	/**
	 * Keyed by token, not by user, so several devices per user are allowed.
	 */
	@NotNull
	@PrimaryKey("Id")
	String getId();

	void setId(String id);

	/**
	 * Not unique; finding a user's tokens needs a query on this column.
	 */
	@NotNull
	String getUserName();

	void setUserName(String userName);

	@NotNull
	String getUserAgent();

	void setUserAgent(String userAgent);

	/**
	 * Milliseconds, so age is now minus creation; 86,400,000 is one day.
	 */
	long getCreation();

	void setCreation(long creation);
}
