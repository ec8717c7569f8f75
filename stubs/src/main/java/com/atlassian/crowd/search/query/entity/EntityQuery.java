// Stand-in for the host (Atlassian Crowd): a search for users or groups.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Finds the entities of one kind that match the restriction (null: all), in name order, from
 * the start index on, at most maxResults of them (-1: all). Results are names when the return
 * type is String, else the entities.
 */
public class EntityQuery<T> {

	private final Class<T> returnType;
	private final EntityDescriptor entityDescriptor;
	private final SearchRestriction searchRestriction;
	private final int startIndex;
	private final int maxResults;

	/**
	 * Nothing is checked here; the real one rejects a null restriction, a negative start and zero
	 * maxResults.
	 */
	public EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, SearchRestriction searchRestriction,
	    int startIndex, int maxResults) {
		this.returnType = returnType;
		this.entityDescriptor = entityDescriptor;
		this.searchRestriction = searchRestriction;
		this.startIndex = startIndex;
		this.maxResults = maxResults;
	}

	public Class<T> getReturnType() {
		return returnType;
	}

	public EntityDescriptor getEntityDescriptor() {
		return entityDescriptor;
	}

	public SearchRestriction getSearchRestriction() {
		return searchRestriction;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getMaxResults() {
		return maxResults;
	}
}
