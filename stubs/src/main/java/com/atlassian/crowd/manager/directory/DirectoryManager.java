// Stand-in for the host (Atlassian Crowd): the manager of the user directories.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In this stub the interface declares only the lookups, searches, group edits and attribute edits
 * shown here. The real directory manager also authenticates users and adds and removes them.
 */
public interface DirectoryManager {

	List<Directory> findAllDirectories();

	Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

	User findUserByName(long directoryId, String username)
	    throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

	UserWithAttributes findUserWithAttributesByName(long directoryId, String username)
	    throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

	<T> List<T> searchUsers(long directoryId, EntityQuery<T> query)
	    throws DirectoryNotFoundException, OperationFailedException;

	Group findGroupByName(long directoryId, String groupName)
	    throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

	GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
	    throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

	<T> List<T> searchGroups(long directoryId, EntityQuery<T> query)
	    throws DirectoryNotFoundException, OperationFailedException;

	<T> List<T> searchNestedGroupRelationships(long directoryId, MembershipQuery<T> query)
	    throws DirectoryNotFoundException, OperationFailedException;

	Group addGroup(long directoryId, GroupTemplate group) throws InvalidGroupException, DirectoryPermissionException,
	    DirectoryNotFoundException, OperationFailedException;

	void removeGroup(long directoryId, String groupName) throws GroupNotFoundException, DirectoryNotFoundException,
	    DirectoryPermissionException, OperationFailedException, ReadOnlyGroupException;

	void addUserToGroup(long directoryId, String username, String groupName) throws DirectoryPermissionException,
	    DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException, OperationFailedException,
	    ReadOnlyGroupException, MembershipAlreadyExistsException;

	void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
	    throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
	    OperationFailedException;

	void removeUserAttributes(long directoryId, String username, String attributeName)
	    throws DirectoryPermissionException, DirectoryNotFoundException, UserNotFoundException,
	    OperationFailedException;

	void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
	    throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException,
	    OperationFailedException;

	void removeGroupAttributes(long directoryId, String groupName, String attributeName)
	    throws DirectoryPermissionException, GroupNotFoundException, DirectoryNotFoundException,
	    OperationFailedException;
}
