// Stand-in for the host (Atlassian Crowd): how a restriction compares the property value.
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
	/** the value contains the term (case-insensitive); an empty term matches any value */
	CONTAINS
}
