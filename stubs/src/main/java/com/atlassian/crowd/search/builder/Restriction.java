// Stand-in for the host (Atlassian Crowd): the fluent builder of property restrictions.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

public class Restriction {

	public static <T> RestrictionWithProperty<T> on(Property<T> property) {
		return new RestrictionWithProperty<T>(property);
	}

	/** A restriction whose property is known. */
	public static class RestrictionWithProperty<T> {

		private final Property<T> property;

		RestrictionWithProperty(Property<T> property) {
			this.property = property;
		}

		public PropertyRestriction<T> containing(T value) {
			return new TermRestriction<T>(property, MatchMode.CONTAINS, value);
		}
	}
}
