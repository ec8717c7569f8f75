/*
 * Answers a GET with a JSON array of users whose username contains the username parameter,
 * searched across all directories the directory manager returns. Results are merged into a map
 * keyed by username, so each name appears only once. They are then written as objects with the
 * username as id and the display name as text. Directory lookup failures are ignored without
 * logging.
 */
package com.belvolix.bamboo.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.belvolix.bamboo.accessor.BelvoLixIDStaticAccessor;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet used for finding users that are filtered by substring out of the user directory
 */
public class BelvoLixIDUserPicker extends HttpServlet
{

	private static final long serialVersionUID = 6842235411471448500L;
	
	private final static Logger logger = LoggerFactory.getLogger(BelvoLixIDUserPicker.class);


	@Override 
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		HashMap<String,User> foundUsersByName = new HashMap<String,User>();

		String searchString = req.getParameter("username");

		List<Directory> dirs = BelvoLixIDStaticAccessor.getDirectoryManager().findAllDirectories();

		EntityQuery<com.atlassian.crowd.model.user.User> query = QueryBuilder.queryFor(com.atlassian.crowd.model.user.User.class,
				EntityDescriptor.user()).with(
				Restriction.on(UserTermKeys.USERNAME).containing(searchString)).startingAt(0)
				.returningAtMost(-1);

		// Unlike the group picker, inactive directories are searched too.
		for (Directory dir : dirs) {
			try {
				Collection<com.atlassian.crowd.model.user.User> foundUsers = BelvoLixIDStaticAccessor.getDirectoryManager().searchUsers(dir.getId(),query);
				for (com.atlassian.crowd.model.user.User user : foundUsers) {
					// The first directory that returns a username keeps it, so a later directory
					// holding the same name cannot replace that user's display name.
					if (!foundUsersByName.containsKey(user.getName()))
						foundUsersByName.put(user.getName(), user);
				}
			} catch (DirectoryNotFoundException e) {

			} catch (OperationFailedException e) {

			}
		}

		JSONArray json = new JSONArray();
		
		
		
		try {
			// HashMap iteration has no fixed order, so the array order can differ from the order
			// in which directories were searched.
			for (User userObject : foundUsersByName.values()) {
				JSONObject user = new JSONObject();
				user.put("id", userObject.getName());
				user.put("text", userObject.getDisplayName());
				json.put(user);
			}

			// Content type and body are written inside the try, so a JSONException leaves the
			// response without either. The status is left at the container default.
			resp.setContentType("application/json");
			resp.getWriter().write(json.toString());
		} catch (JSONException e) {
			logger.debug("JSON Exception on UserPicker-Request");
		}
	}

}
