package com.belvolix.atlassian.common.util;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;

/**
 * Helper handed to the Velocity templates as "templateHelper".
 */
public class BelvoLixIDTemplateHelper {

	public BelvoLixIDTemplateHelper() {
	}

	/**
	 * @param groupKey group name and directory ID as "name;dirid"
	 * @return the host's link for adding members to that group
	 */
	public String getGroupLinkToAdd(String groupKey) {
		// Split at the last ';', and "___" in the name stands for a space. E.g. "dev___team;10001"
		// gives "dev team" in directory 10001.
		String groupName = groupKey.substring(0, groupKey.lastIndexOf(';')).replace("___", " ");
		// A key without ';' or with a non-numeric directory part throws.
		long dirid = Long.parseLong(groupKey.substring(groupKey.lastIndexOf(';') + 1));
		return BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor().getGroupLinkToAdd(groupName, dirid);
	}
}
