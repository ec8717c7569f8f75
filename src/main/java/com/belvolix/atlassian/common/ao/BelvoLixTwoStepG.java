package com.belvolix.atlassian.common.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * Whether a group may use the two-step login with the BelvoLix ID app. Keyed by the group mapping key "lowercased_name_with___;dirid"; VALUE is "activate" or
 * "deactivate".
 */
public interface BelvoLixTwoStepG extends RawEntity<String> {

	/**
	 * The group mapping key is the primary key, so each group has at most one two-step row.
	 */
	@NotNull
	@PrimaryKey("GroupName")
	String getGroupName();

	void setGroupName(String groupName);

	String getValue();

	void setValue(String value);
}
