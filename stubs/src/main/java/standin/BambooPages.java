// Stand-in for the host (Atlassian Bamboo): Bamboo's own pages that the plug-in's filters sit on or redirect to.
package standin;

import com.atlassian.mail.Email;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.config.SecurityConfigFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plain HTML pages, written through getWriter() as the plug-in's page filters expect: login,
 * dashboard, logout, user, group, profile, create user, the sent mails, and / (to the dashboard).
 */
class BambooPages extends HttpServlet {

	private final BambooStandIn host;

	BambooPages(BambooStandIn host) {
		this.host = host;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getRequestURI().substring(req.getContextPath().length());
		String context = req.getContextPath();
		Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
		String username = authenticator.getRemoteUser(req);
		if (path.equals("/")) {
			resp.sendRedirect(context + "/start.action");
			return;
		}
		if (path.equals("/logout.action")) {
			try {
				authenticator.logout(req, resp);
			} catch (AuthenticatorException e) {
				throw new IOException(e);
			}
			req.getSession().invalidate();
			resp.sendRedirect(context + "/start.action");
			return;
		}
		String error = null;
		if (path.equals("/userlogin.action") && "POST".equals(req.getMethod())) {
			String destination = req.getParameter("os_destination");
			try {
				if (authenticator.login(req, resp, req.getParameter("os_username"), req.getParameter("os_password"),
						req.getParameter("os_cookie") != null)) {
					resp.sendRedirect(context + (destination != null && destination.startsWith("/") ? destination : "/start.action"));
					return;
				}
			} catch (AuthenticatorException e) {
				throw new IOException(e);
			}
			error = "Wrong user name or password.";
		}
		if (path.equals("/admin/user/addUser.action") && "POST".equals(req.getMethod())) {
			try {
				HostDirectory.HostUser created = host.directory.addUser(req.getParameter("username"), req.getParameter("password"),
						req.getParameter("fullName"), req.getParameter("email"), Collections.singletonList("bamboo-users"));
				resp.sendRedirect(context + "/admin/user/viewUser.action?username=" + URLEncoder.encode(created.getName(), "UTF-8"));
				return;
			} catch (IllegalArgumentException e) {
				error = e.getMessage();
			}
		}

		resp.setContentType("text/html;charset=utf-8");
		PrintWriter out = resp.getWriter();
		out.println("<!DOCTYPE html><html><head><title>Bamboo</title></head><body>");
		out.println("<p><a href=\"" + context + "/start.action\">Bamboo</a> | "
				+ (username == null ? "<a href=\"" + context + "/userlogin.action?os_destination="
						+ url(path + (req.getQueryString() == null ? "" : "?" + req.getQueryString())) + "\">Log in</a>"
						: esc(username) + " | <a href=\"" + context + "/profile/userProfile.action\">Profile</a> | <a href=\""
								+ context + "/logout.action\">Log out</a>") + "</p>");
		if (error != null) {
			out.println("<p><strong>" + esc(error) + "</strong></p>");
		}
		switch (path) {
		case "/userlogin.action":
			out.println("<h1>Log in</h1><form method=\"post\" action=\"" + context + "/userlogin.action\">");
			for (String carried : new String[] { "os_destination", "standard-login" }) {
				if (req.getParameter(carried) != null) {
					out.println("<input type=\"hidden\" name=\"" + carried + "\" value=\"" + esc(req.getParameter(carried)) + "\">");
				}
			}
			out.println("<p>Username <input name=\"os_username\"></p><p>Password <input type=\"password\" name=\"os_password\"></p>");
			out.println("<p><label><input type=\"checkbox\" name=\"os_cookie\" value=\"true\"> Remember me</label></p>");
			out.println("<p><input type=\"submit\" value=\"Log in\"></p></form>");
			break;
		case "/start.action":
			out.println("<h1>Dashboard</h1><p>" + (username == null ? "Not logged in." : "Logged in as " + esc(username) + ".") + "</p>");
			out.println("<ul><li><a href=\"" + context + "/standin/mails\">Sent mails</a></li>");
			if (username != null && (host.permissionManager.isAdmin(username) || host.permissionManager.isSystemAdmin(username))) {
				out.println("<li><a href=\"" + context + "/admin/user/addUser.action\">Create user</a></li>");
				for (HostDirectory.HostUser user : host.directory.getAllUsers()) {
					out.println("<li>User <a href=\"" + context + "/admin/user/viewUser.action?username=" + url(user.getName()) + "\">"
							+ esc(user.getName()) + "</a></li>");
				}
				for (HostDirectory.HostGroup group : host.directory.getAllGroups()) {
					out.println("<li>Group <a href=\"" + context + "/admin/group/editGroup.action?groupName=" + url(group.getName())
							+ "\">" + esc(group.getName()) + "</a></li>");
				}
			}
			out.println("</ul>");
			webItems(out, context, "system.admin/plugins", "Administration");
			break;
		case "/admin/user/viewUser.action":
			HostDirectory.HostUser user = host.directory.getUser(String.valueOf(req.getParameter("username")));
			if (user == null) {
				out.println("<p>No such user.</p>");
				break;
			}
			out.println("<h1>User " + esc(user.getName()) + "</h1><p>Full name: " + esc(user.getDisplayName()) + "</p><p>E-mail: "
					+ esc(user.getEmailAddress()) + "</p><h2>Groups</h2><ul>");
			for (HostDirectory.HostGroup group : host.directory.getAllGroups()) {
				if (host.directory.isMemberOf(user.getName(), group.getName())) {
					out.println("<li><a href=\"" + context + "/admin/group/editGroup.action?groupName=" + url(group.getName()) + "\">"
							+ esc(group.getName()) + "</a></li>");
				}
			}
			out.println("</ul>");
			break;
		case "/admin/group/editGroup.action":
			HostDirectory.HostGroup group = host.directory.getGroup(String.valueOf(req.getParameter("groupName")));
			if (group == null) {
				out.println("<p>No such group.</p>");
				break;
			}
			out.println("<h1>Group " + esc(group.getName()) + "</h1><h2>Members</h2><ul>");
			for (String member : host.directory.getNestedMemberNames(group.getName())) {
				out.println("<li><a href=\"" + context + "/admin/user/viewUser.action?username=" + url(member) + "\">" + esc(member)
						+ "</a></li>");
			}
			out.println("</ul>");
			break;
		case "/profile/userProfile.action":
			HostDirectory.HostUser me = host.directory.getUser(username);
			out.println("<h1>Profile of " + esc(username) + "</h1><p>Full name: " + esc(me == null ? null : me.getDisplayName())
					+ "</p><p>E-mail: " + esc(me == null ? null : me.getEmailAddress()) + "</p>");
			webItems(out, context, "system.user/userconfig", "Profile tabs");
			break;
		case "/admin/user/addUser.action":
			out.println("<h1>Create user</h1><form method=\"post\" action=\"" + context + "/admin/user/addUser.action\">");
			out.println("<p>Username <input name=\"username\"></p><p>Password <input type=\"password\" name=\"password\"></p>");
			out.println("<p>Full name <input name=\"fullName\"></p><p>E-mail <input name=\"email\"></p>");
			out.println("<p><input type=\"submit\" value=\"Create\"></p></form>");
			break;
		case "/standin/mails":
			out.println("<h1>Sent mails</h1>");
			for (Email mail : host.mailServer.getMails()) {
				out.println("<h2>To " + esc(mail.getTo()) + ": " + esc(mail.getSubject()) + "</h2><pre>" + esc(mail.getBody()) + "</pre>");
			}
			break;
		default:
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			out.println("<h1>Not found</h1>");
		}
		out.println("</body></html>");
	}

	private void webItems(PrintWriter out, String context, String section, String title) {
		StringBuilder links = new StringBuilder();
		for (String[] item : host.webItems(section)) {
			links.append("<li><a href=\"").append(context).append(esc(item[1])).append("\">").append(esc(item[0])).append("</a></li>");
		}
		if (links.length() > 0) {
			out.println("<h2>" + title + "</h2><ul>" + links + "</ul>");
		}
	}

	private static String url(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String esc(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
