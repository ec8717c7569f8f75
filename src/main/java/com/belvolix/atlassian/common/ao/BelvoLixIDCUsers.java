package com.belvolix.atlassian.common.ao;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * Maps a mapping key "userKey:dirid" (column USER_NAME) to the comma-separated BelvoLix IDs of
 * that user (column SEC_SIGN_ID).
 */
@Preload
public interface BelvoLixIDCUsers extends RawEntity<String> {

	/**
	 * One row per mapping key; several IDs share one comma-separated string.
	 */
	@NotNull
	@PrimaryKey("UserName")
	String getUserName();

	void setUserName(String userName);

	/**
	 * The IDs live in the SEC_SIGN_ID column, so the field name is given explicitly.
	 */
	@Accessor("SecSignId")
	String getBelvoLixId();

	/**
	 * Must name the same field as the accessor, or reads and writes use different columns.
	 */
	@Mutator("SecSignId")
	void setBelvoLixId(String belvoLixId);
}
