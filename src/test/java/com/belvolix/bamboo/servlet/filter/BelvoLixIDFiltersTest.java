/*
 * Tests the filters around Bamboo's login through a Bamboo instance started once and driven over
 * HTTP. The browsers keep cookies and never follow redirects, so each test checks the status and
 * Location of every answer directly. One admin session is shared by all tests: it changes the
 * plug-in settings through the settings servlet. Each test that changes a setting sets it back at
 * its end, because the tests carry no order and the other tests expect the settings as they were
 * before.
 */
package com.belvolix.bamboo.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BambooStandIn;
import standin.Browser;
import standin.Browser.Page;

/**
 * The filters around Bamboo's login: anonymous visitors, idle and just-created users go to the
 * BelvoLix ID login; basic authentication and access tokens are refused unless whitelisted.
 */
class BelvoLixIDFiltersTest {

	private static final String LOGIN = "/plugins/servlet/secsignid";
	private static final String PROFILE = "/profile/userProfile.action";
	private static BambooStandIn bamboo;
	private static Browser admin;

	@BeforeAll
	static void start() throws Exception {
		bamboo = BambooStandIn.start(0, 0, true);
		// The admin session lives for the whole class, so every later settings post runs as a
		// logged-in admin.
		admin = new Browser(bamboo.getBaseUrl());
		// The plug-in's password step answers 302 toward the return address when it accepts the
		// login.
		assertEquals(302, admin.passwordStep("admin", "admin", "/start.action").status);
	}

	@AfterAll
	static void stop() throws Exception {
		bamboo.stop();
	}

	@Test
	void authenticationFilterSendsAnonymousAndNewUsersToTheLogin() throws Exception {
		Browser anonymous = new Browser(bamboo.getBaseUrl());
		String login = bamboo.getBaseUrl() + LOGIN;
		assertEquals(login, anonymous.get("/start.action").location);
		assertEquals(login, anonymous.get("/").location);
		// Any other page carries its path, URL-encoded, as returnUrl; an os_destination given to
		// Bamboo's login page is passed on the same way.
		assertEquals(login + "?returnUrl=%2Fprojects", anonymous.get("/projects").location);
		assertEquals(login + "?returnUrl=%2Fbrowse%2FPLAN-1", anonymous.get("/userlogin.action?os_destination=%2Fbrowse%2FPLAN-1").location);

		// a user the admin just created, logged in by Bamboo's own login form, is logged out to the login
		assertEquals(302, admin.post("/admin/user/addUser.action", "username", "erin", "password", "erin", "fullName", "Erin Evans", "email",
				"erin@example.com").status);
		Browser erin = new Browser(bamboo.getBaseUrl());
		// Bamboo's own form accepts the login with a 302, yet the next request is still redirected
		// to the plug-in login.
		assertEquals(302, erin.post("/userlogin.action", "login", "1", "os_username", "erin", "os_password", "erin").status);
		assertEquals(login, erin.get("/start.action").location);
		// The repeated request still leads to the login, so the session ended instead of being let
		// through once.
		assertTrue(erin.get("/start.action").location.startsWith(login), "logged out");
		// after the BelvoLix ID login the user stays, also when he comes with an os_destination
		assertEquals(302, erin.passwordStep("erin", "erin", "/start.action").status);
		assertEquals(200, erin.get("/start.action").status);
		// An os_destination on a page does not send a user who logged in through the plug-in back
		// to the login.
		assertEquals(200, erin.get("/start.action?os_destination=%2Fbrowse%2FPLAN-1").status);
	}

	@Test
	void sessionTimeoutLogsOutIdleUsersOnAnyPage() throws Exception {
		// The duration is in minutes, so one minute of idle time ends a session.
		assertEquals(200, admin.post("/plugins/servlet/secsignsetting", "save_options", "true", "session", "true", "sessionTimeoutInput", "true",
				"sessionTimeoutDurationInput", "1").status);
		Browser alice = new Browser(bamboo.getBaseUrl());
		Browser bob = new Browser(bamboo.getBaseUrl());
		assertEquals(302, alice.passwordStep("alice", "alice", "/start.action").status);
		assertEquals(302, bob.passwordStep("bob", "bob", "/start.action").status);
		assertEquals(200, alice.get(PROFILE).status);
		assertEquals(200, bob.get(PROFILE).status);
		// Two sleeps of 31 s make 62 s. Alice and the admin make requests in between, so neither
		// is idle for more than about 31 s. Bob is idle for the full 62 s, which is more than the
		// 60 s limit.
		Thread.sleep(31000);
		assertEquals(200, alice.get(PROFILE).status);
		assertEquals(200, admin.get(PROFILE).status);
		Thread.sleep(31000);
		// alice kept her session on the profile page; bob was idle for longer than the minute
		assertEquals(200, alice.get(PROFILE).status);
		// The first request after the timeout gets the plug-in login. The second is sent to
		// Bamboo's login page, which shows the session is gone.
		assertEquals(bamboo.getBaseUrl() + LOGIN, bob.get(PROFILE).location);
		assertTrue(bob.get(PROFILE).location.startsWith(bamboo.getBaseUrl() + "/userlogin.action"), "logged out");
		// Turns the timeout off and sets the duration to 30.
		assertEquals(200, admin.post("/plugins/servlet/secsignsetting", "save_options", "true", "session", "true", "sessionTimeoutInput", "false",
				"sessionTimeoutDurationInput", "30").status);
	}

	@Test
	void basicAuthAndAccessTokensAreRefusedUnlessWhitelistedAndTheirSessionsFlagged() throws IOException {
		String basic = "Basic " + Base64.getEncoder().encodeToString("carol:carol".getBytes(StandardCharsets.UTF_8));
		Browser client = new Browser(bamboo.getBaseUrl()).header("Authorization", basic);
		assertEquals(404, client.get("/rest/api/latest/plan").status); // allowed by default, Bamboo answers

		assertEquals(200, admin.post("/plugins/servlet/secsignsetting", "save_options", "true", "extern", "true", "basicAuthInput", "true",
				"accessTokensInput", "true").status);
		// Once the setting is on, the filter answers 401 before Bamboo is reached. A 404 means the
		// request got through to Bamboo.
		assertEquals(401, client.get("/rest/api/latest/plan").status);
		assertEquals(401, new Browser(bamboo.getBaseUrl()).header("Authorization", "Bearer abc").get("/rest/api/latest/plan").status);
		// The entry allows this path only, and only from the loopback address the test client
		// uses.
		assertEquals(200, admin.post("/plugins/servlet/secsignsetting", "save_options", "true", "addToWhitelist", "true", "basicAuthInput", "true",
				"accessTokensInput", "true", "descriptionToAdd", "build agent", "urlToAdd", "rest/api/latest/plan", "ipToAdd", "127.0.0.1").status);
		assertEquals(404, client.get("/rest/api/latest/plan").status);
		assertEquals(401, client.get("/rest/api/latest/other").status);
		assertEquals(404, new Browser(bamboo.getBaseUrl()).header("Authorization", "Bearer abc").get("/rest/api/latest/plan").status);

		// an admin session that used basic authentication is refused by the plug-in's pages
		Browser flagged = new Browser(bamboo.getBaseUrl());
		assertEquals(302, flagged.passwordStep("admin", "admin", "/start.action").status);
		assertEquals(404, flagged.header("Authorization", basic).get("/rest/api/latest/plan").status);
		// A null value removes the Authorization header, so this post rides on the session alone.
		// The failure message shows the body.
		Page refused = flagged.header("Authorization", null).post("/plugins/servlet/secsigngroupactivation", "secsignid-save-auth-group", "true",
				"groupname", "bamboo-users", "dirid", "1", "pwdAllowedValue", "true");
		assertFalse(refused.json().getBoolean("success"), refused.body);
		assertEquals(200, admin.post("/plugins/servlet/secsignsetting", "save_options", "true", "extern", "true", "basicAuthInput", "false",
				"accessTokensInput", "false").status);
	}
}
