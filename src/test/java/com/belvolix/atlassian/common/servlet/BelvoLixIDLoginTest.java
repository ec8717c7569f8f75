/*
 * Drives the plug-in's login servlet through a Browser helper the way a user's browser would, and
 * checks each way of logging in and each refusal. start() runs once. While the admin can still log
 * in with a password alone, it creates the method groups through the tutorial. It then adds users
 * named after their method and binds devices for the two users who log in through the phone app,
 * and every test shares these users. The ID server's phone endpoints answer, expire or freeze push
 * sessions and hand over mailed codes, while pollAndFinish replays the access-pass page's
 * poll-then-post sequence. Options saved through option() stay in force for later tests unless a
 * test resets them in a finally block.
 */
package com.belvolix.atlassian.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;

import java.io.IOException;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BambooStandIn;
import standin.Browser;
import standin.Browser.Page;
import standin.HostDirectory;
import standin.IdServerStandIn;

/**
 * The login jobs of the BelvoLix ID login page, driven over HTTP as a browser would, with the ID
 * server stand-in's phone page playing the user's phone. The admin sets the plug-in up through its
 * own pages: the tutorial's method groups, the users' BelvoLix IDs and the login options.
 */
class BelvoLixIDLoginTest {

	/**
	 * LOGIN serves both the HTML login pages and the JSON answers of their scripts. Which one
	 * comes back depends on the posted fields, as pollAndFinish shows.
	 */
	private static final String LOGIN = "/plugins/servlet/secsignid";
	private static final String SETTINGS = "/plugins/servlet/secsignsetting";
	/** The hidden field of a page's forms that keeps the address to return to. */
	private static final String KEPT_RETURN_URL = "name=\"returnUrl\" value=\"/browse/PRJ\"";

	/**
	 * Created once in start() and shared by all tests. admin keeps the admin's logged-in session,
	 * so every settings post through it acts as the admin.
	 */
	private static BambooStandIn bamboo;
	private static Browser admin;

	@BeforeAll
	static void start() throws Exception {
		bamboo = BambooStandIn.start(0, 0, true);
		admin = new Browser(bamboo.getBaseUrl());
		// no method group yet: the admin logs in with the password alone
		assertEquals(302, admin.passwordStep("admin", "admin", "/start.action").status);
		// Runs after the admin's password login, which the comment above ties to there being no
		// method group yet. user() below adds users to the groups made here.
		assertTrue(admin.post("/plugins/servlet/secsigntutorial", "groupQuestion", "1", "createGroups", "true").json().getBoolean("success"));
		// users without an ID get their username as BelvoLix ID: the automatic-ID mode of a fresh installation
		user("push", "add-user-to-twostep");
		user("free", "add-user-to-passwordless");
		user("mail", "add-user-to-mailotp");
		user("totp", "add-user-to-totp");
		user("trust", "add-user-to-mailotp");
		// plain and guarded join no method group, so they log in with the password alone. Only the
		// captcha test uses guarded, so its run of wrong passwords starts there.
		user("plain", null);
		user("guarded", null);
		// Only the two app users get an ID with a bound device.
		giveId("push", "push-id");
		giveId("free", "free-id");
	}

	@AfterAll
	static void stop() throws Exception {
		bamboo.stop();
	}

	/** A user (password = name) in bamboo-users, added by the admin to a method group. */
	private static void user(String name, String addToMethodGroup) throws IOException {
		bamboo.getService(HostDirectory.class).addUser(name, name, name, name + "@example.com", Collections.singleton("bamboo-users"));
		// A null group leaves the user out of every method group.
		if (addToMethodGroup != null) {
			assertTrue(admin.post(SETTINGS, addToMethodGroup, "1", "userkey", name, "dirid", "1").json().getBoolean("success"));
		}
	}

	/** A BelvoLix ID with a device bound on the phone, assigned by the admin to the user. */
	private static void giveId(String username, String belvoLixId) throws IOException {
		// The device is bound on the ID server before the admin saves the ID, and the save must
		// report both success and saved.
		Browser.bindDevice(bamboo.getIdServerUrl(), belvoLixId);
		JSONObject answer = admin.post(SETTINGS, "secsignid-save-user", "true", "userToChange", username, "belvoLixID", belvoLixId, "dirID", "1").json();
		assertTrue(answer.getBoolean("success") && answer.getBoolean("saved"), answer.toString());
	}


	private static Browser browser() {
		return new Browser(bamboo.getBaseUrl());
	}

	/** Is the browser logged in? Bamboo's profile page answers it without a redirect then. */
	private static boolean loggedIn(Browser browser) throws IOException {
		// Any other status, such as a redirect to the login page, counts as logged out.
		return browser.get("/profile/userProfile.action").status == 200;
	}

	/** Saves one section of the admin's options page. */
	private static void option(String section, String... fields) throws IOException {
		// The form is save_options=1 and section=1 followed by the caller's name-value pairs. For
		// option("safeZone", "safeZoneInput", "false") it becomes save_options, 1, safeZone, 1,
		// safeZoneInput, false: two fields plus four, six strings.
		String[] form = new String[fields.length + 4];
		form[0] = "save_options";
		form[1] = "1";
		form[2] = section;
		form[3] = "1";
		System.arraycopy(fields, 0, form, 4, fields.length);
		assertEquals(200, admin.post(SETTINGS, form).status);
	}

	/** The waiting auth session of the BelvoLix ID on the phone. */
	private static String waitingSession(String belvoLixId) throws IOException {
		// Reads the phone page's state and returns the authsessionid of the first session whose id
		// is the given BelvoLix ID. String.valueOf takes it whether the JSON holds a number or a
		// string.
		JSONArray sessions = Browser.phoneState(bamboo.getIdServerUrl()).getJSONArray("sessions");
		for (int i = 0; i < sessions.length(); i++) {
			if (sessions.getJSONObject(i).getString("id").equals(belvoLixId)) {
				return String.valueOf(sessions.getJSONObject(i).get("authsessionid"));
			}
		}
		// No match fails the test at once instead of returning null.
		throw new AssertionError("no waiting session for " + belvoLixId);
	}

	/** What the access-pass page's script does: poll, then post the state; the answer to that post. */
	private static Page pollAndFinish(Browser browser, int expectedState) throws IOException {
		// The poll must succeed and report the expected state: 3 where the phone accepted, 4 where
		// it denied, 2 after expiry. Only then is the state posted with returnUrl. That answer is
		// either the redirect or a page carrying the message.
		JSONObject poll = browser.post(LOGIN, "secsignid-checkauthsession", "1").json();
		assertTrue(poll.getBoolean("success"), poll.toString());
		assertEquals(expectedState, poll.getInt("authSessionState"));
		return browser.post(LOGIN, "secsignid-handlesessionstate", "1", "returnUrl", "/browse/PRJ");
	}

	/** The mail page's script sends the code; the code as mailed. */
	private static String sendMailCode(Browser browser, String belvoLixId) throws IOException {
		// The send must succeed before the ID server has a mailed code for this ID to read. A null
		// code fails here rather than in the later post.
		assertTrue(browser.post(LOGIN, "execute-mail-login", "1").json().getBoolean("success"));
		String code = Browser.mailedCode(bamboo.getIdServerUrl(), belvoLixId);
		assertNotNull(code);
		return code;
	}

	/** A redirect to the return address. */
	private static void assertLoggedInTo(Page page, Browser browser) throws IOException {
		// The body is the failure message, so a page shown instead of a redirect is printed in
		// full. The location must be the absolute return address, and the profile page must then
		// answer 200.
		assertEquals(302, page.status, page.body);
		assertEquals(bamboo.getBaseUrl() + "/browse/PRJ", page.location);
		assertTrue(loggedIn(browser));
	}

	@Test
	void loginPageShowsTheLayoutKeepsTheReturnUrlAndRefusesWrongPasswords() throws IOException {
		// The four option sections saved here are not reset afterwards. The page must then show
		// each of them, with the return address from the query string kept in a hidden field.
		option("customLayout", "customLayoutInput", "true", "customColorInput", "#336699");
		option("crowdLayout", "crowdLayoutInput", "true", "crowdTitleInput", "Example Build", "crowdSubtitleInput", "Log in to build",
				"crowdLogoDataInput", "iVBORw0KGgo=");
		// Empty Windows and Mac links are saved too; the page is searched only for the iOS and
		// Android links.
		option("customLinks", "iosLinkInput", "https://apps.example.com/ios", "androidLinkInput", "https://apps.example.com/android",
				"windowsLinkInput", "", "macLinkInput", "");
		option("furtherCustom", "customLoginLinkInput", "https://help.example.com", "customLoginLinkTextInput", "Help");
		Browser browser = browser();
		Page page = browser.get(LOGIN + "?returnUrl=%2Fbrowse%2FPRJ");
		for (String shown : new String[] { "<title>Example Build</title>", "Log in to build", "border-top:6px solid #336699",
				"src=\"data:image/png;base64,iVBORw0KGgo=\"", "href=\"https://help.example.com\">Help</a>", "href=\"https://apps.example.com/ios\"",
				"href=\"https://apps.example.com/android\"", "name=\"returnUrl\" value=\"/browse/PRJ\"" }) {
			assertTrue(page.body.contains(shown), shown + " in " + page.body);
		}
		// A wrong password, an empty password and an empty username all give the same message, and
		// the return address survives the failed step.
		page = browser.passwordStep("plain", "wrong", "/browse/PRJ");
		assertTrue(page.body.contains("Wrong username or password."), page.body);
		assertTrue(page.body.contains("name=\"returnUrl\" value=\"/browse/PRJ\""), page.body);
		assertTrue(browser.passwordStep("plain", "", "/browse/PRJ").body.contains("Wrong username or password."));
		page = browser.passwordStep("push", "wrong", "/browse/PRJ");
		// A wrong password for the two-step user must not start the push, so no access-pass
		// element appears.
		assertTrue(page.body.contains("Wrong username or password.") && !page.body.contains("secsignid-accesspass"), page.body);
		assertTrue(browser.passwordStep("", "", "/browse/PRJ").body.contains("Wrong username or password."));
		// the third wrong password in a row: Bamboo's elevated security asks for the captcha
		browser.passwordStep("guarded", "wrong", "/browse/PRJ");
		page = browser.passwordStep("guarded", "wrong", "/browse/PRJ");
		// After two wrong passwords for guarded, no captcha shows yet. The earlier failures of
		// other users in this browser did not bring it sooner.
		assertFalse(page.body.contains("secsignid-captcha"), page.body);
		page = browser.passwordStep("guarded", "wrong", "/browse/PRJ");
		assertTrue(page.body.contains("id=\"secsignid-captcha\""), page.body);
		assertTrue(page.body.contains("Wrong username, password or captcha."), page.body);
		// now even the right password needs the captcha's answer
		page = browser.passwordStep("guarded", "guarded", "/browse/PRJ");
		assertTrue(page.body.contains("id=\"secsignid-captcha\""), page.body);
		// The right password without the captcha's answer leaves the browser logged out.
		assertFalse(loggedIn(browser));
	}

	@Test
	void passwordOnlyLoginAndTrustedDevice() throws IOException {
		Browser browser = browser();
		// plain is in no method group, so the password step alone redirects to the return address.
		assertLoggedInTo(browser.passwordStep("plain", "plain", "/browse/PRJ"), browser);

		// Trusted devices are switched on here with a duration of 30 and never switched off, so
		// the tests that follow run with this option.
		option("trustdevice", "trustDeviceInput", "true", "trustDeviceDurationInput", "30");
		browser = browser();
		Page page = browser.passwordStep("trust", "trust", "/browse/PRJ");
		// The mail-code page now offers the trustDevice checkbox. sendMailCode runs as an
		// argument, so the code is sent and read before the form post that ticks the box.
		assertTrue(page.body.contains("name=\"trustDevice\""), page.body);
		page = browser.post(LOGIN, "mailCode", sendMailCode(browser, "trust"), "mail-login-button", "1", "trustDevice", "1", "returnUrl", "/browse/PRJ");
		assertLoggedInTo(page, browser);
		// Logging out keeps the same Browser object, so only what it kept from the trusted login
		// can spare the second factor next time.
		browser.get("/logout.action");
		assertFalse(loggedIn(browser));
		// the trusted device needs no second factor
		assertLoggedInTo(browser.passwordStep("trust", "trust", "/browse/PRJ"), browser);
		// another device does
		assertTrue(browser().passwordStep("trust", "trust", "/browse/PRJ").body.contains("name=\"mailCode\""));
	}

	@Test
	void safeZoneLoginFromTheConfiguredRanges() throws IOException {
		option("addIP", "ipToAddInput", "127.0.0.0/8");
		option("safeZone", "safeZoneInput", "true", "useForwardedHeaderInput", "false");
		try {
			Browser browser = browser();
			assertTrue(browser.get(LOGIN).body.contains("name=\"isSafeLogin\""));
			// In the safe zone the push user, who is otherwise sent to the phone, logs in by
			// password alone when the form carries isSafeLogin and show-standard-login.
			Page page = browser.post(LOGIN, "belvolix_os_username", "push", "belvolix_os_password", "push", "isSafeLogin", "1",
					"show-standard-login", "1", "returnUrl", "/browse/PRJ");
			assertLoggedInTo(page, browser);

			// behind a proxy: the address the nearest proxy appended counts
			option("safeZone", "safeZoneInput", "true", "useForwardedHeaderInput", "true");
			browser = browser().header("X-Forwarded-For", "192.0.2.7");
			assertFalse(browser.get(LOGIN).body.contains("name=\"isSafeLogin\""));
			browser = browser().header("X-Forwarded-For", "192.0.2.7, 127.0.0.5");
			assertTrue(browser.get(LOGIN).body.contains("name=\"isSafeLogin\""));
			page = browser.post(LOGIN, "belvolix_os_username", "push", "belvolix_os_password", "push", "isSafeLogin", "1",
					"show-standard-login", "1", "returnUrl", "/browse/PRJ");
			assertLoggedInTo(page, browser);
		} finally {
			// Runs even when an assertion fails, so later tests do not find the zone on. deleteIP
			// removes the entry at index 0.
			option("safeZone", "safeZoneInput", "false");
			option("deleteIP", "indexToDeleteInput", "0");
		}
		// After the reset the page must no longer offer the safe login.
		assertFalse(browser().get(LOGIN).body.contains("name=\"isSafeLogin\""));
	}

	@Test
	void pushLoginWithTheBelvoLixIdApp() throws IOException {
		Browser browser = browser();
		Page page = browser.passwordStep("push", "push", "/browse/PRJ");
		// The two-step user's password step shows the access pass and keeps the return address. A
		// poll before the phone answers gives state 1.
		assertTrue(page.body.contains("id=\"secsignid-accesspass\""), page.body);
		assertTrue(page.body.contains(KEPT_RETURN_URL), page.body);
		assertEquals(1, browser.post(LOGIN, "secsignid-checkauthsession", "1").json().getInt("authSessionState"));
		// Once the phone accepts, the poll must give 3 and the finish post must redirect.
		Browser.answerOnPhone(bamboo.getIdServerUrl(), "push-id", true);
		assertLoggedInTo(pollAndFinish(browser, 3), browser);
	}

	@Test
	void passwordFreeLoginWithTheIdAlone() throws IOException {
		Browser browser = browser();
		// Posting the ID alone with secsignid-login skips the password; free is in the
		// passwordless group.
		Page page = browser.post(LOGIN, "secsignid", "free-id", "secsignid-login", "1", "returnUrl", "/browse/PRJ");
		assertTrue(page.body.contains("id=\"secsignid-accesspass\""), page.body);
		Browser.answerOnPhone(bamboo.getIdServerUrl(), "free-id", true);
		assertLoggedInTo(pollAndFinish(browser, 3), browser);
	}

	@Test
	void mailCodeLogin() throws IOException {
		Browser browser = browser();
		Page page = browser.passwordStep("mail", "mail", "/browse/PRJ");
		assertTrue(page.body.contains("name=\"mailCode\""), page.body);
		assertTrue(page.body.contains(KEPT_RETURN_URL), page.body);
		// the page's script sends the code
		assertTrue(page.body.contains("body: 'execute-mail-login=1'"), page.body);
		String code = sendMailCode(browser, "mail");
		// The code read from the ID server logs in and redirects to the return address.
		assertLoggedInTo(browser.post(LOGIN, "mailCode", code, "mail-login-button", "1", "returnUrl", "/browse/PRJ"), browser);
	}

	@Test
	void mailCodeLoginGivesAMailAddressInAnotherCaseTheNextFreeId() throws Exception {
		// Mail addresses become automatic IDs while these users are added. The three addresses
		// differ only in letter case.
		option("autoID", "fillMailInput", "true");
		String[] addresses = { "gina@example.com", "Gina@Example.com", "GINA@example.com" };
		String[] pages = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			bamboo.getService(HostDirectory.class).addUser("gina" + i, "gina", "Gina", addresses[i], Collections.singleton("bamboo-users"));
			assertTrue(admin.post(SETTINGS, "add-user-to-mailotp", "1", "userkey", "gina" + i, "dirid", "1").json().getBoolean("success"));
			// Each user's password-step page is kept and checked after the mode is switched back.
			pages[i] = browser().passwordStep("gina" + i, "gina", "/browse/PRJ").body;
		}
		// Switches back to usernames as automatic IDs.
		option("autoID", "fillUsernameInput", "true");
		for (String page : pages) {
			assertTrue(page.contains("name=\"mailCode\""), page);
		}
		assertEquals("gina@example.com2", bamboo.getService(BelvoLixIDDataAccessor.class).getBelvoLixIdStringForApplicationUserKey("gina2", 1));
	}

	@Test
	void totpLoginWithFirstTimeEnrolment() throws IOException {
		Browser browser = browser();
		Page page = browser.passwordStep("totp", "totp", "/browse/PRJ");
		// The secret is captured in the base32 alphabet, A to Z and 2 to 7, so the test can
		// compute its own codes.
		Matcher secret = Pattern.compile("id=\"secsignid-totp-secret\">([A-Z2-7]+)<").matcher(page.body);
		assertTrue(secret.find(), page.body);
		assertTrue(page.body.contains("id=\"secsignid-totp-qr\""), page.body);
		assertTrue(page.body.contains(KEPT_RETURN_URL), page.body);
		// a wrong code is refused and the QR code shown again
		Matcher qr = Pattern.compile("name=\"totpQRCode\" value=\"([^\"]+)\"><input type=\"hidden\" name=\"totpQRUrl\" value=\"([^\"]+)\"")
				.matcher(page.body);
		assertTrue(qr.find(), page.body);
		page = browser.post(LOGIN, "otpCode", "12345", "otp-login-button", "1", "totpQRCode", qr.group(1), "totpQRUrl", qr.group(2),
				"returnUrl", "/browse/PRJ");
		assertTrue(page.body.contains("The one-time code is wrong. Please try again."), page.body);
		assertTrue(page.body.contains("id=\"secsignid-totp-qr\""), page.body);
		// The right code, computed from the captured secret and the current time, logs in even
		// though the QR fields are not sent again.
		page = browser.post(LOGIN, "otpCode", IdServerStandIn.totpCode(secret.group(1), System.currentTimeMillis()), "otp-login-button", "1",
				"returnUrl", "/browse/PRJ");
		assertLoggedInTo(page, browser);

		// enrolled: no QR code any more
		browser = browser();
		// A fresh browser shows the code form without the QR, and the same secret still gives a
		// valid code.
		page = browser.passwordStep("totp", "totp", "/browse/PRJ");
		assertFalse(page.body.contains("secsignid-totp-qr"), page.body);
		page = browser.post(LOGIN, "otpCode", IdServerStandIn.totpCode(secret.group(1), System.currentTimeMillis()), "otp-login-button", "1",
				"returnUrl", "/browse/PRJ");
		assertLoggedInTo(page, browser);
	}

	@Test
	void pushLoginDeniedCanceledExpiredOrFrozen() throws IOException {
		Browser browser = browser();
		// The first three rounds share one browser, and each round starts a new push with the
		// password step.
		browser.passwordStep("push", "push", "/browse/PRJ");
		Browser.answerOnPhone(bamboo.getIdServerUrl(), "push-id", false);
		assertTrue(pollAndFinish(browser, 4).body.contains("The authentication session was denied."));

		browser.passwordStep("push", "push", "/browse/PRJ");
		// Cancelling from the access pass ends the login with a message and leaves no access pass
		// on the page.
		Page page = browser.post(LOGIN, "secsignid-cancel-button", "1");
		assertTrue(page.body.contains("The authentication was canceled."), page.body);
		assertFalse(page.body.contains("secsignid-accesspass"), page.body);

		browser.passwordStep("push", "push", "/browse/PRJ");
		// The expire request names the waiting session found by waitingSession, and the poll then
		// gives state 2.
		new Browser(bamboo.getIdServerUrl()).post("/phone/expire?session=" + waitingSession("push-id"));
		assertTrue(pollAndFinish(browser, 2).body.contains("The authentication session has expired."));

		// While the ID is frozen, the password step reports it instead of starting a push. The
		// freeze request is sent again in finally, so it runs even when the assertion fails.
		new Browser(bamboo.getIdServerUrl()).post("/phone/freeze?id=push-id");
		try {
			assertTrue(browser.passwordStep("push", "push", "/browse/PRJ").body.contains("This BelvoLix ID is frozen."));
		} finally {
			new Browser(bamboo.getIdServerUrl()).post("/phone/freeze?id=push-id");
		}
		// None of the four rounds may have logged the browser in.
		assertFalse(loggedIn(browser));
	}

	@Test
	void passwordFreeLoginRefusedWithoutIdOrPolicy() throws IOException {
		Browser browser = browser();
		// An empty ID is refused. push-id belongs to the two-step user, who may not log in with
		// the ID alone.
		assertTrue(browser.post(LOGIN, "secsignid", "", "secsignid-login", "1").body.contains("Please enter a BelvoLix ID."));
		assertTrue(browser.post(LOGIN, "secsignid", "push-id", "secsignid-login", "1").body
				.contains("Login with the BelvoLix ID only is not allowed for this user."));
		assertFalse(loggedIn(browser));
	}

	@Test
	void wrongOrMissingOneTimeCodesAreRefused() throws IOException {
		Browser browser = browser();
		browser.passwordStep("mail", "mail", "/browse/PRJ");
		// An empty code is refused even before any code was sent.
		Page page = browser.post(LOGIN, "mailCode", "", "mail-login-button", "1");
		assertTrue(page.body.contains("The code is wrong. Please try again."), page.body);
		String code = sendMailCode(browser, "mail");
		// The wrong code is picked to differ from the mailed one: 000000, or 000001 if the mailed
		// code is 000000.
		page = browser.post(LOGIN, "mailCode", code.equals("000000") ? "000001" : "000000", "mail-login-button", "1");
		assertTrue(page.body.contains("The code is wrong. Please try again."), page.body);
		// Only after the refusals does the mailed code log in with a 302 redirect.
		assertEquals(302, browser.post(LOGIN, "mailCode", code, "mail-login-button", "1").status);
		// a used code is no more valid; the page's script sends a code only once
		browser = browser();
		browser.passwordStep("mail", "mail", "/browse/PRJ");
		sendMailCode(browser, "mail");
		assertFalse(browser.post(LOGIN, "execute-mail-login", "1").json().getBoolean("success"));
		assertTrue(browser.post(LOGIN, "execute-mail-login-error", "1").body.contains("The operation failed."));
		// code is the first browser's code, already used for the redirect above, so it is refused
		// here.
		page = browser.post(LOGIN, "mailCode", code, "mail-login-button", "1");
		assertTrue(page.body.contains("The code is wrong. Please try again."), page.body);
		assertFalse(loggedIn(browser));

		browser = browser();
		browser.passwordStep("totp", "totp", "/browse/PRJ");
		// A wrong TOTP code for the enrolled user is refused on the same page.
		page = browser.post(LOGIN, "otpCode", "12345", "otp-login-button", "1");
		assertTrue(page.body.contains("The one-time code is wrong. Please try again."), page.body);
		assertFalse(loggedIn(browser));
	}
}
