/*
 * Drives one running installation over HTTP, as the admin and as the non-admin alice, through the
 * user and group pickers, the setup tutorial servlet, settings sharing by one-time code, the
 * create-user page and the front-page links. The tests must run in their order because each relies
 * on settings and directory state left by earlier ones: test 3 expects the ID server URL saved in
 * test 2, and test 4 expects the tutorial to be finished. The static fields are set once in start
 * and shared by all tests. The tutorial helper posts a step as the admin and parses the JSON
 * answer, which assertSuccess and assertError then check. Test 5 starts a second installation in
 * its own JVM with startPeer, so that settings exported there can be imported here.
 */
package com.belvolix.atlassian.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.BambooStandIn;
import standin.Browser;
import standin.HostDirectory;

/**
 * The admin's tools beside the settings page: user and group pickers, the first-start tutorial,
 * sharing settings between installations, the create-user and front-page additions and the admin
 * links. The tests run in order on one installation, as an admin would go through them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BelvoLixIDAdminToolsTest {

	/**
	 * Servlet that takes every tutorial step; the step is chosen by a form field named after it
	 * with the value "true" (see tutorial).
	 */
	private static final String TUTORIAL = "/plugins/servlet/secsigntutorial";

	private static BambooStandIn bamboo;
	/**
	 * The installation's global plug-in settings, read to check what the servlets stored and
	 * written to put the installation into older states.
	 */
	private static PluginSettings settings;
	private static Browser admin;
	private static Browser alice;

	@BeforeAll
	static void start() throws Exception {
		bamboo = BambooStandIn.start(0, 0, true);
		settings = bamboo.getService(PluginSettingsFactory.class).createGlobalSettings();
		// Both sessions are opened once and kept for all tests; alice is the user whose requests
		// must be refused or redirected.
		admin = login(bamboo.getBaseUrl(), "admin");
		alice = login(bamboo.getBaseUrl(), "alice");
	}

	@AfterAll
	static void stop() throws Exception {
		bamboo.stop();
	}

	@Test
	@Order(1)
	void pickersFindUsersAndGroupsByPartOfTheirName() throws IOException {
		// Only carol matches the fragment "ar" among the users; each hit carries the user name as
		// id and the display name as text.
		JSONArray users = new JSONArray(admin.get("/plugins/servlet/secsignuserpicker?username=ar").body);
		assertEquals(1, users.length());
		assertEquals("carol", users.getJSONObject(0).getString("id"));
		assertEquals("Carol Carter", users.getJSONObject(0).getString("text"));

		JSONArray groups = new JSONArray(admin.get("/plugins/servlet/secsigngrouppicker?groupname=users").body);
		assertEquals(1, groups.length());
		assertEquals("bamboo-users", groups.getJSONObject(0).getString("id"));
		// Group hits also carry the directory id, so a group is named by name and directory
		// together.
		assertEquals(HostDirectory.DIRECTORY_ID, groups.getJSONObject(0).getLong("dirid"));
	}

	@Test
	@Order(2)
	void tutorialSetsUpThePluginStepByStep() throws IOException {
		// Until the tutorial is finished the settings page shows the tutorial, not the options;
		// the check at the end of this test sees the switch.
		assertTrue(admin.get("/plugins/servlet/secsignsetting").body.contains("BelvoLix ID setup"), "the first start shows the tutorial");

		// the default server: the installation registers and gets its PIN account
		assertSuccess(tutorial("serverQuestion", "serviceName", "Bamboo", "companyName", "ACME", "ownServer", "false"));
		assertEquals("ACME", settings.get("com.belvolix.companyname"));
		// The PIN account name is generated, so only its prefix is checked.
		assertTrue(String.valueOf(settings.get("com.belvolix.pinuser")).startsWith("plugin"));
		// an own server URL is tested and then kept
		assertSuccess(tutorial("server", "serverURL", bamboo.getIdServerUrl(), "useFallback", "false", "ownPinAccount", "false"));
		assertEquals(bamboo.getIdServerUrl(), settings.get("com.belvolix.idserverurl"));
		assertSuccess(tutorial("methods", "belvolix", "true", "totp", "true"));
		assertSuccess(tutorial("extern", "disableBasicAuth", "true", "disableAccessToken", "false"));
		assertSuccess(tutorial("autoid", "fillPattern", "true", "pattern", "%username%.acme"));
		assertEquals("%username%.acme", settings.get("com.belvolix.autofillpatternpattern"));
		// These steps only store the admin's choices; success is all that is checked here.
		assertSuccess(tutorial("sameusernext", "fillPattern", "true", "pattern", "%username%.acme"));
		assertSuccess(tutorial("alreadyExisting", "allowUserCreate", "true", "allowUserExisting", "true"));
		assertSuccess(tutorial("sameuseractivate", "allowCreate", "true", "allowExisting", "true"));
		assertSuccess(tutorial("activateSynch", "synchronizable", "false"));
		assertSuccess(tutorial("activateSynchWrite", "synchronizableWrite", "false"));

		// the method groups
		assertSuccess(tutorial("groupQuestion", "createGroups", "true"));
		// createGroups adds the method groups to the host directory, and the mapping key is the
		// lower-cased group name followed by ";1".
		assertNotNull(bamboo.getService(HostDirectory.class).getGroup("2SASecSignIDAllowed"));
		assertEquals("Two-step", tutorial("get-groups-with-options").getJSONObject("mappings").getString("2sasecsignidallowed;1"));

		// the admin's own ID: created by its QR code, scanned on the phone, then saved
		JSONObject qr = admin.post("/plugins/servlet/secsignqr", "wishID", "admin.acme", "tutorial", "true").json();
		assertEquals("admin.acme", qr.getString("id"));
		assertFalse(admin.post("/plugins/servlet/secsignqr", "checkCreate", "true", "idToRestore", "admin.acme").json().getBoolean("created"));
		Browser.bindDevice(bamboo.getIdServerUrl(), "admin.acme");
		assertTrue(admin.post("/plugins/servlet/secsignqr", "checkCreate", "true", "idToRestore", "admin.acme").json().getBoolean("created"));
		assertSuccess(tutorial("admin-save-created-id", "wishID", "admin.acme"));
		assertSuccess(tutorial("admin-save-already-id", "wishID", "admin.acme"));
		// The admin is outside the 2FA groups until add-admin-to-twostep puts it there, which the
		// next three checks then see.
		assertFalse(tutorial("check-admin-2fa").getBoolean("isIn2FaGroups"));
		assertSuccess(tutorial("add-admin-to-twostep"));
		assertTrue(tutorial("check-admin-secsignid").getBoolean("isInBelvoLixGroups"));
		assertTrue(tutorial("check-admin-2fa").getBoolean("isIn2FaGroups"));
		assertTrue(tutorial("get-data-for-admin").getBoolean("istwostep"));
		// The saved ID shows on the admin's user page in the host, not only in the plug-in's
		// settings.
		assertTrue(admin.get("/admin/user/viewUser.action?username=admin").body.contains("admin.acme"));

		assertSuccess(tutorial("tutDone"));
		// tutDone stores the flag as the string "false".
		assertEquals("false", settings.get("com.belvolix.firststart"));
		assertTrue(admin.get("/plugins/servlet/secsignsetting").body.contains("name=\"save_options\""), "then the options");
	}

	@Test
	@Order(3)
	void tutorialRefusesOthersAndBadInput() throws IOException {
		// A non-admin is refused whatever step is posted.
		assertEquals("User not authorized", alice.post(TUTORIAL, "tutDone", "true").json().getString("errormsg"));

		assertError("Please enter a valid company name.", tutorial("serverQuestion", "serviceName", "Bamboo", "companyName", "", "ownServer", "false"));
		assertError("The server address must begin with http:// or https://: idserver", tutorial("server", "serverURL", "idserver"));
		// freePort answers a port nothing listens on, so the connection test must fail with this
		// URL in the message.
		String unreachable = "http://localhost:" + freePort();
		assertError("The BelvoLix ID server could not be reached. " + unreachable, tutorial("server", "serverURL", unreachable));
		// The failed tests above leave the URL saved in the previous test in place.
		assertEquals(bamboo.getIdServerUrl(), settings.get("com.belvolix.idserverurl"), "the tested URL only is kept");
		assertError("At least one login method must be enabled.", tutorial("methods", "belvolix", "false"));
		assertError("The pattern must contain %username%, %displayname%, %mail% or %index%.",
				tutorial("autoid", "fillPattern", "true", "pattern", "acme"));
		// The rejected pattern "acme" leaves the one saved earlier in place.
		assertEquals("%username%.acme", settings.get("com.belvolix.autofillpatternpattern"));

		assertError("This BelvoLix ID contains illegal characters: admin acme", tutorial("admin-save-already-id", "wishID", "admin acme"));
		JSONObject unknown = tutorial("admin-save-already-id", "wishID", "nobody.acme");
		assertFalse(unknown.getBoolean("success"));
		// Only the end of the message is fixed, so only that is compared.
		assertTrue(unknown.getString("errormsg").endsWith("does not exist or has no device. nobody.acme"));
	}

	@Test
	@Order(4)
	void afterAnUpgradeTheChangeGroupsPageLeadsToTheTutorialUntilItIsDone() throws IOException {
		// an installation from before the method groups: first start done, group change not
		settings.remove("fixFor4_5_0_groups_started");
		// With both flags gone the settings page behaves as after an upgrade: it names the changed
		// group settings and links to the tutorial.
		settings.remove("fixFor4_5_0_groups_done");
		String page = admin.get("/plugins/servlet/secsignsetting").body;
		assertTrue(page.contains("group settings changed"));
		assertTrue(page.contains("/plugins/servlet/secsignsetting?show_tutorial=true"));
		assertTrue(admin.get("/plugins/servlet/secsignsetting?show_tutorial=true").body.contains("BelvoLix ID setup"));

		// Finishing the tutorial again ends the redirect, so the options show.
		assertSuccess(tutorial("tutDone"));
		assertTrue(admin.get("/plugins/servlet/secsignsetting").body.contains("name=\"save_options\""));
		// others are sent away
		assertEquals(bamboo.getBaseUrl(), alice.get("/plugins/servlet/secsignsetting").location);
	}

	@Test
	@Order(5)
	void settingsSharedWithAOneTimeCodeAreImportedByAnotherInstallation() throws Exception {
		// Working folder of the second installation, deleted with all it holds in the finally
		// block.
		Path folder = Files.createTempDirectory("peer-bamboo");
		Process peer = null;
		try {
			String peerUrl = "http://localhost:" + freePort();
			peer = startPeer(folder, peerUrl);
			Browser peerAdmin = login(peerUrl, "admin");
			// The peer's steps are posted by peerAdmin, since tutorial() always posts as this
			// installation's admin.
			assertSuccess(peerAdmin.post(TUTORIAL, "serverQuestion", "true", "serviceName", "Peer Bamboo", "companyName", "Peer Inc",
					"ownServer", "false").json());
			assertSuccess(peerAdmin.post(TUTORIAL, "methods", "true", "mailotp", "true", "totp", "true").json());
			assertSuccess(peerAdmin.post(TUTORIAL, "autoid", "true", "fillMail", "true").json());
			// The one-time code is read from the peer's share page.
			String otp = otp(peerAdmin.get("/plugins/servlet/secsignsharesetting").body);

			// getsharedsettings fetches the peer's settings with the code; the answer lists the
			// imported values and method flags, and the values are also written into this
			// installation's settings.
			JSONObject imported = tutorial("getsharedsettings", "addon-base-url", peerUrl, "otp", otp);
			assertSuccess(imported);
			assertEquals("Peer Inc", imported.getJSONObject("importedData").getString("com.belvolix.companyname"));
			assertTrue(imported.getBoolean("mailotpEnabled"));
			// The peer's methods step enabled only mail OTP and TOTP, so the BelvoLix method
			// arrives disabled.
			assertFalse(imported.getBoolean("belvolixEnabled"));
			assertEquals("Peer Inc", settings.get("com.belvolix.companyname"));
			assertEquals("Peer Bamboo", settings.get("com.belvolix.servicename"));
			assertEquals("true", settings.get("com.belvolix.autofillmail"));
		} finally {
			if (peer != null) {
				// The process is killed and waited for before its folder is deleted.
				peer.destroyForcibly().waitFor();
			}
			try (Stream<Path> files = Files.walk(folder)) {
				// Reverse order deletes files before the folders that hold them, since File.delete
				// does not remove a non-empty folder.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	@Test
	@Order(6)
	void aShareCodeIsOnlyForAdminsAndWorksOnce() throws IOException {
		String own = bamboo.getBaseUrl();
		String otp = otp(admin.get("/plugins/servlet/secsignsharesetting").body);
		// After the try with "WRONG123", even the code just issued is answered as wrong.
		assertError("The share code is wrong.", tutorial("getsharedsettings", "addon-base-url", own, "otp", "WRONG123"));
		assertError("The share code is wrong.", tutorial("getsharedsettings", "addon-base-url", own, "otp", otp));
		// A freshly issued code with an address that is not an installation gives the address
		// error instead.
		assertError("The address of the other installation is invalid or cannot be reached.",
				tutorial("getsharedsettings", "addon-base-url", own + "/standin", "otp", otp(admin.get("/plugins/servlet/secsignsharesetting").body)));
		// A non-admin asking for a share code is sent to the login servlet.
		assertTrue(alice.get("/plugins/servlet/secsignsharesetting").location.startsWith(own + "/plugins/servlet/secsignid?"));
	}

	@Test
	@Order(7)
	void createUserPageHasTheBelvoLixIdFieldsAndAdminsSeeTheFrontPageBanner() throws IOException {
		assertTrue(admin.get("/admin/user/addUser.action").body.contains("<fieldset id=\"bx-createuser\">"));
		// Creating a user through the page redirects to the new user's page.
		assertEquals(bamboo.getBaseUrl() + "/admin/user/viewUser.action?username=dave", admin.post("/admin/user/addUser.action",
				"username", "dave", "password", "dave", "fullName", "Dave Doe", "email", "dave@example.com").location);

		// the first start is done with the default server, but no PIN account is there
		settings.remove("com.belvolix.pinuser");
		// With no PIN account stored the admin sees the front-page banner, while alice's page
		// below shows none.
		assertTrue(admin.get("/start.action").body.contains("id=\"bx-frontpage-banner\""));
		String page = alice.get("/start.action").body;
		assertTrue(page.contains("Logged in as alice."));
		assertFalse(page.contains("bx-frontpage-banner"));
	}

	@Test
	@Order(8)
	void adminLinksAreShownOnlyToAdmins() throws IOException {
		String page = admin.get("/start.action").body;
		assertTrue(page.contains("<a href=\"/plugins/servlet/secsignsetting?edit_options=true\">BelvoLix ID settings</a>"));
		assertTrue(page.contains("<a href=\"/plugins/servlet/secsignsetting?show_ip=true\">BelvoLix ID IP addresses</a>"));
		page = alice.get("/start.action").body;
		assertFalse(page.contains("secsignsetting"));
		// A browser with no session gets no settings links either.
		assertFalse(new Browser(bamboo.getBaseUrl()).get("/standin/mails").body.contains("secsignsetting"));
	}

	/**
	 * Builds the form as step, "true", then the given name/value pairs; tutorial("methods",
	 * "belvolix", "true") posts methods=true and belvolix=true. Odd-length fields would leave a
	 * name without a value.
	 */
	private static JSONObject tutorial(String step, String... fields) throws IOException {
		String[] form = new String[fields.length + 2];
		form[0] = step;
		form[1] = "true";
		System.arraycopy(fields, 0, form, 2, fields.length);
		return admin.post(TUTORIAL, form).json();
	}

	private static void assertSuccess(JSONObject answer) {
		// The whole answer is the failure message, so the servlet's error shows in the report.
		assertTrue(answer.getBoolean("success"), answer.toString());
	}

	private static void assertError(String message, JSONObject answer) {
		assertFalse(answer.getBoolean("success"));
		assertEquals(message, answer.getString("errormsg"));
	}

	/** Logs the user in with the password, through the plug-in's login page (no method needed yet). */
	private static Browser login(String baseUrl, String user) throws IOException {
		Browser browser = new Browser(baseUrl);
		// Each user's password equals its name; show-standard-login selects the password form of
		// the login servlet.
		browser.post("/plugins/servlet/secsignid", "belvolix_os_username", user, "belvolix_os_password", user, "show-standard-login", "1");
		return browser;
	}

	private static String otp(String sharePage) {
		// The code is the run of word characters inside the bx-otp element; if none is found the
		// whole page is the failure message.
		Matcher matcher = Pattern.compile("id=\"bx-otp\">(\\w+)<").matcher(sharePage);
		assertTrue(matcher.find(), sharePage);
		return matcher.group(1);
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed on return so the caller
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts another Bamboo with the plug-in in its own JVM (the plug-in's statics are per JVM),
	 * with its users and data in the folder, and waits until it answers.
	 */
	private static Process startPeer(Path folder, String url) throws Exception {
		Files.createDirectories(folder.resolve("stubs"));
		// The peer runs with the folder as working directory, so it looks for the users file at
		// this relative path inside the folder.
		Files.copy(Paths.get("stubs/users.txt"), folder.resolve("stubs/users.txt"));
		Process peer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Dstandin.port=" + url.substring(url.lastIndexOf(':') + 1),
				"-Dstandin.idserver.port=" + freePort(), "standin.BambooStandIn").directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(folder.resolve("peer.log").toFile()).start();
		// Kills the peer if the test JVM exits without reaching the finally block.
		Runtime.getRuntime().addShutdownHook(new Thread(peer::destroyForcibly));
		// Polls every 100 ms for up to 30 s while the process is alive; the first answered request
		// returns the process, and an IOException means it is not listening yet.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && peer.isAlive(); Thread.sleep(100)) {
			try {
				new Browser(url).get("/standin/mails");
				return peer;
			} catch (IOException notYet) {
				// still starting
			}
		}
		// On timeout or early exit the peer is killed and its log becomes the failure message.
		peer.destroyForcibly();
		throw new AssertionError("The other installation did not start: " + new String(Files.readAllBytes(folder.resolve("peer.log"))));
	}
}
