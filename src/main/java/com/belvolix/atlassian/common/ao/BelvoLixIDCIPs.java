package com.belvolix.atlassian.common.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * Last login address text of a user, keyed by the mapping key "userKey:dirid".
 */
@Preload
public interface BelvoLixIDCIPs extends RawEntity<String> {

	/**
	 * The mapping key is the primary key, so a user has one row and a new address must update it.
	 */
	@NotNull
	@PrimaryKey("UserName")
	String getUserName();

	void setUserName(String userName);

	String getIP();

	void setIP(String ip);
}
