// Stand-in for the host (Atlassian Bamboo): the users and groups.
package com.atlassian.bamboo.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.util.List;

public interface BambooUserManager {

	/**
	 * @return the user, or null
	 */
	User getUser(String username);

	boolean authenticate(String username, String password);

	BambooUser getBambooUser(User user);

	Pager<User> getUsers();

	Pager<Group> getGroups();

	/**
	 * @return the group, or null
	 */
	Group getGroup(String groupName);

	/**
	 * @return the names of the users in the group, members of nested groups included
	 */
	List<String> getMemberNamesAsList(Group group);
}
