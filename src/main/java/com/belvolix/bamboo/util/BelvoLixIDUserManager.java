package com.belvolix.bamboo.util;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.belvolix.bamboo.accessor.BelvoLixIDStaticAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDUserManager {

	private static final Logger logger = LoggerFactory
			.getLogger( BelvoLixIDUserManager.class );
    
    /**
     * Get the application user with the name given (since ambiguity in usernames does not exist in 
     * applications, simple username is sufficient)
     * @param userKeyOrName search for application user with this username(can also be userkey, both 
     * is possible)
     * @return application user whose name matches the given name
     */
    public static User getBambooUser( String userKeyOrName )
    {
        // A null manager makes the overload fall back to the one from the static accessor.
        return getBambooUser( null, userKeyOrName );
    }
    
    /**
     * Get the application user with the name given (since ambiguity in usernames does not exist in 
     * applications, simple username is sufficient)
     * @param umgr user manager from bamboo; if null, the one from the static accessor is used
     * @param userKeyOrName search for application user with this username(can also be userkey, both 
     * is possible)
     * @return application user whose name matches the given name
     */
    public static User getBambooUser(BambooUserManager umgr, String userKeyOrName) {
    	if ( umgr == null ) {
    		umgr = BelvoLixIDStaticAccessor.getBambooUserManager();
    	}
    	// check if either the username or the userkey matches the one given
    	String userKeyLowerCase = userKeyOrName.toLowerCase();
    	// The lookup always uses the lower-cased name, so callers may pass either case.
    	User bambooUser = umgr.getUser(userKeyLowerCase);
    	if ( bambooUser == null ) {
    		logger.warn( "did not find an application user with key and username '"
    				+ userKeyOrName + "'." );
    		return null;
    	}
    	
        return bambooUser;
    }
    
    /**
     * Get key of the given application user
     * @param usr bamboo user whose key should be output
     * @return key of the application user
     */
    public static String getBambooUserKeyOrName(User usr)
    {
        if (usr == null)
        {
            logger.error("cannot get application user key, given application user is null");
            return null;
        }

        // The name is returned as the key, in line with getBambooUser accepting a name or a key.
        return usr.getName();
    }
    
    /**
     * This method returns a sorted list of all bamboo application users
     * @return list of all bamboo users
     */
    public static Collection<User> getAllBambooUserSorted()
    {
        BambooUserManager bum = BelvoLixIDStaticAccessor.getBambooUserManager();
        Pager<User> users = bum.getUsers();

        ArrayList<User> bambooUsers = new ArrayList<User>();
        for (Iterator<User> it = users.iterator(); it.hasNext();) {
        	User u = it.next();
        	// Each entry from the pager is replaced by the result of getBambooUser, which the
        	// comparator allows to be null.
        	bambooUsers.add( bum.getBambooUser(u) );
        }

        // Null users are sorted to the end, and names are compared case-sensitively.
        Collections.sort(bambooUsers, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                if (user1 == null) {
                    return 1;
                }
                if (user2 == null) {
                    return -1;
                }
                return user1.getName().compareTo(user2.getName());
            }
        });
        return bambooUsers;
    }
}
