package com.belvolix.atlassian.common.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * Session row of the common tables, keyed by session ID, with the time of the last access. Its
 * table name differs from the Bamboo entity of the same simple name, so both can be declared.
 */
@Table("BelvoLixIDCSess")
public interface BelvoLixIDSession extends RawEntity<String> {

	/**
	 * The HTTP session id; a session started after invalidation has a new id and so a new row.
	 */
	@NotNull
	@PrimaryKey("Id")
	String getId();

	void setId(String id);

	/**
	 * Milliseconds since the epoch, compared with System.currentTimeMillis by the session manager.
	 */
	long getLastAccessTime();

	void setLastAccessTime(long lastAccessTime);
}
