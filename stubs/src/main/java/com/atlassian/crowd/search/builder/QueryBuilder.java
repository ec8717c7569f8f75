// Stand-in for the host (Atlassian Crowd): the fluent builder of entity and membership queries.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/**
 * Builds queries as in {@code queryFor(String.class, EntityDescriptor.group()).with(restriction)
 * .startingAt(0).returningAtMost(10)} or {@code queryFor(String.class, EntityDescriptor.user())
 * .childrenOf(EntityDescriptor.group()).withName("g").returningAtMost(-1)}.
 */
public class QueryBuilder {

	public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
		return new PartialEntityQuery<T>(returnType, entity);
	}

	/** An entity query being built. */
	public static class PartialEntityQuery<T> {

		private final Class<T> returnType;
		private final EntityDescriptor entity;
		private SearchRestriction restriction;
		private int startIndex;

		PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
			this.returnType = returnType;
			this.entity = entity;
		}

		public PartialEntityQuery<T> with(SearchRestriction restriction) {
			this.restriction = restriction;
			return this;
		}

		public PartialEntityQuery<T> startingAt(int index) {
			this.startIndex = index;
			return this;
		}

		/**
		 * The start index and maximum are passed on with no check in this stub. The real
		 * EntityQuery rejects a negative start index, and a maximum that is neither positive nor
		 * -1.
		 */
		public EntityQuery<T> returningAtMost(int maxResults) {
			return new EntityQuery<T>(returnType, entity, restriction, startIndex, maxResults);
		}

		public PartialMembershipQuery<T> childrenOf(EntityDescriptor entityToMatch) {
			return new PartialMembershipQuery<T>(returnType, entity, true, entityToMatch);
		}

		public PartialMembershipQuery<T> parentsOf(EntityDescriptor entityToMatch) {
			return new PartialMembershipQuery<T>(returnType, entity, false, entityToMatch);
		}
	}

	/** A membership query being built. */
	public static class PartialMembershipQuery<T> {

		private final Class<T> returnType;
		private final EntityDescriptor entityToReturn;
		private final boolean findChildren;
		private final EntityDescriptor entityToMatch;
		private String name;
		private int startIndex;

		PartialMembershipQuery(Class<T> returnType, EntityDescriptor entityToReturn, boolean findChildren,
		    EntityDescriptor entityToMatch) {
			this.returnType = returnType;
			this.entityToReturn = entityToReturn;
			this.findChildren = findChildren;
			this.entityToMatch = entityToMatch;
		}

		public PartialMembershipQuery<T> withName(String name) {
			this.name = name;
			return this;
		}

		public PartialMembershipQuery<T> startingAt(int index) {
			this.startIndex = index;
			return this;
		}

		public MembershipQuery<T> returningAtMost(int maxResults) {
			return new MembershipQuery<T>(returnType, entityToReturn, findChildren, entityToMatch, name, startIndex,
			    maxResults);
		}
	}
}
