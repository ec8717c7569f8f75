// Stand-in for the host (Atlassian Crowd): the one internal user directory of the stand-in Bamboo, in memory.
package standin;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One INTERNAL directory (id 1, "Bamboo internal directory") with users, groups, nested group
 * memberships and user and group attributes. Names are looked up ignoring case; searches list
 * entities in name order. Its users are Crowd users and Bamboo users at once, so the same object
 * can sit in the session attribute "seraph_defaultauthenticator_user".
 * <p>
 * The launcher creates it with {@code new HostDirectory(Paths.get("stubs/users.txt"))} and hands
 * it to the Bamboo and Seraph stand-ins and, as DirectoryManager, to the plug-in.
 */
public class HostDirectory implements DirectoryManager {

	public static final long DIRECTORY_ID = 1L;

	private final Directory directory = new InternalDirectory();
	private final Map<String, HostUser> users = new TreeMap<String, HostUser>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, HostGroup> groups = new TreeMap<String, HostGroup>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Reads the users file. Each line is {@code name|password|display name|e-mail|group,group}, or
	 * {@code group|child|parent} to nest group child in group parent; empty lines and lines
	 * starting with # are skipped. Groups are created as they are named.
	 */
	public HostDirectory(Path usersFile) throws IOException {
		for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\\|", -1);
			for (int i = 0; i < fields.length; i++) {
				fields[i] = fields[i].trim();
			}
			if (fields[0].equals("group")) {
				group(fields[2]).groups.add(group(fields[1]));
			} else {
				addUser(fields[0], fields[1], fields[2], fields[3],
				    fields[4].isEmpty() ? Collections.<String> emptyList() : Arrays.asList(fields[4].split(",")));
			}
		}
	}

	/**
	 * Adds a user (the host's create-user page) as a direct member of the groups named, which are
	 * created if missing.
	 *
	 * @throws IllegalArgumentException if a user of this name exists
	 */
	public synchronized HostUser addUser(String name, String password, String displayName, String emailAddress,
	    Collection<String> groupNames) {
		if (users.containsKey(name)) {
			throw new IllegalArgumentException("A user named '" + name + "' exists already");
		}
		HostUser user = new HostUser(name, password, displayName, emailAddress);
		users.put(name, user);
		for (String groupName : groupNames) {
			group(groupName.trim()).users.add(user);
		}
		return user;
	}

	/**
	 * Deletes the user with its memberships (the host's delete-user action).
	 */
	public synchronized void removeUser(String username) {
		HostUser user = users.remove(username);
		for (HostGroup group : groups.values()) {
			group.users.remove(user);
		}
	}

	/**
	 * @return false if the user is not a direct member of the group
	 */
	public synchronized boolean removeUserFromGroup(String username, String groupName) {
		HostGroup group = groups.get(groupName);
		return group != null && group.users.remove(users.get(username));
	}

	/**
	 * @return true if the user exists and has this password
	 */
	public synchronized boolean authenticate(String username, String password) {
		HostUser user = users.get(username);
		return user != null && user.password.equals(password);
	}

	/**
	 * @return the user, or null
	 */
	public synchronized HostUser getUser(String username) {
		return users.get(username);
	}

	/**
	 * @return the group, or null
	 */
	public synchronized HostGroup getGroup(String groupName) {
		return groups.get(groupName);
	}

	public synchronized List<HostUser> getAllUsers() {
		return new ArrayList<HostUser>(users.values());
	}

	public synchronized List<HostGroup> getAllGroups() {
		return new ArrayList<HostGroup>(groups.values());
	}

	/**
	 * @return the names of the group's users, members of nested groups included, in name order;
	 *         empty for an unknown group
	 */
	public synchronized List<String> getNestedMemberNames(String groupName) {
		List<String> names = new ArrayList<String>();
		HostGroup group = groups.get(groupName);
		if (group != null) {
			for (HostUser user : sorted(nestedUsers(group))) {
				names.add(user.getName());
			}
		}
		return names;
	}

	/**
	 * @return true if the user is a member of the group, directly or through nested groups
	 */
	public synchronized boolean isMemberOf(String username, String groupName) {
		HostGroup group = groups.get(groupName);
		return group != null && nestedUsers(group).contains(users.get(username));
	}

	public List<Directory> findAllDirectories() {
		return new ArrayList<Directory>(Collections.singletonList(directory));
	}

	public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
		checkDirectory(directoryId);
		return directory;
	}

	public synchronized HostUser findUserByName(long directoryId, String username)
	    throws DirectoryNotFoundException, UserNotFoundException {
		checkDirectory(directoryId);
		HostUser user = users.get(username);
		if (user == null) {
			throw new UserNotFoundException("User <" + username + "> does not exist");
		}
		return user;
	}

	public UserWithAttributes findUserWithAttributesByName(long directoryId, String username)
	    throws DirectoryNotFoundException, UserNotFoundException {
		return findUserByName(directoryId, username);
	}

	public synchronized <T> List<T> searchUsers(long directoryId, EntityQuery<T> query)
	    throws DirectoryNotFoundException {
		checkDirectory(directoryId);
		List<Entity> found = new ArrayList<Entity>();
		for (HostUser user : users.values()) {
			if (matches(query.getSearchRestriction(), user)) {
				found.add(user);
			}
		}
		return page(found, query.getReturnType(), query.getStartIndex(), query.getMaxResults());
	}

	public synchronized HostGroup findGroupByName(long directoryId, String groupName)
	    throws DirectoryNotFoundException, GroupNotFoundException {
		checkDirectory(directoryId);
		HostGroup group = groups.get(groupName);
		if (group == null) {
			throw new GroupNotFoundException("Group <" + groupName + "> does not exist");
		}
		return group;
	}

	public GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
	    throws DirectoryNotFoundException, GroupNotFoundException {
		return findGroupByName(directoryId, groupName);
	}

	public synchronized <T> List<T> searchGroups(long directoryId, EntityQuery<T> query)
	    throws DirectoryNotFoundException {
		checkDirectory(directoryId);
		List<Entity> found = new ArrayList<Entity>();
		for (HostGroup group : groups.values()) {
			if (matches(query.getSearchRestriction(), group)) {
				found.add(group);
			}
		}
		return page(found, query.getReturnType(), query.getStartIndex(), query.getMaxResults());
	}

	public synchronized <T> List<T> searchNestedGroupRelationships(long directoryId, MembershipQuery<T> query)
	    throws DirectoryNotFoundException {
		checkDirectory(directoryId);
		boolean returnUsers = query.getEntityToReturn() == EntityDescriptor.user();
		Set<Entity> found = new LinkedHashSet<Entity>();
		if (query.isFindChildren()) {
			HostGroup group = groups.get(query.getEntityNameToMatch());
			if (group != null) {
				found.addAll(returnUsers ? nestedUsers(group) : nestedGroups(group));
			}
		} else {
			Entity member = query.getEntityToMatch() == EntityDescriptor.user() ? users.get(query.getEntityNameToMatch())
			    : groups.get(query.getEntityNameToMatch());
			for (HostGroup group : groups.values()) {
				if (member != null && (nestedUsers(group).contains(member) || nestedGroups(group).contains(member))) {
					found.add(group);
				}
			}
		}
		return page(sorted(found), query.getReturnType(), query.getStartIndex(), query.getMaxResults());
	}

	public synchronized HostGroup addGroup(long directoryId, GroupTemplate template)
	    throws InvalidGroupException, DirectoryNotFoundException {
		checkDirectory(directoryId);
		if (groups.containsKey(template.getName())) {
			throw new InvalidGroupException("Group <" + template.getName() + "> exists already");
		}
		return group(template.getName());
	}

	public synchronized void removeGroup(long directoryId, String groupName)
	    throws GroupNotFoundException, DirectoryNotFoundException {
		HostGroup group = findGroupByName(directoryId, groupName);
		groups.remove(groupName);
		for (HostGroup parent : groups.values()) {
			parent.groups.remove(group);
		}
	}

	public synchronized void addUserToGroup(long directoryId, String username, String groupName)
	    throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
	    MembershipAlreadyExistsException {
		HostUser user = findUserByName(directoryId, username);
		HostGroup group = findGroupByName(directoryId, groupName);
		if (!group.users.add(user)) {
			throw new MembershipAlreadyExistsException("User <" + username + "> is a member of <" + groupName + "> already");
		}
	}

	public void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes)
	    throws DirectoryNotFoundException, UserNotFoundException {
		findUserByName(directoryId, username).store(attributes);
	}

	public void removeUserAttributes(long directoryId, String username, String attributeName)
	    throws DirectoryNotFoundException, UserNotFoundException {
		findUserByName(directoryId, username).attributes.remove(attributeName);
	}

	public void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
	    throws GroupNotFoundException, DirectoryNotFoundException {
		findGroupByName(directoryId, groupName).store(attributes);
	}

	public void removeGroupAttributes(long directoryId, String groupName, String attributeName)
	    throws GroupNotFoundException, DirectoryNotFoundException {
		findGroupByName(directoryId, groupName).attributes.remove(attributeName);
	}

	private void checkDirectory(long directoryId) throws DirectoryNotFoundException {
		if (directoryId != DIRECTORY_ID) {
			throw new DirectoryNotFoundException("Directory <" + directoryId + "> does not exist");
		}
	}

	private HostGroup group(String name) {
		HostGroup group = groups.get(name);
		if (group == null) {
			group = new HostGroup(name);
			groups.put(name, group);
		}
		return group;
	}

	/** The users of the group and of the groups nested in it. */
	private static Set<HostUser> nestedUsers(HostGroup group) {
		Set<HostUser> result = new LinkedHashSet<HostUser>(group.users);
		for (HostGroup child : nestedGroups(group)) {
			result.addAll(child.users);
		}
		return result;
	}

	/** The groups nested in the group, at any depth. */
	private static Set<HostGroup> nestedGroups(HostGroup group) {
		Set<HostGroup> result = new LinkedHashSet<HostGroup>();
		List<HostGroup> open = new ArrayList<HostGroup>(group.groups);
		while (!open.isEmpty()) {
			HostGroup child = open.remove(open.size() - 1);
			if (child != group && result.add(child)) {
				open.addAll(child.groups);
			}
		}
		return result;
	}

	/**
	 * A property restriction matches when the entity's name (property "name") or one of the
	 * values of the attribute of that name contains the term, ignoring case. No restriction
	 * matches all.
	 */
	private static boolean matches(SearchRestriction restriction, Entity entity) {
		if (restriction == null) {
			return true;
		}
		// Crowd also passes boolean restrictions, which combine several terms, and a null
		// restriction object meaning "all". This stub handles only a null reference and a single
		// property restriction, and anything else fails this cast.
		PropertyRestriction<?> propertyRestriction = (PropertyRestriction<?>) restriction;
		String property = propertyRestriction.getProperty().getPropertyName();
		// Every term matches as a case-insensitive substring, whatever the restriction's match
		// mode. Crowd also matches exactly or by start, among other modes.
		String term = String.valueOf(propertyRestriction.getValue()).toLowerCase(Locale.ROOT);
		// Only the property "name" reads the entity itself. Crowd's user terms such as email and
		// displayName are looked up among the stored attributes here, so they match nothing unless
		// attributes of those names were stored.
		Collection<String> values = property.equals("name") ? Collections.singleton(entity.getName())
		    : entity.attributes.getOrDefault(property, Collections.<String> emptySet());
		for (String value : values) {
			if (value.toLowerCase(Locale.ROOT).contains(term)) {
				return true;
			}
		}
		return false;
	}

	private static <E extends Entity> List<E> sorted(Collection<E> entities) {
		List<E> list = new ArrayList<E>(entities);
		Collections.sort(list, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName()));
		return list;
	}

	/** Cuts out the page (maxResults -1: all) and gives names for String, else the entities. */
	private static <T> List<T> page(List<? extends Entity> found, Class<T> returnType, int startIndex, int maxResults) {
		int from = Math.min(startIndex, found.size());
		int to = maxResults < 0 ? found.size() : Math.min(found.size(), from + maxResults);
		List<T> result = new ArrayList<T>();
		for (Entity entity : found.subList(from, to)) {
			result.add(returnType.cast(returnType == String.class ? entity.getName() : entity));
		}
		return result;
	}

	/** A user or group with its attributes (name to values). */
	public abstract static class Entity {

		private final String name;
		final Map<String, Set<String>> attributes = new ConcurrentHashMap<String, Set<String>>();

		Entity(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public long getDirectoryId() {
			return DIRECTORY_ID;
		}

		/**
		 * @return the first value of the attribute, or null
		 */
		public String getValue(String key) {
			Set<String> values = attributes.get(key);
			return values == null || values.isEmpty() ? null : values.iterator().next();
		}

		void store(Map<String, Set<String>> newAttributes) {
			for (Map.Entry<String, Set<String>> entry : newAttributes.entrySet()) {
				attributes.put(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<String>(entry.getValue())));
			}
		}

		public String toString() {
			return name;
		}
	}

	/** A user of the directory; also the Bamboo user of the same name. */
	public static final class HostUser extends Entity implements UserWithAttributes, BambooUser {

		private final String password;
		private final String displayName;
		private final String emailAddress;

		HostUser(String name, String password, String displayName, String emailAddress) {
			super(name);
			this.password = password;
			this.displayName = displayName;
			this.emailAddress = emailAddress;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getEmailAddress() {
			return emailAddress;
		}

		/**
		 * @return true: the stand-in host does not deactivate users
		 */
		public boolean isActive() {
			return true;
		}
	}

	/** A group of the directory with its direct user members and nested groups. */
	public static final class HostGroup extends Entity implements GroupWithAttributes, com.atlassian.user.Group {

		final Set<HostUser> users = new LinkedHashSet<HostUser>();
		final Set<HostGroup> groups = new LinkedHashSet<HostGroup>();

		HostGroup(String name) {
			super(name);
		}
	}

	/** The directory itself. */
	private static final class InternalDirectory implements Directory {

		public Long getId() {
			return DIRECTORY_ID;
		}

		public String getName() {
			return "Bamboo internal directory";
		}

		public DirectoryType getType() {
			return DirectoryType.INTERNAL;
		}

		public boolean isActive() {
			return true;
		}

		/**
		 * @return null: the internal directory has no attributes (no Crowd server settings)
		 */
		public String getValue(String key) {
			return null;
		}
	}
}
