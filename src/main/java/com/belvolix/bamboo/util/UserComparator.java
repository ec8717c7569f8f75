/*
 * Orders users by name with case-sensitive String.compareTo, so "Zed" sorts before "adam", and
 * places null users after every non-null user.
 */
package com.belvolix.bamboo.util;

import com.atlassian.user.User;

import java.util.Comparator;

public class UserComparator implements Comparator<User> {

	@Override
	public int compare( User appUser1, User appUser2 ) {

		if (appUser1 == null) {
            return 1;
        }
        if (appUser2 == null) {
            return -1;
        }
        return appUser1.getName().compareTo(appUser2.getName());
	}

}
