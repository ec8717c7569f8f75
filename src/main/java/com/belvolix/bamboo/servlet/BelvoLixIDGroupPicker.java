/*
 * Answers a GET with a JSON array of group names that contain the groupname parameter, searched in
 * every active user directory. One query is built once and run against each directory through the
 * directory manager. Each hit becomes an object carrying the name as id and text, plus the id of
 * the directory it came from. Lookup and JSON errors are only logged at debug level, so a failing
 * directory simply adds nothing to the array.
 */
package com.belvolix.bamboo.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.belvolix.bamboo.accessor.BelvoLixIDStaticAccessor;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
 * Servlet used for finding groups that are filtered by substring out of the user directories
 */
public class BelvoLixIDGroupPicker extends HttpServlet {
	private static final long serialVersionUID = 6842235411471448500L;
	private final static Logger logger = LoggerFactory.getLogger (BelvoLixIDGroupPicker.class);

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

		String searchString = req.getParameter("groupname");
		
		Set<String> foundGroupNames = new LinkedHashSet<String>();
		
		List<Directory> dirs = BelvoLixIDStaticAccessor.getDirectoryManager().findAllDirectories();
		
		// A limit of -1 asks Crowd for all matches. The name restriction is a substring match, so
		// "dev" finds both "developers" and "webdev".
		EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group()).with(
				Restriction.on(GroupTermKeys.NAME).containing(searchString)).startingAt(0)
				.returningAtMost(-1);
		
		JSONArray json = new JSONArray();
		
		for (Directory dir : dirs) {
			// Inactive directories are skipped entirely.
			if (dir.isActive()) {
				
				try {
					// The set is cleared before each search so that, if the search throws, the
					// previous directory's names are not emitted again under this directory's id.
					foundGroupNames.clear();
					foundGroupNames.addAll(BelvoLixIDStaticAccessor.getDirectoryManager().searchGroups(dir.getId(),query));
				} catch (DirectoryNotFoundException e) {
					logger.debug("DirectoryNotFoundException on UserPicker");
				} catch (OperationFailedException e) {	
					logger.debug("OperationFailedException on UserPicker");
				}

				// build json
				
				try {
					for (String groupName : foundGroupNames) {
						JSONObject group = new JSONObject();
						// A group that exists in two directories appears twice, e.g.
						// {"id":"devs","text":"devs","dirid":1} and the same object with dirid 2.
						group.put("id", groupName);
						group.put("text", groupName);
						group.put("dirid", dir.getId());
						json.put(group);
					}
				} catch (JSONException e) {
					logger.debug("JSONException on UserPicker");
				}
			}
		}
		resp.setContentType("application/json");
		resp.getWriter().write(json.toString());
		resp.setStatus(200);
	}
}
