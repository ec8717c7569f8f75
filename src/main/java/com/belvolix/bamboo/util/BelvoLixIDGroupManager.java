package com.belvolix.bamboo.util;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.group.Group;
import com.belvolix.bamboo.accessor.BelvoLixIDStaticAccessor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDGroupManager {

	private static final Logger logger = LoggerFactory
			.getLogger( BelvoLixIDGroupManager.class );
    
    /**
     * Get the first group that has the given name out of all directories
     * @param groupName search for the group with this name
     * @return directory id of the first group with this name, or -1 if none was found
	 * @throws OperationFailedException 
     */
    public static long getDiridOfGroupFirst(String groupName) throws OperationFailedException
    {
			// Directories are searched in the order findAllDirectories returns them, and the first
			// match wins.
			List<Directory> dirs = BelvoLixIDStaticAccessor.getDirectoryManager()
					.findAllDirectories();

			for( Directory dir : dirs ) {
				try {
					// A missing group in one directory is not an error; the search simply moves on
					// to the next directory.
					Group group = BelvoLixIDStaticAccessor.getDirectoryManager().findGroupByName( dir.getId(), groupName );
					return group.getDirectoryId();
				} catch ( GroupNotFoundException e ) {
					continue;
				} catch ( DirectoryNotFoundException e ) {
				}
			}
					
			// -1 means no directory holds a group with this name.
			return -1;
    }
}
