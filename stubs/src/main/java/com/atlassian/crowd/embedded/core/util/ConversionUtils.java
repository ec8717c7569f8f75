// Stand-in for the host (Atlassian Crowd): conversions from model to embedded types.
package com.atlassian.crowd.embedded.core.util;

import com.atlassian.crowd.embedded.api.GroupWithAttributes;
import com.atlassian.crowd.embedded.api.User;

import java.util.ArrayList;
import java.util.List;

public class ConversionUtils {

	public static List<User> toEmbeddedUsers(List<? extends com.atlassian.crowd.model.user.User> users) {
		return new ArrayList<User>(users);
	}

	public static GroupWithAttributes toEmbeddedGroupWithAttributes(
	    final com.atlassian.crowd.model.group.GroupWithAttributes group) {
		if (group == null) {
			return null;
		}
		return new GroupWithAttributes() {

			public String getValue(String key) {
				return group.getValue(key);
			}
		};
	}
}
