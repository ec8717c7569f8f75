// Stand-in for the host (Atlassian Crowd): a restriction on one property.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public interface PropertyRestriction<T> extends SearchRestriction {

	Property<T> getProperty();

	MatchMode getMatchMode();

	T getValue();
}
