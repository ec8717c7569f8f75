// Stand-in for the host (Atlassian Crowd): a searchable property of an entity.
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<V> {

	/**
	 * @return the property name: "name" for the entity name, else the attribute name
	 */
	String getPropertyName();
}
