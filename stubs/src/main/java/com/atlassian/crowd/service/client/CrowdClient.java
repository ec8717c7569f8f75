// Stand-in for the host (Atlassian Crowd): the REST client of a remote Crowd server.
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In this stub the client has only searches and attribute reads and writes. The real Crowd REST
 * client also authenticates users, manages users and groups, and looks up memberships.
 */
public interface CrowdClient {

	List<User> searchUsers(SearchRestriction searchRestriction, int startIndex, int maxResults)
	    throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	List<String> searchUserNames(SearchRestriction searchRestriction, int startIndex, int maxResults)
	    throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	List<String> searchGroupNames(SearchRestriction searchRestriction, int startIndex, int maxResults)
	    throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	UserWithAttributes getUserWithAttributes(String name) throws UserNotFoundException, OperationFailedException,
	    ApplicationPermissionException, InvalidAuthenticationException;

	GroupWithAttributes getGroupWithAttributes(String name) throws GroupNotFoundException, OperationFailedException,
	    InvalidAuthenticationException, ApplicationPermissionException;

	void storeUserAttributes(String username, Map<String, Set<String>> attributes) throws UserNotFoundException,
	    OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;

	void removeUserAttributes(String username, String attributeName) throws UserNotFoundException,
	    OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;

	void storeGroupAttributes(String groupName, Map<String, Set<String>> attributes) throws GroupNotFoundException,
	    OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;

	void removeGroupAttributes(String groupName, String attributeName) throws GroupNotFoundException,
	    OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;
}
