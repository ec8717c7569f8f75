// Stand-in for the host (Atlassian Crowd): a search along group memberships (nested).
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Finds the entities to return that are members (findChildren) or groups (else) of the named
 * entity to match, nested groups included, in name order, from the start index on, at most
 * maxResults of them (-1: all). Results are names when the return type is String.
 */
public class MembershipQuery<T> {

	private final Class<T> returnType;
	private final EntityDescriptor entityToReturn;
	private final boolean findChildren;
	private final EntityDescriptor entityToMatch;
	private final String entityNameToMatch;
	private final int startIndex;
	private final int maxResults;

	/**
	 * Nothing is checked here; the real one rejects a negative start or zero maxResults.
	 */
	public MembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, boolean findChildren,
	    EntityDescriptor entityToMatch, String entityNameToMatch, int startIndex, int maxResults) {
		this.returnType = returnType;
		this.entityToReturn = entityToReturn;
		this.findChildren = findChildren;
		this.entityToMatch = entityToMatch;
		this.entityNameToMatch = entityNameToMatch;
		this.startIndex = startIndex;
		this.maxResults = maxResults;
	}

	public Class<T> getReturnType() {
		return returnType;
	}

	public EntityDescriptor getEntityToReturn() {
		return entityToReturn;
	}

	public boolean isFindChildren() {
		return findChildren;
	}

	public EntityDescriptor getEntityToMatch() {
		return entityToMatch;
	}

	public String getEntityNameToMatch() {
		return entityNameToMatch;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getMaxResults() {
		return maxResults;
	}
}
