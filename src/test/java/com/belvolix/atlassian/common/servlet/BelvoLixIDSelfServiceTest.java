/*
 * Checks the self-service servlets where a logged-in user activates his own second factors, and
 * most tests log in a user of their own. start() adds the users and has the admin allow every
 * method for their group except password-only and password-free login. Activation is a sequence of
 * posts. A start request returns QR data, a TOTP secret or WebAuthn options, and a check or finish
 * request confirms with a code, a phone answer or client data built by clientData. Where the ID
 * already has a factor, the user must first prove himself through activate-method. The profile
 * tab's bx-active span then shows the result. ACTIVATE's answers come from JSONObject.append as
 * one-element arrays, which first() and isSuccess() unwrap.
 */
package com.belvolix.atlassian.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BambooStandIn;
import standin.Browser;
import standin.Browser.Page;
import standin.HostDirectory;
import standin.HostMailServer;
import standin.IdServerStandIn;

/**
 * A logged-in user manages his own second factors: the profile tab and panel, activating the
 * BelvoLix ID app, TOTP, mail codes and FIDO, proving who he is first, and picking a new ID.
 */
class BelvoLixIDSelfServiceTest {

	/**
	 * ACTIVATE handles the activation steps, and QR handles creating and restoring IDs. QR's
	 * answers are read directly, ACTIVATE's mostly through first().
	 */
	private static final String ACTIVATE = "/plugins/servlet/secsignactivatemethods";
	private static final String QR = "/plugins/servlet/secsignqr";

	private static BambooStandIn bamboo;
	/**
	 * Base URL of the ID server, whose phone page binds devices, answers pushes and keeps the
	 * mailed codes.
	 */
	private static String idServer;

	@BeforeAll
	static void start() throws Exception {
		bamboo = BambooStandIn.start(0, 0, true);
		idServer = bamboo.getIdServerUrl();
		HostDirectory directory = bamboo.getService(HostDirectory.class);
		// Each password equals the username, which login() relies on.
		for (String name : new String[] { "dave", "erin", "frank", "gina", "hank", "ivy", "jack", "kate", "liam" }) {
			directory.addUser(name, name, name, name + "@example.com", Collections.singletonList("bamboo-users"));
		}
		// the admin lets the users' group use every method
		Page saved = login("admin").post("/plugins/servlet/secsigngroupactivation", "secsignid-save-auth-group", "true", "groupname",
				"bamboo-users", "dirid", String.valueOf(HostDirectory.DIRECTORY_ID), "pwdAllowedValue", "false", "passwordlessValue", "false",
				"twoStepValue", "true", "mailotpValue", "true", "totpValue", "true", "fidoValue", "true");
		assertEquals(200, saved.status, saved.body);
	}

	@AfterAll
	static void stop() throws Exception {
		bamboo.stop();
	}

	@Test
	void profileTabAndPanelShowTheUsersIdAndMethods() throws IOException {
		Browser alice = login("alice");
		Page tab = alice.get("/plugins/servlet/secsignprofiletab");
		assertEquals(200, tab.status);
		assertTrue(tab.body.contains("BelvoLix ID of alice"), tab.body);
		// bx-allowed lists the four methods the group may use, and bx-active is empty because
		// alice has activated none.
		assertTrue(tab.body.contains("<span id=\"bx-allowed\">app mail-code TOTP FIDO</span>"), tab.body);
		assertTrue(tab.body.contains("<span id=\"bx-active\"></span>"), tab.body);
		Page profile = alice.get("/profile/userProfile.action");
		// The profile page must carry the panel text, with the bx-profile marker before the last
		// closing body tag.
		assertTrue(profile.body.contains("BelvoLix ID of alice") && profile.body.indexOf("bx-profile") < profile.body.lastIndexOf("</body>"), profile.body);

		Page anonymous = new Browser(bamboo.getBaseUrl()).get("/plugins/servlet/secsignprofiletab");
		// An anonymous request is redirected, and the redirect stays on the host's base URL.
		assertEquals(302, anonymous.status);
		assertTrue(anonymous.location.startsWith(bamboo.getBaseUrl()), anonymous.location);
		// The same logged-in browser is redirected too once it also sends Basic credentials.
		alice.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8)));
		assertEquals(302, alice.get("/plugins/servlet/secsignprofiletab").status);
	}

	@Test
	void profilePageArrivesWholeForAFullNameWithNonAsciiLetters() throws IOException {
		// A full name with letters outside ASCII must appear intact, and the body must end with
		// the page's closing tags, so none of the page is cut off.
		bamboo.getService(HostDirectory.class).addUser("jurgen", "jurgen", "Jürgen Šimić-Øberg", "jurgen@example.com", Collections.singletonList("bamboo-users"));
		Page profile = login("jurgen").get("/profile/userProfile.action");
		assertTrue(profile.body.contains("Full name: Jürgen Šimić-Øberg") && profile.body.endsWith("</script></div>\n</body></html>\n"), profile.body);
	}

	@Test
	void activateTheAppWithQrCodeAndPush() throws IOException {
		assignId("dave", "dave.app");
		Browser dave = login("dave");
		JSONObject qr = dave.post(ACTIVATE, "activate-secsignid", "true").json();
		// Without a device, the first activation returns QR data for creating dave.app rather than
		// a push.
		assertEquals("dave.app", first(qr, "qrID"));
		assertEquals(true, first(qr, "create"));
		assertNotNull(first(qr, "savedQRCode"));
		// checkCreate reports false until a device is bound to the ID, and true after.
		assertFalse(dave.post(QR, "checkCreate", "true", "idToRestore", "dave.app").json().getBoolean("created"));
		Browser.bindDevice(idServer, "dave.app");
		assertTrue(dave.post(QR, "checkCreate", "true", "idToRestore", "dave.app").json().getBoolean("created"));

		// The same request now starts a push session. The check gives state 1 before the phone
		// answers and 3 after it accepts, and the tab then lists the ID with the app active.
		JSONObject auth = dave.post(ACTIVATE, "activate-secsignid", "true").json();
		assertNotNull(first(auth, "authsessionid"), auth.toString());
		assertEquals(1, dave.post(ACTIVATE, "secsignid-checkauthsession-new", "true").json().getInt("authSessionState"));
		Browser.answerOnPhone(idServer, "dave.app", true);
		JSONObject done = dave.post(ACTIVATE, "secsignid-checkauthsession-new", "true").json();
		assertEquals(3, done.getInt("authSessionState"), done.toString());
		String tab = dave.get("/plugins/servlet/secsignprofiletab").body;
		assertTrue(tab.contains("<span id=\"bx-ids\">dave.app</span>") && tab.contains("<span id=\"bx-active\">app </span>"), tab);
	}

	@Test
	void activateTotpWithTheFirstCode() throws IOException {
		Browser erin = login("erin");
		JSONObject qr = erin.post(ACTIVATE, "activate-totp", "true").json();
		// The secret must appear in the QR URL; the test computes the first code from it.
		String secret = (String) first(qr, "totpQRSecret");
		assertNotNull(first(qr, "totpQRCode"));
		assertTrue(((String) first(qr, "totpQRUrl")).contains(secret));
		// A wrong first code is refused, and only the computed code activates TOTP.
		JSONObject wrong = erin.post(ACTIVATE, "activate-totp-check-new", "true", "otpCode", "000000").json();
		assertFalse(isSuccess(wrong), wrong.toString());
		JSONObject right = erin.post(ACTIVATE, "activate-totp-check-new", "true", "otpCode", IdServerStandIn.totpCode(secret, System.currentTimeMillis())).json();
		assertTrue(isSuccess(right), right.toString());
		assertTrue(erin.get("/plugins/servlet/secsignprofiletab").body.contains("<span id=\"bx-active\">TOTP </span>"));
	}

	@Test
	void activateMailCodesAndTheAdminsAreTold() throws IOException {
		// the admins watch the users' group
		assertEquals(200, login("admin").post("/plugins/servlet/secsignsetting", "save_options", "true", "adminNotify", "true", "informAdminInput", "true",
				"observeGroupsInput", "bamboo-users", "informGroupsInput", "bamboo-admin").status);
		Browser frank = login("frank");
		JSONObject sent = frank.post(ACTIVATE, "activate-mailotp", "true").json();
		assertTrue(isSuccess(sent), sent.toString());
		// The mailed code is read from the ID server under the ID frank.
		JSONObject checked = frank.post(ACTIVATE, "activate-mailotp-check-new", "true", "mailCode", Browser.mailedCode(idServer, "frank")).json();
		assertTrue(isSuccess(checked), checked.toString());
		assertTrue(frank.get("/plugins/servlet/secsignprofiletab").body.contains("<span id=\"bx-active\">mail-code </span>"));
		assertTrue(bamboo.getService(HostMailServer.class).getMails().stream().anyMatch(m -> m.getTo().equals("admin@example.com")
				&& m.getBody().equals("Hello Administrator,\n\nfor the user frank, Mail OTP login was activated.")));
	}

	@Test
	void activateFidoAndMarkAnExistingKey() throws IOException {
		Browser gina = login("gina");
		// The challenge comes from creationOptions, nested under publicKey where present or at the
		// top level otherwise. clientData wraps it with type webauthn.create for the finish step.
		JSONObject started = gina.post(ACTIVATE, "activate-fido", "true", "credentialNickname", "my key").json();
		JSONObject options = new JSONObject((String) first(started, "creationOptions"));
		JSONObject finished = gina.post(ACTIVATE, "activate-fido-finish-register", "true", "credentialId", "Z2luYWtleQ", "clientDataJson",
				clientData("webauthn.create", options.optJSONObject("publicKey", options).getString("challenge")), "attestationObject", "o2Nmb3Jt").json();
		assertTrue(isSuccess(finished), finished.toString());
		assertTrue(gina.get("/plugins/servlet/secsignprofiletab").body.contains("<span id=\"bx-active\">FIDO</span>"));

		// a key the ID already has (the browser reports it as registered)
		Browser ivy = login("ivy");
		assertTrue(isSuccess(ivy.post(ACTIVATE, "activate-fido", "true", "credentialNickname", "").json()));
		JSONObject exists = ivy.post(ACTIVATE, "activate-fido-finish-register-exists", "true").json();
		assertTrue(isSuccess(exists), exists.toString());
		assertTrue(ivy.get("/plugins/servlet/secsignprofiletab").body.contains("<span id=\"bx-active\">FIDO</span>"));
	}

	@Test
	void proveIdentityByPushBeforeActivatingTotpAndCancelAPush() throws IOException {
		assignId("hank", "hank.app");
		Browser.bindDevice(idServer, "hank.app");
		Browser hank = login("hank");
		// the ID has a device now: the server wants an access token for the TOTP secret
		JSONObject refused = hank.post(ACTIVATE, "activate-totp", "true").json();
		assertFalse(isSuccess(refused), refused.toString());

		// Proving identity with the app for a TOTP activation starts a push. Its authsessionid is
		// used to cancel it, after which the phone lists no session for hank.app.
		JSONObject push = hank.post(ACTIVATE, "activate-method", "true", "authentication-method", "id", "method-to-activate", "totp").json();
		String session = String.valueOf(first(push, "authsessionid"));
		hank.post(ACTIVATE, "cancel-secsignid", "true", "authsessionid", session);
		assertFalse(Browser.phoneState(idServer).getJSONArray("sessions").toString().contains("\"hank.app\""));

		// A second push is answered on the phone. Once the check gives 3, activate-totp succeeds
		// and its first code activates TOTP.
		hank.post(ACTIVATE, "activate-method", "true", "authentication-method", "id", "method-to-activate", "totp");
		Browser.answerOnPhone(idServer, "hank.app", true);
		JSONObject confirmed = hank.post(ACTIVATE, "secsignid-checkauthsession", "true").json();
		assertEquals(3, confirmed.getInt("authSessionState"), confirmed.toString());
		JSONObject qr = hank.post(ACTIVATE, "activate-totp", "true").json();
		String code = IdServerStandIn.totpCode((String) first(qr, "totpQRSecret"), System.currentTimeMillis());
		assertTrue(isSuccess(hank.post(ACTIVATE, "activate-totp-check-new", "true", "otpCode", code).json()));
	}

	@Test
	void pickANewIdAndPollItsCreation() throws IOException {
		Browser bob = login("bob");
		// wishID answers with success, the ID and created at once. checkCreate nonetheless stays
		// false until the returned url is posted on the ID server.
		JSONObject created = bob.post(QR, "wishID", "bob.new").json();
		assertTrue(created.getBoolean("success"), created.toString());
		assertEquals("bob.new", created.getString("id"));
		assertTrue(created.getBoolean("created"));
		assertFalse(bob.post(QR, "checkCreate", "true", "idToRestore", "bob.new").json().getBoolean("created"));
		// The url is made relative by cutting off the ID server's base URL, which it must start
		// with.
		new Browser(idServer).post(created.getString("url").substring(idServer.length()));
		assertTrue(bob.post(QR, "checkCreate", "true", "idToRestore", "bob.new").json().getBoolean("created"));
		// After creation, checkRestore also reports the ID as restored.
		assertTrue(bob.post(QR, "checkRestore", "true", "idToRestore", "bob.new").json().getBoolean("restored"));
	}

	@Test
	void refusesAnonymousAndBasicAuthSessionsAndUnknownRequests() throws IOException {
		// An anonymous post gets a JSON refusal rather than a redirect.
		JSONObject anonymous = new Browser(bamboo.getBaseUrl()).post(ACTIVATE, "activate-totp", "true").json();
		assertEquals("User not authorized", anonymous.getString("errormsg"));
		Browser carol = login("carol");
		// Cancelling with no push started is refused.
		assertEquals("No AuthSession", carol.post(ACTIVATE, "cancel-secsignid", "true").json().getString("errormsg"));
		// without an ID or a started session each step is refused, with one JSON answer
		for (String request : new String[] { "secsignid-checkauthsession", "activate-totp-check-old", "activate-mailotp-check-old",
				"activate-fido-finish-register-exists", "activate-fido-finish-register", "activate-fido-finish-authenticate" }) {
			assertFalse(isSuccess(single(carol.post(ACTIVATE, request, "true"))), request);
		}
		// sms is no method this servlet knows, so the refusal names the unknown method.
		JSONObject unknown = carol.post(ACTIVATE, "activate-method", "true", "authentication-method", "totp", "method-to-activate", "sms").json();
		assertEquals("Unknown method to activate.", unknown.getString("errormsg"));
		// Basic credentials make even a logged-in session unauthorized.
		carol.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("carol:carol".getBytes(StandardCharsets.UTF_8)));
		assertEquals("User not authorized", carol.post(ACTIVATE, "activate-totp", "true").json().getString("errormsg"));
	}

	@Test
	void proveIdentityWithTotpOrFidoWhereTheServerWantsAToken() throws IOException {
		Browser jack = login("jack");
		// The first factor, TOTP, activates without any proof.
		String secret = (String) first(jack.post(ACTIVATE, "activate-totp", "true").json(), "totpQRSecret");
		assertTrue(isSuccess(jack.post(ACTIVATE, "activate-totp-check-new", "true", "otpCode", IdServerStandIn.totpCode(secret, System.currentTimeMillis())).json()));
		// TOTP is active: a FIDO key needs an access token now; mail codes cannot give one
		assertFalse(isSuccess(jack.post(ACTIVATE, "activate-fido", "true", "credentialNickname", "key").json()));
		assertFalse(isSuccess(jack.post(ACTIVATE, "activate-method", "true", "authentication-method", "mail-otp", "method-to-activate", "fido").json()));
		// Proving with TOTP for FIDO succeeds. The old-code check then refuses 000000 and accepts
		// the current code, after which activate-fido returns creationOptions with the challenge
		// at the top level.
		assertTrue(isSuccess(jack.post(ACTIVATE, "activate-method", "true", "authentication-method", "totp", "method-to-activate", "fido").json()));
		assertFalse(isSuccess(jack.post(ACTIVATE, "activate-totp-check-old", "true", "otpCode", "000000").json()));
		assertTrue(isSuccess(jack.post(ACTIVATE, "activate-totp-check-old", "true", "otpCode", IdServerStandIn.totpCode(secret, System.currentTimeMillis())).json()));
		JSONObject options = new JSONObject((String) first(jack.post(ACTIVATE, "activate-fido", "true", "credentialNickname", "key").json(), "creationOptions"));
		// The same credentialId is used again for the later assertion.
		assertTrue(isSuccess(jack.post(ACTIVATE, "activate-fido-finish-register", "true", "credentialId", "amFja2tleQ", "clientDataJson",
				clientData("webauthn.create", options.getString("challenge")), "attestationObject", "o2Nmb3Jt").json()));

		// with the key, prove who he is before getting a new TOTP secret
		assertFalse(isSuccess(jack.post(ACTIVATE, "activate-totp", "true").json()));
		JSONObject request = jack.post(ACTIVATE, "activate-method", "true", "authentication-method", "fido", "method-to-activate", "totp").json();
		JSONObject requestOptions = new JSONObject((String) first(request, "requestOptions"));
		JSONObject assertion = jack.post(ACTIVATE, "activate-fido-finish-authenticate", "true", "credentialId", "amFja2tleQ", "clientDataJson",
				clientData("webauthn.get", requestOptions.getString("challenge")), "authenticatorData", "", "signature", "", "userHandle", "").json();
		assertTrue(isSuccess(assertion), assertion.toString());
		assertNotNull(first(jack.post(ACTIVATE, "activate-totp", "true").json(), "totpQRSecret"));
	}

	@Test
	void wrongMailCodesAndUnfitWishIdsAreRefused() throws IOException {
		Browser kate = login("kate");
		assertTrue(isSuccess(kate.post(ACTIVATE, "activate-mailotp", "true").json()));
		// 999999x is refused as a code, and bx-active stays empty because mail codes were never
		// activated.
		JSONObject wrong = kate.post(ACTIVATE, "activate-mailotp-check-new", "true", "mailCode", "999999x").json();
		assertFalse(isSuccess(wrong), wrong.toString());
		assertTrue(kate.get("/plugins/servlet/secsignprofiletab").body.contains("<span id=\"bx-active\"></span>"));

		// "kate" is mapped and exists on the server, "admin" is reserved
		for (String wish : new String[] { "", "admin", "kate", "bad id!" }) {
			// Every refused wish ID must give success false together with an errormsg; the empty
			// string and bad id! are refused as well.
			JSONObject refused = kate.post(QR, "wishID", wish).json();
			assertFalse(refused.getBoolean("success"), wish);
			assertTrue(refused.has("errormsg"), wish);
		}
	}

	@Test
	void restoreQrCodesForAnIdTheServerKeepsWithoutADevice() throws IOException {
		// userestore is written straight into the global plugin settings and removed in finally,
		// so other tests run without it.
		PluginSettings settings = bamboo.getService(PluginSettingsFactory.class).createGlobalSettings();
		settings.put("com.belvolix.userestore", "true");
		try {
			Browser liam = login("liam");
			// With restore on, the first activation returns QR data for liam together with the
			// user's mail address. checkRestore reports false until a device is bound to liam.
			JSONObject qr = liam.post(ACTIVATE, "activate-secsignid", "true").json();
			assertEquals("liam", first(qr, "qrID"), qr.toString());
			assertEquals("liam@example.com", first(qr, "qrMail"));
			assertFalse(liam.post(QR, "checkRestore", "true", "idToRestore", "liam").json().getBoolean("restored"));
			Browser.bindDevice(idServer, "liam");
			assertTrue(liam.post(QR, "checkRestore", "true", "idToRestore", "liam").json().getBoolean("restored"));
			// Once restored, activation starts a push session.
			assertNotNull(first(liam.post(ACTIVATE, "activate-secsignid", "true").json(), "authsessionid"));

			// Under restore a wish ID is not created at once, and the answer carries the user's
			// mail address.
			JSONObject wish = liam.post(QR, "wishID", "liam.second").json();
			assertFalse(wish.getBoolean("created"));
			assertEquals("liam@example.com", wish.getString("mail"));
		} finally {
			settings.remove("com.belvolix.userestore");
		}
	}

	/** The admin assigns the BelvoLix ID to the user on the user's admin page. */
	private static void assignId(String user, String id) throws IOException {
		// Each call saves the ID through the settings servlet with a fresh admin login.
		Page saved = login("admin").post("/plugins/servlet/secsignsetting", "secsignid-save-user", "true", "userToChange", user, "belvoLixID", id,
				"dirID", String.valueOf(HostDirectory.DIRECTORY_ID));
		assertEquals(200, saved.status, saved.body);
	}

	/** Logs the user in with Bamboo's own password form (the plug-in lets standard-login through). */
	private static Browser login(String user) throws IOException {
		Browser browser = new Browser(bamboo.getBaseUrl());
		// A 302 marks a successful login, and the browser keeps the session for the caller.
		Page page = browser.post("/userlogin.action", "standard-login", "true", "os_username", user, "os_password", user);
		assertEquals(302, page.status, page.body);
		return browser;
	}

	private static String clientData(String type, String challenge) {
		// Builds WebAuthn client data holding only type and challenge, encoded as base64url
		// without padding. For an assertion the type is webauthn.get and the challenge is the one
		// from requestOptions.
		String json = new JSONObject().put("type", type).put("challenge", challenge).toString();
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	/** A value of an answer, read from the one-element array JSONObject.append makes. */
	private static Object first(JSONObject answer, String key) {
		// An array, as append makes, yields its first element; a plain value, or null from opt for
		// a missing key, is returned as it is.
		Object value = answer.opt(key);
		return value instanceof org.json.JSONArray ? ((org.json.JSONArray) value).get(0) : value;
	}

	/** The answer, which must be exactly one JSON object. */
	private static JSONObject single(Page page) {
		// Reads one value and then checks that the tokener has nothing left, so a second JSON
		// object or trailing text fails. A value that is not an object fails the cast.
		JSONTokener tokener = new JSONTokener(page.body);
		JSONObject answer = (JSONObject) tokener.nextValue();
		assertFalse(tokener.more(), page.body);
		return answer;
	}

	private static boolean isSuccess(JSONObject answer) {
		// Boolean.TRUE.equals is false for a missing key, a string or false, so only a real true
		// counts.
		return Boolean.TRUE.equals(first(answer, "success"));
	}
}
