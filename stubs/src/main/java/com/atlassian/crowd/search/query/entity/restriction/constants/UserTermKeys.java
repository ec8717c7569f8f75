// Stand-in for the host (Atlassian Crowd): the searchable properties of users.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;

public class UserTermKeys {

	public static final Property<String> USERNAME = PropertyUtils.ofTypeString("name");
}
