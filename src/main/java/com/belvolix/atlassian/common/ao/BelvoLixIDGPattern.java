package com.belvolix.atlassian.common.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * Group pattern mapping: a group name pattern and the value stored for it.
 */
public interface BelvoLixIDGPattern extends RawEntity<String> {

	/**
	 * The pattern is the primary key, so each pattern has exactly one value.
	 */
	@NotNull
	@PrimaryKey("Pattern")
	String getPattern();

	void setPattern(String pattern);

	String getValue();

	void setValue(String value);
}
