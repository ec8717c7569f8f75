/*
 * Exercises the login servlet over HTTP from the password step on: FIDO registration and login,
 * choosing and changing methods, setting up a further method after proving the current one,
 * creating or adding a BelvoLix ID during login, and what a finished login records. Tests create
 * their own users and groups with newUserInGroup, whose group policy is saved through the group
 * activation servlet by the admin session opened in start. Settings saved by one test, such as
 * userNotify or autoID, stay for the others. FIDO is played by posting client data that carries
 * the challenge read from the servlet's own JSON options, and a push login by answering on the ID
 * server, then polling and posting the session state as the page would. The data accessor, the
 * mail server and the audit log are read directly to check the effects.
 */
package com.belvolix.atlassian.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BambooStandIn;
import standin.Browser;
import standin.Browser.Page;
import standin.HostBamboo;
import standin.HostDirectory;
import standin.HostMailServer;
import standin.IdServerStandIn;

/**
 * The login with FIDO, the choice and activation of methods, getting a BelvoLix ID during login
 * and what a login leaves behind, driven over HTTP through the login servlet.
 */
class BelvoLixIDLoginMethodsTest {

	private static final String LOGIN = "/plugins/servlet/secsignid";
	private static BambooStandIn bamboo;
	private static Browser admin;

	@BeforeAll
	static void start() throws Exception {
		bamboo = BambooStandIn.start(0, 0, true);
		admin = new Browser(bamboo.getBaseUrl());
		// The admin needs no second method, so its password step already redirects (302) to the
		// start page.
		assertEquals(302, admin.passwordStep("admin", "admin", "/start.action").status);
	}

	@AfterAll
	static void stop() throws Exception {
		bamboo.stop();
	}

	@Test
	void fidoLoginRegistersAKeyAndLogsInWithIt() throws IOException {
		// "fidoValue" is the policy field that allows FIDO; the group allows nothing else, so the
		// login goes straight to FIDO.
		newUserInGroup("fido1", "fido-group", "fidoValue");
		Browser browser = new Browser(bamboo.getBaseUrl());
		// A user with no key is asked to register one right after the password step.
		assertTrue(browser.passwordStep("fido1", "fido1", "/start.action").body.contains("Register a security key"));
		assertEquals(bamboo.getBaseUrl() + "/start.action", registerKeyAndLogIn(browser, "cred-1").location);

		// the next login authenticates with the key registered
		browser = new Browser(bamboo.getBaseUrl());
		// Once a key is registered the same user is asked to log in with it instead.
		assertTrue(browser.passwordStep("fido1", "fido1", "/start.action").body.contains("Log in with your security key"));
		assertEquals(bamboo.getBaseUrl() + "/start.action", authenticateWithKey(browser, "cred-1").location);
	}

	@Test
	void aUserTheAdminJustCreatedStaysLoggedInAfterTheFidoLogin() throws Exception {
		// The user is created through the admin's page, the way that marks a user as just created.
		assertEquals(302, admin.post("/admin/user/addUser.action", "username", "fido3", "password", "fido3", "fullName", "Fido Three",
				"email", "fido3@example.com").status);
		HostDirectory directory = bamboo.getService(HostDirectory.class);
		directory.addGroup(HostDirectory.DIRECTORY_ID, new GroupTemplate("fido-group3"));
		directory.addUserToGroup(HostDirectory.DIRECTORY_ID, "fido3", "fido-group3");
		allowInGroup("fido-group3", "fidoValue");
		Browser browser = new Browser(bamboo.getBaseUrl());
		assertTrue(browser.passwordStep("fido3", "fido3", "/start.action").body.contains("Register a security key"));
		assertEquals(bamboo.getBaseUrl() + "/start.action", registerKeyAndLogIn(browser, "cred-3").location);
		// the authentication filter logs out users still marked as just created
		assertEquals(200, browser.get("/start.action").status);
	}

	@Test
	void methodSelectionChangeOfferAndActivationOfAFurtherMethodWithAccessToken() throws IOException {
		// Two allowed methods and none set up yet make the servlet show a choice first.
		newUserInGroup("multi1", "multi-group", "fidoValue", "totpValue");
		Browser browser = new Browser(bamboo.getBaseUrl());
		Page page = browser.passwordStep("multi1", "multi1", "/start.action");
		assertTrue(page.body.contains("Choose the method you want to set up"), page.body);
		assertTrue(page.body.contains("value=\"fido\"") && page.body.contains("value=\"totp\""));
		// Picking fido on the selection form leads to key registration.
		page = browser.post(LOGIN, "returnUrl", "/start.action", "selected-method", "fido", "method-selection-button", "1");
		assertTrue(page.body.contains("Register a security key"));
		assertEquals(302, registerKeyAndLogIn(browser, "cred-m").status);

		// the last method comes first, with the offer to set up the other one
		browser = new Browser(bamboo.getBaseUrl());
		page = browser.passwordStep("multi1", "multi1", "/start.action");
		assertTrue(page.body.contains("Log in with your security key"));
		// The changeMethod button carries the method now in use, fido, and offers TOTP as the one
		// still to set up.
		assertTrue(page.body.contains("name=\"changeMethod\" value=\"fido\">Set up an authenticator app (TOTP) as well"), page.body);
		// The selection button without a selected method lists the methods to log in with.
		page = browser.post(LOGIN, "returnUrl", "/start.action", "method-selection-button", "1");
		assertTrue(page.body.contains("Log in with:") && page.body.contains("<option value=\"totp\">"), page.body);
		page = browser.post(LOGIN, "returnUrl", "/start.action", "changeMethod", "fido");
		// Changing the method first needs a login with the current method, which then also sets up
		// the new one.
		assertTrue(page.body.contains("This login also sets up your new login method"), page.body);

		// the key proves the ID to the server (access token), then TOTP is set up and logs in
		page = authenticateWithKey(browser, "cred-m");
		// The secret is base32, hence the alphabet A–Z and 2–7.
		Matcher secret = Pattern.compile("id=\"secsignid-totp-secret\">([A-Z2-7]+)<").matcher(page.body);
		assertTrue(secret.find(), page.body);
		// The code is computed from that secret for the current time, as an authenticator app
		// would.
		page = browser.post(LOGIN, "returnUrl", "/start.action", "otpCode", IdServerStandIn.totpCode(secret.group(1), System.currentTimeMillis()),
				"otp-login-button", "1");
		assertEquals(bamboo.getBaseUrl() + "/start.action", page.location, page.body);

		// now the last method TOTP comes first, without its secret; the selection offers both, nothing left to set up
		browser = new Browser(bamboo.getBaseUrl());
		page = browser.passwordStep("multi1", "multi1", "/start.action");
		// TOTP is now set up, so its form shows without the secret and nothing is left to offer.
		assertTrue(page.body.contains("name=\"otpCode\"") && !page.body.contains("secsignid-totp-secret") && !page.body.contains("changeMethod"));
		page = browser.post(LOGIN, "returnUrl", "/start.action", "method-selection-button", "1");
		assertTrue(page.body.contains("Log in with:") && page.body.contains("value=\"fido\"") && page.body.contains("value=\"totp\""));
		// Both methods are active, so no entry is marked inactive.
		assertFalse(page.body.contains("selected-inactive-method"));
	}

	@Test
	void changingTheMethodStartsNoActivatedMethodTheGroupNoLongerAllows() throws Exception {
		newUserInGroup("chg1", "chg-group", "totpValue", "twoStepValue");
		// Marks TOTP and FIDO active, although the group allows only TOTP and the BelvoLix ID
		// push.
		BelvoLixID2FAActivatedSettings activated = new BelvoLixID2FAActivatedSettings();
		activated.setTotpActive(true);
		activated.setFidoActive(true);
		dataAccessor().save2FAActivatedSettingsForUserKey("chg1", HostDirectory.DIRECTORY_ID, activated);
		Browser browser = new Browser(bamboo.getBaseUrl());
		browser.passwordStep("chg1", "chg1", "/start.action");
		// Asks to change away from TOTP; FIDO is the other active method but is not allowed.
		Page page = browser.post(LOGIN, "returnUrl", "/start.action", "changeMethod", "totp");
		// FIDO, activated but no longer allowed, is not started: the selection offers the allowed methods
		assertTrue(page.body.contains("Log in with:") && !page.body.contains("secsignid-error"), page.body);
	}

	@Test
	void methodSelectionNeedsThePasswordStepAndAnAllowedMethod() throws IOException {
		newUserInGroup("multi2", "multi-group2", "fidoValue", "twoStepValue");
		Browser browser = new Browser(bamboo.getBaseUrl());
		// Without a password step in this session the selection is refused and the login form is
		// shown.
		Page page = browser.post(LOGIN, "returnUrl", "/start.action", "selected-method", "fido", "method-selection-button", "1");
		assertTrue(page.body.contains("secsignid-error") && page.body.contains("name=\"belvolix_os_username\""), page.body);
		assertTrue(browser.passwordStep("multi2", "multi2", "/start.action").body.contains("Choose the method you want to set up"));
		// TOTP is not allowed for this group, so choosing it shows the login form again without a
		// redirect.
		page = browser.post(LOGIN, "returnUrl", "/start.action", "selected-method", "totp", "method-selection-button", "1");
		assertTrue(page.body.contains("name=\"belvolix_os_username\"") && page.location == null, page.body);
		// The start page still redirects to the login servlet, so no session was opened.
		assertTrue(browser.get("/start.action").location.startsWith(bamboo.getBaseUrl() + LOGIN), "not logged in");
	}

	@Test
	void belvoLixIdIsCreatedDuringLoginFromTheAutoFilledIdAndItsQrCode() throws Exception {
		newUserInGroup("idnew1", "id-group", "twoStepValue");
		Browser browser = new Browser(bamboo.getBaseUrl());
		Page page = browser.passwordStep("idnew1", "idnew1", "/start.action");
		// The proposed ID is the user name, and the page shows the QR code and the script that
		// polls for it.
		assertTrue(page.body.contains("set up the BelvoLix ID <b>idnew1</b>") && page.body.contains("id=\"secsignid-qr\""), page.body);
		assertTrue(page.body.contains("secsignidPollQR('checkCreate', 'idnew1'"));

		// the page polls until the phone has scanned the QR code, then goes on to the push login
		assertFalse(browser.post("/plugins/servlet/secsignqr", "checkCreate", "1", "idToRestore", "idnew1").json().getBoolean("created"));
		Browser.bindDevice(bamboo.getIdServerUrl(), "idnew1");
		assertTrue(browser.post("/plugins/servlet/secsignqr", "checkCreate", "1", "idToRestore", "idnew1").json().getBoolean("created"));
		// Submitting the create form moves on to the push login for the new ID.
		page = browser.post(LOGIN, "returnUrl", "/start.action", "id-dialog-qr-create", "1", "belvolix_id", "idnew1",
				"standard-qrcode-dialog-button-create", "1");
		assertTrue(page.body.contains("Confirm the login on the device of your BelvoLix ID <b>idnew1</b>"), page.body);
		assertEquals(bamboo.getBaseUrl() + "/start.action", acceptOnPhone(browser, "idnew1").location);

		// canceling the QR code drops the ID proposed to the next user again
		newUserInGroup("idnew2", "id-group2", "twoStepValue");
		browser = new Browser(bamboo.getBaseUrl());
		assertTrue(browser.passwordStep("idnew2", "idnew2", "/start.action").body.contains("<b>idnew2</b>"));
		// The cancel button on the QR dialog shows a warning instead of the QR code.
		page = browser.post(LOGIN, "returnUrl", "/start.action", "id-dialog-qr", "1", "belvolix_id", "idnew2", "standard-qrcode-cancel-button", "1");
		assertTrue(page.body.contains("secsignid-warning") && !page.body.contains("secsignid-qr\""), page.body);
		// After the cancel the user has the empty string as ID, so the proposed ID is free again.
		assertEquals("", dataAccessor().getBelvoLixIdStringForApplicationUserKey("idnew2", HostDirectory.DIRECTORY_ID));

		// with restore codes the server creates the ID at once and the page polls for the restored device
		PluginSettings settings = bamboo.getService(PluginSettingsFactory.class).createGlobalSettings();
		// With restore codes on, the page polls checkRestore instead of checkCreate; the setting
		// is removed right after the page is rendered, and the login already begun goes on.
		settings.put("com.belvolix.userestore", "true");
		newUserInGroup("idnew3", "id-group3", "twoStepValue");
		browser = new Browser(bamboo.getBaseUrl());
		page = browser.passwordStep("idnew3", "idnew3", "/start.action");
		settings.remove("com.belvolix.userestore");
		// The page also names the user's mail address the codes were sent to.
		assertTrue(page.body.contains("(sent to idnew3@example.com as well)") && page.body.contains("secsignidPollQR('checkRestore', 'idnew3'"));
		assertFalse(browser.post("/plugins/servlet/secsignqr", "checkRestore", "1", "idToRestore", "idnew3").json().getBoolean("restored"));
		Browser.bindDevice(bamboo.getIdServerUrl(), "idnew3");
		assertTrue(browser.post("/plugins/servlet/secsignqr", "checkRestore", "1", "idToRestore", "idnew3").json().getBoolean("restored"));
		page = browser.post(LOGIN, "returnUrl", "/start.action", "id-dialog-qr", "1", "belvolix_id", "idnew3", "standard-qrcode-dialog-button", "1");
		assertEquals(bamboo.getBaseUrl() + "/start.action", acceptOnPhone(browser, "idnew3").location);
	}

	@Test
	void loginRecordsIpAndMethodAndFirstActivationsAreMailedAndAudited() throws Exception {
		// Turns on notifying users, so the first activations below are mailed.
		assertEquals(200, admin.post("/plugins/servlet/secsignsetting", "save_options", "true", "userNotify", "true", "informUserInput", "true").status);
		newUserInGroup("after1", "after-group", "twoStepValue", "fidoValue");
		Browser browser = new Browser(bamboo.getBaseUrl());
		assertTrue(browser.passwordStep("after1", "after1", "/start.action").body.contains("Choose the method you want to set up"));
		// "id" selects the BelvoLix ID push; the next page proposes after1 as the ID.
		assertTrue(browser.post(LOGIN, "returnUrl", "/start.action", "selected-method", "id", "method-selection-button", "1").body.contains("<b>after1</b>"));
		Browser.bindDevice(bamboo.getIdServerUrl(), "after1");
		browser.post(LOGIN, "returnUrl", "/start.action", "id-dialog-qr-create", "1", "belvolix_id", "after1", "standard-qrcode-dialog-button-create", "1");
		assertEquals(302, acceptOnPhone(browser, "after1").status);
		// IP mappings are keyed "user:directory id", here "after1:" + DIRECTORY_ID, and hold the
		// address the browser came from.
		assertEquals("127.0.0.1", dataAccessor().getIPMappings().get("after1:" + HostDirectory.DIRECTORY_ID));
		assertEquals("id", dataAccessor().getLastMethodUsed("after1", HostDirectory.DIRECTORY_ID));
		assertTrue(mailsTo("after1@example.com", "your BelvoLix ID was set to after1") > 0);
		// The audit entry must match in full, link markup included.
		assertTrue(audits("BelvoLix ID changed to after1 for user <a target=\"_blank\" href=" + bamboo.getBaseUrl()
				+ "/admin/user/viewUser.action?username=after1>after1<a> (changed from '' to 'after1')") > 0);

		// the next login offers FIDO; the push confirms it (access token), then the key is registered
		browser = new Browser(bamboo.getBaseUrl());
		Page page = browser.passwordStep("after1", "after1", "/start.action");
		assertTrue(page.body.contains("name=\"changeMethod\" value=\"id\""), page.body);
		page = browser.post(LOGIN, "returnUrl", "/start.action", "changeMethod", "id");
		assertTrue(page.body.contains("that you want to set up a new login method"), page.body);
		page = acceptOnPhone(browser, "after1");
		assertTrue(page.body.contains("Register a security key"), page.body);
		// The entry does not name the user, and other tests may add the same text, so the count
		// before this login is kept and only the increase by one is checked.
		long audited = audits("FIDO login was activated."); // the audit entry does not name the user
		assertEquals(302, registerKeyAndLogIn(browser, "cred-a").status);
		assertEquals("fido", dataAccessor().getLastMethodUsed("after1", HostDirectory.DIRECTORY_ID));
		// The first FIDO activation sends exactly one mail to this user.
		assertEquals(1, mailsTo("after1@example.com", "FIDO login was activated"));
		assertEquals(audited + 1, audits("FIDO login was activated."));

		// a later login with the key is no first activation
		browser = new Browser(bamboo.getBaseUrl());
		browser.passwordStep("after1", "after1", "/start.action");
		assertEquals(302, authenticateWithKey(browser, "cred-a").status);
		// A later key login adds neither a mail nor an audit entry.
		assertEquals(1, mailsTo("after1@example.com", "FIDO login was activated"));
		assertEquals(audited + 1, audits("FIDO login was activated."));
	}

	@Test
	void fidoAnswersThatDoNotMatchAreRefused() throws IOException {
		newUserInGroup("fido2", "fido-group2", "fidoValue");
		// without the password step the JSON calls answer nothing and the finish shows the login
		Browser stranger = new Browser(bamboo.getBaseUrl());
		// Without a password step the JSON call answers an empty body.
		assertEquals("", stranger.post(LOGIN, "fidoStartRegister", "1", "credentialNickname", "x").body);
		assertTrue(stranger.post(LOGIN, "fidoFinishAuthenticate", "1", "credentialId", "x").body.contains("name=\"belvolix_os_username\""));

		Browser browser = new Browser(bamboo.getBaseUrl());
		browser.passwordStep("fido2", "fido2", "/start.action");
		browser.post(LOGIN, "fidoStartRegister", "1", "credentialNickname", "Key");
		// The client data signs a challenge the servlet never issued, so registration is refused
		// with that reason.
		JSONObject finish = browser.post(LOGIN, "fidoFinishRegister", "1", "credentialId", "cred-2", "clientDataJson",
				clientData("webauthn.create", "not-the-challenge"), "attestationObject", "o2NmbXRkbm9uZQ").json();
		assertFalse(finish.getBoolean("success"));
		assertTrue(finish.getString("errorMessage").contains("does not match the challenge"));
		// After the refusal a proper registration still succeeds in the same session.
		assertEquals(302, registerKeyAndLogIn(browser, "cred-2").status);

		// another key, or an answer to another challenge, does not log in
		browser = new Browser(bamboo.getBaseUrl());
		browser.passwordStep("fido2", "fido2", "/start.action");
		// A credential that was never registered gets the page back with an error (status 200)
		// instead of a redirect.
		Page page = authenticateWithKey(browser, "cred-other");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("secsignid-error"), page.body);
		// Starting again issues a new challenge; an answer to some other challenge is refused,
		// while the answer to this one, posted after that refusal, still logs in.
		JSONObject start = browser.post(LOGIN, "fidoStartAuthenticate", "1").json();
		page = finishAuthentication(browser, "cred-2", new JSONObject().put("challenge", "old-challenge"));
		assertTrue(page.body.contains("secsignid-error") && page.location == null);
		assertEquals(bamboo.getBaseUrl() + "/start.action", finishAuthentication(browser, "cred-2", new JSONObject(start.getString("requestOptions"))).location);
	}

	@Test
	void addingAnExistingIdInTheDialogChecksItFirst() throws Exception {
		// Turns on auto-filled IDs and lets users enter an ID they already have.
		assertEquals(200, admin.post("/plugins/servlet/secsignsetting", "save_options", "true", "autoID", "true", "allowUserExistingInput", "true").status);
		newUserInGroup("dlga", "dlg-group", "twoStepValue");
		newUserInGroup("dlgb", "dlg-group2", "twoStepValue");
		// This login proposes the ID dlga to dlga and keeps it, so dlgb cannot take it.
		new Browser(bamboo.getBaseUrl()).passwordStep("dlga", "dlga", "/start.action"); // the ID dlga is now proposed to and kept for dlga
		Browser browser = new Browser(bamboo.getBaseUrl());
		browser.passwordStep("dlgb", "dlgb", "/start.action");
		// Canceling the QR dialog opens the dialog for entering an existing ID.
		Page page = browser.post(LOGIN, "returnUrl", "/start.action", "id-dialog-qr-create", "1", "belvolix_id", "dlgb", "standard-qrcode-cancel-button", "1");
		assertTrue(page.body.contains("name=\"id-dialog\""), page.body);

		// "DLGA" is found as the ID already kept for dlga, although written in capitals.
		assertTrue(addInDialog(browser, "DLGA").contains("This BelvoLix ID is already assigned to another user."));
		assertTrue(addInDialog(browser, "bad id!").contains("The BelvoLix ID contains illegal characters."));
		assertTrue(addInDialog(browser, "nobody").contains("The BelvoLix ID nobody does not exist or has no device."));
		Browser.bindDevice(bamboo.getIdServerUrl(), "dlg-phone");
		// Once a phone is bound to the ID the dialog goes on to the push login, and accepting it
		// stores the ID for dlgb.
		assertTrue(addInDialog(browser, "dlg-phone").contains("Confirm the login on the device of your BelvoLix ID <b>dlg-phone</b>"));
		assertEquals(302, acceptOnPhone(browser, "dlg-phone").status);
		assertEquals("dlg-phone", dataAccessor().getBelvoLixIdStringForApplicationUserKey("dlgb", HostDirectory.DIRECTORY_ID));
	}

	private static String addInDialog(Browser browser, String belvoLixId) throws IOException {
		// Posts an ID in the dialog for entering an existing ID and returns the page it leads to.
		return browser.post(LOGIN, "returnUrl", "/start.action", "id-dialog", "1", "belvolix_id", belvoLixId).body;
	}

	private static long mailsTo(String address, String bodyPart) {
		// Counts mails with exactly this recipient whose body contains the text.
		return bamboo.getService(HostMailServer.class).getMails().stream().filter(m -> m.getTo().equals(address) && m.getBody().contains(bodyPart)).count();
	}

	private static long audits(String message) {
		// Counts audit entries equal to the message in full.
		return bamboo.getService(HostBamboo.AuditLog.class).getEntries().stream().filter(message::equals).count();
	}

	/** Accepts the waiting push on the phone, then does what the access-pass page does: poll, then post the state. */
	private static Page acceptOnPhone(Browser browser, String belvoLixId) throws IOException {
		Browser.answerOnPhone(bamboo.getIdServerUrl(), belvoLixId, true);
		JSONObject state = browser.post(LOGIN, "secsignid-checkauthsession", "1").json();
		// The poll must report state 3 before the state is posted; any other answer fails with the
		// whole state shown.
		assertEquals(3, state.getInt("authSessionState"), state.toString());
		return browser.post(LOGIN, "returnUrl", "/start.action", "os_destination", "/start.action", "secsignid-handlesessionstate", "1");
	}

	private static BelvoLixIDDataAccessor dataAccessor() {
		return bamboo.getService(BelvoLixIDDataAccessor.class);
	}

	private static Page registerKeyAndLogIn(Browser browser, String credentialId) throws IOException {
		// The start answer holds the creation options as a JSON string; its challenge must be the
		// one put into the client data of the finish.
		JSONObject start = browser.post(LOGIN, "fidoStartRegister", "1", "credentialNickname", "My key").json();
		assertTrue(start.getBoolean("success"), start.toString());
		JSONObject creation = new JSONObject(start.getString("creationOptions"));
		JSONObject finish = browser.post(LOGIN, "fidoFinishRegister", "1", "credentialId", credentialId, "clientDataJson",
				clientData("webauthn.create", creation.getString("challenge")), "attestationObject", "o2NmbXRkbm9uZQ").json();
		// A successful registration returns request options for the login that follows, finished
		// with the same credential.
		assertTrue(finish.getBoolean("success"), finish.toString());
		return finishAuthentication(browser, credentialId, new JSONObject(finish.getString("requestOptions")));
	}

	private static Page authenticateWithKey(Browser browser, String credentialId) throws IOException {
		JSONObject start = browser.post(LOGIN, "fidoStartAuthenticate", "1").json();
		assertTrue(start.getBoolean("success"), start.toString());
		// The login is answered with the challenge from the request options the servlet just
		// issued.
		return finishAuthentication(browser, credentialId, new JSONObject(start.getString("requestOptions")));
	}

	/** What the page's form sends once the authenticator answered the request options. */
	private static Page finishAuthentication(Browser browser, String credentialId, JSONObject requestOptions) throws IOException {
		// The authenticator data and signature are fixed values; the checks in these tests turn on
		// the credential id and on the challenge carried in the client data.
		return browser.post(LOGIN, "returnUrl", "/start.action", "os_destination", "/start.action", "fidoFinishAuthenticate", "1",
				"credentialId", credentialId, "clientDataJson", clientData("webauthn.get", requestOptions.getString("challenge")),
				"authenticatorData", "SZYN5YgOjGh0NBcPZHZgW4_krrmihjLHmVzzuoMdl2MFAAAAAQ", "signature", "MEUCIQ", "userHandle", "");
	}

	/** The client data a browser's authenticator signs, base64url as the page sends it. */
	private static String clientData(String type, String challenge) {
		// The origin is the installation's base URL, and the JSON is encoded base64url without
		// padding.
		String json = new JSONObject().put("type", type).put("challenge", challenge).put("origin", bamboo.getBaseUrl()).toString();
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	/** A new user alone in a new group whose 2FA policy allows the methods named (e.g. fidoValue). */
	private static void newUserInGroup(String name, String group, String... methods) throws IOException {
		// The user's name is also its password and display name, and its mail is the name at
		// example.com.
		bamboo.getService(HostDirectory.class).addUser(name, name, name, name + "@example.com", Collections.singletonList(group));
		allowInGroup(group, methods);
	}

	/** Saves the 2FA policy of the group: it allows the methods named. */
	private static void allowInGroup(String group, String... methods) throws IOException {
		// Six fixed entries plus a name/value pair per method; two methods give ten entries,
		// ending fidoValue=true, totpValue=true.
		String[] fields = new String[6 + methods.length * 2];
		String[] base = { "secsignid-save-auth-group", "true", "groupname", group, "dirid", String.valueOf(HostDirectory.DIRECTORY_ID) };
		System.arraycopy(base, 0, fields, 0, 6);
		for (int i = 0; i < methods.length; i++) {
			fields[6 + 2 * i] = methods[i];
			fields[7 + 2 * i] = "true";
		}
		// The admin session saves the policy; a failed save fails with the answer body as the
		// message.
		Page answer = admin.post("/plugins/servlet/secsigngroupactivation", fields);
		assertTrue(answer.json().getBoolean("success"), answer.body);
	}
}
