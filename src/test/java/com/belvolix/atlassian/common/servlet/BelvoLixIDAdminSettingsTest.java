/*
 * Drives the admin's settings servlet, the tutorial servlet and the group activation servlet over
 * HTTP as a logged-in admin. Each result is checked in the page HTML or JSON answer, in
 * HostDirectory, in the audit log and in the sent mails. One BambooStandIn serves the whole class,
 * and the admin finishes the tutorial first, since the settings page shows the tutorial until it
 * is done. All tests share that server, so settings, groups and IDs one test leaves behind are
 * seen by the others.
 */
package com.belvolix.atlassian.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.persister.AuditLogService;
import com.atlassian.mail.Email;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.json.JSONObject;

import standin.BambooStandIn;
import standin.Browser;
import standin.Browser.Page;
import standin.HostBamboo;
import standin.HostDirectory;
import standin.HostMailServer;

/**
 * The admin's settings page and its group and per-user actions, driven over HTTP as an admin runs them.
 */
class BelvoLixIDAdminSettingsTest {

	private static final String SETTINGS = "/plugins/servlet/secsignsetting";
	private static final String TUTORIAL = "/plugins/servlet/secsigntutorial";

	private static BambooStandIn bamboo;
	private static Browser admin;

	@BeforeAll
	static void start() throws Exception {
		bamboo = BambooStandIn.start(0, 0, true);
		// The admin must be logged in before the tutorial posts, which run under that session.
		admin = login("admin");
		finishTutorial();
	}

	@AfterAll
	static void stop() throws Exception {
		bamboo.stop();
	}

	/** Logs in with Bamboo's own password form. */
	private static Browser login(String user) throws IOException {
		Browser browser = new Browser(bamboo.getBaseUrl());
		// These users' passwords equal their usernames.
		Page start = browser.post("/userlogin.action", "os_username", user, "os_password", user, "login", "Log in");
		// A successful login redirects to start.action; a failed one would not.
		assertEquals(bamboo.getBaseUrl() + "/start.action", start.location);
		return browser;
	}

	/** Finishes the first start as the tutorial does: creates the method groups and marks it done. */
	private static void finishTutorial() throws IOException {
		// Answering the group question with createGroups makes the method groups; both tutorial
		// posts answer JSON with a success flag.
		Page g = admin.post(TUTORIAL, "groupQuestion", "true", "createGroups", "true");
		assertTrue(g.json().getBoolean("success"), g.body);
		assertTrue(admin.post(TUTORIAL, "tutDone", "true").json().getBoolean("success"));
	}

	/**
	 * Builds the form save_options=true, selector=true, then the given fields; save("addIP",
	 * "ipToAddInput", "x") posts save_options=true&addIP=true&ipToAddInput=x.
	 */
	private static Page save(String selector, String... fields) throws IOException {
		String[] form = new String[fields.length + 4];
		form[0] = "save_options";
		form[1] = "true";
		form[2] = selector;
		form[3] = "true";
		System.arraycopy(fields, 0, form, 4, fields.length);
		Page page = admin.post(SETTINGS, form);
		// Only the status is checked here, because a refused value is also answered 200, with its
		// error shown in the page.
		assertEquals(200, page.status, selector);
		return page;
	}

	private static List<String> audit() {
		// The audit service is cast to HostBamboo.AuditLog to read the entries written so far.
		return ((HostBamboo.AuditLog) bamboo.getService(AuditLogService.class)).getEntries();
	}

	private static List<Email> mails() {
		return bamboo.getService(HostMailServer.class).getMails();
	}

	@Test
	void everySaveActionIsSavedShownAgainAuditedAndMailed() throws IOException {
		// the admins are informed of every change from now on
		assertTrue(save("adminNotify", "informAdminInput", "true", "informGroupsInput", "bamboo-admin").body.contains("id=\"bx-success\""));
		// the ID server stand-in under another name counts as an own server, which takes an own PIN account
		String ownServer = bamboo.getIdServerUrl().replace("127.0.0.1", "localhost");
		// Each row is one save action; the loop below checks it on the page, on a reload, in the
		// audit log and in the admin mails.
		String[][] actions = {
				// selector, setting named in the audit entry, text shown again, then the form fields
				{ "2faMethods", "FIDOEnabled", "name=\"fidoAuthInput\" value=\"true\" >", "twoStepAuthInput", "true", "totpAuthInput", "true",
						"mailotpAuthInput", "true", "passwordlessAuthInput", "true" },
				{ "autoID", "fillPatternPattern", "value=\"%username%.bx\"", "fillPatternInput", "true", "fillPatternPatternInput", "%username%.bx",
						"allowUserCreateInput", "true" },
				{ "session", "sessionTimeout", "name=\"sessionTimeoutDurationInput\" value=\"45\"", "sessionTimeoutInput", "true",
						"sessionTimeoutDurationInput", "45" },
				{ "trustdevice", "trustDeviceDuration", "name=\"trustDeviceDurationInput\" value=\"7\"", "trustDeviceInput", "true",
						"trustDeviceDurationInput", "7" },
				{ "userChange", "userChange", "name=\"userChangeInput\" value=\"true\" checked", "userChangeInput", "true" },
				{ "safeZone", "safeZoneEnabled", "name=\"useForwardedHeaderInput\" value=\"true\" checked", "safeZoneInput", "true",
						"useForwardedHeaderInput", "true" },
				{ "addIP", "safeZoneRange", "<li>127.0.0.0/8", "ipToAddInput", "127.0.0.0/8" },
				{ "crowdLayout", "loginTilte", "value=\"Welcome\"", "crowdLayoutInput", "true", "crowdTitleInput", "Welcome",
						"crowdSubtitleInput", "", "crowdLogoDataInput", "" },
				{ "customLinks", "macUrl", "value=\"https://apps.example/mac\"", "iosLinkInput", "", "androidLinkInput", "", "windowsLinkInput", "",
						"macLinkInput", "https://apps.example/mac" },
				{ "customLayout", "loginColor", "value=\"#123456\"", "customLayoutInput", "true", "customColorInput", "#123456" },
				{ "furtherCustom", "customLoginLinkText", "value=\"Help\"", "customLoginLinkInput", "https://help.example",
						"customLoginLinkTextInput", "Help" },
				{ "synchronizable", "synchronizable", "name=\"synchronizableInput\" value=\"true\" checked", "synchronizableInput", "true" },
				{ "resetoncrowd", "crowdBaseUrl", "value=\"http://localhost/crowd\"", "resetOnCrowdInput", "true", "crowdBaseUrlInput",
						"http://localhost/crowd" },
				{ "server", "useFallback", "name=\"useFallbackInput\" value=\"true\" >", "idServerUrlInput", ownServer },
				{ "pinaccount", "ownPinAccount", "name=\"pinAccountInput\" value=\"bamboo-pin\"", "ownPinAccountInput", "true", "pinAccountInput",
						"bamboo-pin", "pinAccountPasswordInput", "secret" },
				{ "extern", "disableBasicAuth", "name=\"basicAuthInput\" value=\"true\" checked", "basicAuthInput", "true" },
				{ "addToWhitelist", "Whitelist", "<td>/rest/api/latest</td>", "ipToAdd", "127.0.0.1", "urlToAdd", "rest/api/latest",
						"descriptionToAdd", "CI", "basicAuthInput", "true" },
				{ "userNotify", "informUser", "name=\"informUserInput\" value=\"true\" checked", "informUserInput", "true" } };
		for (String[] action : actions) {
			// Counts taken before the save, so only entries and mails written by this action are
			// looked at.
			int audited = audit().size();
			int mailed = mails().size();
			// The form fields are the row without its first three entries.
			String[] fields = new String[action.length - 3];
			System.arraycopy(action, 3, fields, 0, fields.length);
			Page page = save(action[0], fields);
			assertTrue(page.body.contains("id=\"bx-success\""), action[0] + ": " + page.body);
			assertTrue(page.body.contains(action[2]), action[0]);
			// Reloading the edit view shows that the value was stored, not just echoed back in the
			// answer.
			assertTrue(admin.get(SETTINGS + "?edit_options=true").body.contains(action[2]), action[0] + " shown again");
			List<String> entries = audit().subList(audited, audit().size());
			// Each change writes an audit entry that starts "Setting <name> changed".
			assertTrue(entries.stream().anyMatch(e -> e.startsWith("Setting " + action[1] + " changed")), action[0] + ": " + entries);
			List<Email> sent = mails().subList(mailed, mails().size());
			assertTrue(sent.stream().anyMatch(m -> "admin@example.com".equals(m.getTo()) && m.getBody().contains(action[1])),
					action[0] + " mailed");
		}
		// removing the whitelist entry and the IP range again
		assertFalse(save("removeFromWhitelist", "index", "0", "basicAuthInput", "true").body.contains("<td>/rest/api/latest</td>"));
		// Index 0 deletes the range added in the loop, and the newest audit entry names it.
		assertFalse(save("deleteIP", "indexToDeleteInput", "0").body.contains("<li>127.0.0.0/8"));
		assertTrue(audit().get(audit().size() - 1).contains("removed 127.0.0.0/8"));
		// an empty server URL goes back to the default server
		assertTrue(save("server", "idServerUrlInput", "").body.contains("id=\"bx-success\""));
		assertTrue(admin.get(SETTINGS + "?edit_options=true").body.contains("name=\"idServerUrlInput\" value=\"\""));
		// the change of another admin is mailed in his name
		bamboo.getService(HostDirectory.class).addUser("dana", "dana", "Dana Admin", "dana@example.com", Arrays.asList("bamboo-admin", "bamboo-users"));
		int mailed = mails().size();
		// Dana posts with her own session, not through save(), so the change is made in her name.
		assertEquals(200, login("dana").post(SETTINGS, "save_options", "true", "userNotify", "true", "informUserInput", "false").status);
		// informUser was set to true in the loop, which gives the "from true to false" text.
		assertTrue(mails().subList(mailed, mails().size()).stream().anyMatch(m -> m.getBody().contains("changed from true to false by Dana Admin")));
	}

	@Test
	void resetAllSettingsLeadsToTheTutorialAndTheDataCheckDropsTheIdsOfDeletedUsers() throws IOException {
		// A setting is turned on first, so that the later check can see the reset turned it off
		// again.
		save("userChange", "userChangeInput", "true");
		// With no fields after the selector, the answer is the tutorial page instead of the
		// settings page.
		Page tutorial = save("resetAllSettings");
		assertTrue(tutorial.body.contains("tutDone"));
		// no method group and no group policy is left, and the tutorial creates all five again
		HostDirectory directory = bamboo.getService(HostDirectory.class);
		String[] methodGroups = { "PasswordlessAllowed", "2SASecSignIDAllowed", "2SAMailOTPAllowed", "2SATOTPAllowed", "2SAFIDOAllowed" };
		assertTrue(Arrays.stream(methodGroups).allMatch(g -> directory.getGroup(g) == null));
		// No group policy mappings are left after the reset.
		assertEquals(0, admin.post(TUTORIAL, "get-groups-with-options", "true").json().getJSONObject("mappings").length());
		// the first start begins again: the settings page shows the tutorial until it is done
		assertTrue(admin.get(SETTINGS).body.contains("tutDone"));
		finishTutorial();
		assertTrue(Arrays.stream(methodGroups).allMatch(g -> directory.getGroup(g) != null));
		// Finishing the tutorial again brings back all five method groups and a policy mapping for
		// each.
		assertEquals(5, admin.post(TUTORIAL, "get-groups-with-options", "true").json().getJSONObject("mappings").length());
		// The checkbox is shown without "checked", so the userChange setting saved before the
		// reset is no longer on.
		assertTrue(admin.get(SETTINGS).body.contains("name=\"userChangeInput\" value=\"true\" >"));
		// the ID of a user deleted from the directory is free again once the data is checked
		directory.addUser("erin", "erin", "Erin", "erin@example.com", Arrays.asList("bamboo-users"));
		// Saved for erin, the ID is held by her until the data check.
		assertTrue(saveUser("erin", "erin.gone.bx").getBoolean("success"));
		directory.removeUser("erin");
		// While erin's entry remains, the ID counts as taken and carol is refused.
		assertFalse(saveUser("carol", "erin.gone.bx").getBoolean("success"));
		// The data check drops entries of users no longer in the directory, freeing the ID for
		// carol.
		assertTrue(save("checkAllData").body.contains("id=\"bx-success\""));
		assertTrue(saveUser("carol", "erin.gone.bx").getBoolean("success"));
		// activating Crowd access is for Crowd only: on Bamboo it answers no success
		assertFalse(admin.post(SETTINGS, "secsignid-activate-crowd", "true").body.contains("success"));
	}

	@Test
	void recordedIpAddressesArePaged() throws IOException {
		BelvoLixIDDataAccessor data = bamboo.getService(BelvoLixIDDataAccessor.class);
		// Twelve entries, user10 to user21, all in directory 1, enough to spill onto a second
		// page.
		for (int i = 10; i < 22; i++) {
			data.saveIPForUserKey("user" + i, 1, "IP: 127.0.0." + i);
		}
		Page first = admin.get(SETTINGS + "?show_ip=true");
		// Each row shows the key as "userKey:directoryId" next to its recorded text.
		assertTrue(first.body.contains("<td>user10:1</td><td>IP: 127.0.0.10</td>"));
		assertFalse(first.body.contains("user20:1"));
		// The first page links to the second, where the later entries such as user21 appear.
		assertTrue(first.body.contains("show_ip=true&page=2"));
		Page second = admin.get(SETTINGS + "?show_ip=true&page=2");
		assertTrue(second.body.contains("<td>user21:1</td><td>IP: 127.0.0.21</td>"));
		assertFalse(second.body.contains("user10:1"));
	}

	@Test
	void groupPolicyIsSetPerGroupOrForAllAndMembersAreAddedToMethodGroups() throws Exception {
		HostDirectory directory = bamboo.getService(HostDirectory.class);
		// Twelve new groups, team10 to team21, make the directory's group list span more than one
		// page.
		for (int i = 10; i < 22; i++) {
			directory.addGroup(1, new GroupTemplate("team" + i));
		}
		// bob joins team10 so the last step can check that members move into a method group.
		directory.addUserToGroup(1, "bob", "team10");
		// paging through the directory's groups, and going to the page of one group
		Page first = admin.get(SETTINGS + "?dirID=1");
		assertTrue(first.body.contains("groupPage=2"));
		Page second = admin.get(SETTINGS + "?dirID=1&groupPage=2");
		// Options carry "groupName;directoryId"; team21 is on the second page and not on the
		// first.
		assertTrue(second.body.contains("value='team21;1'") && !first.body.contains("value='team21;1'"), second.body);
		// Asking for one group by name shows the page that holds it.
		assertTrue(admin.get(SETTINGS + "?dirID=1&groupName=team21").body.contains("value='team21;1'"));
		JSONObject found = admin.post(SETTINGS, "search-for-groups", "true", "searchTerm", "team2").json();
		assertTrue(found.getBoolean("success"));
		// The search term matches team20 and team21 only.
		assertEquals("[\"team20;1\",\"team21;1\"]", found.getJSONArray("groupNames").toString());
		// one group: only TOTP, audited
		int audited = audit().size();
		// Only TOTP is allowed for team10; the answer is JSON with a success flag.
		JSONObject saved = admin.post("/plugins/servlet/secsigngroupactivation", "secsignid-save-auth-group", "true", "groupname", "team10",
				"dirid", "1", "pwdAllowedValue", "false", "passwordlessValue", "false", "twoStepValue", "false", "mailotpValue", "false",
				"totpValue", "true", "fidoValue", "false").json();
		assertTrue(saved.getBoolean("success"), saved.toString());
		// The audit entry names the group inside markup, hence the search for ">team10<".
		assertTrue(audit().subList(audited, audit().size()).stream().anyMatch(e -> e.contains(">team10<")), audit().toString());
		// Choosing "team10;1" loads that group's policy form, whose checkboxes reflect the saved
		// policy.
		Page chosen = admin.post(SETTINGS, "groupToChange", "team10;1");
		assertTrue(chosen.body.contains("Group team10 (directory 1)"));
		assertTrue(chosen.body.contains("name=\"totpValue\" checked=\"checked\""));
		assertFalse(chosen.body.contains("name=\"pwdAllowedValue\" checked=\"checked\""));
		// The host's own group page carries the plugin's panel with the same policy.
		Page panel = admin.get("/admin/group/editGroup.action?groupName=team10");
		assertTrue(panel.body.contains("id=\"bx-viewgroup\""));
		assertTrue(panel.body.contains("name=\"totpValue\" checked=\"checked\""));
		assertFalse(panel.body.contains("name=\"mailotpValue\" checked=\"checked\""));
		// all groups: mail code only
		assertTrue(admin.post("/plugins/servlet/secsigngroupactivation", "secsignid-save-all-group", "true", "pwdAllowedValue", "false",
				"passwordlessValue", "false", "twoStepValue", "false", "mailotpValue", "true", "totpValue", "false", "fidoValue", "false")
				.json().getBoolean("success"));
		// team21 never had a policy of its own, so it shows the one just saved for all groups.
		Page other = admin.post(SETTINGS, "groupToChange", "team21;1");
		assertTrue(other.body.contains("name=\"mailotpValue\" checked=\"checked\""));
		assertFalse(other.body.contains("name=\"totpValue\" checked=\"checked\""));
		// the members of team10 join the TOTP method group
		assertTrue(admin.post(SETTINGS, "groupToAdd", "team10", "group", "2SATOTPAllowed").json().getBoolean("success"));
		assertTrue(directory.isMemberOf("bob", "2SATOTPAllowed"));
	}

	@Test
	void adminAssignsClearsAndResetsAUsersBelvoLixIdAndMethods() throws Exception {
		// The host's user page carries the plugin's panel for the admin.
		Page panel = admin.get("/admin/user/viewUser.action?username=alice");
		assertTrue(panel.body.contains("id=\"bx-viewuser\""), panel.body);
		// a new ID is reserved on the ID server, an existing one saved
		JSONObject reserved = saveUser("alice", "alice.admin.bx");
		assertTrue(reserved.getBoolean("success"), reserved.toString());
		assertFalse(reserved.getBoolean("saved"));
		assertTrue(admin.get("/admin/user/viewUser.action?username=alice").body.contains("<span id=\"bx-ids\">alice.admin.bx</span>"));
		// once a device is bound to it the ID exists on the server and is saved as it is
		Browser.bindDevice(bamboo.getIdServerUrl(), "alice.admin.bx");
		// Clearing alice's ID frees it; otherwise bob's save below would be refused as a
		// duplicate.
		JSONObject cleared = saveUser("alice", "");
		assertTrue(cleared.getBoolean("success") && cleared.getBoolean("saved"));
		JSONObject existing = saveUser("bob", "alice.admin.bx");
		assertTrue(existing.getBoolean("success") && existing.getBoolean("saved"), existing.toString());
		assertTrue(admin.get("/admin/user/viewUser.action?username=bob").body.contains("<span id=\"bx-ids\">alice.admin.bx</span>"));
		// reset TOTP and FIDO
		BelvoLixIDDataAccessor data = bamboo.getService(BelvoLixIDDataAccessor.class);
		// TOTP and FIDO are marked active directly through the accessor, so the resets have
		// something to undo.
		BelvoLixID2FAActivatedSettings active = data.get2FAActivatedSettingsFromUserKey("carol", 1);
		active.setTotpActive(true);
		active.setFidoActive(true);
		data.save2FAActivatedSettingsForUserKey("carol", 1, active);
		assertTrue(admin.post(SETTINGS, "resetTOTPForUser", "true", "userkey", "carol", "dirid", "1").json().getBoolean("success"));
		assertFalse(data.get2FAActivatedSettingsFromUserKey("carol", 1).isTotpActive());
		assertTrue(admin.post(SETTINGS, "resetFIDOForUser", "true", "userkey", "carol", "dirid", "1").json().getBoolean("success"));
		assertFalse(data.get2FAActivatedSettingsFromUserKey("carol", 1).isFidoActive());
		// method groups
		assertTrue(admin.post(SETTINGS, "add-user-to-mailotp", "true", "add-user-to-fido", "true", "userkey", "carol", "dirid", "1").json()
				.getBoolean("success"));
		// The two flags add carol to the mail code and FIDO groups only; the TOTP group is not
		// touched.
		HostDirectory directory = bamboo.getService(HostDirectory.class);
		assertTrue(directory.isMemberOf("carol", "2SAMailOTPAllowed") && directory.isMemberOf("carol", "2SAFIDOAllowed"));
		assertFalse(directory.isMemberOf("carol", "2SATOTPAllowed"));
	}

	/**
	 * Posts a per-user save for directory 1; the JSON answer has success, saved and, on refusal,
	 * errorMsg.
	 */
	private static JSONObject saveUser(String user, String belvoLixId) throws IOException {
		return admin.post(SETTINGS, "secsignid-save-user", "true", "userToChange", user, "belvoLixID", belvoLixId, "dirID", "1").json();
	}

	@Test
	void badValuesShowTheirErrorAndOnlyAdminsGetIn() throws IOException {
		// Both an octet above 255 and an address without a prefix length are refused, and neither
		// is added.
		for (String range : new String[] { "300.1.1.1/8", "127.0.0.1" }) {
			Page page = save("addIP", "ipToAddInput", range);
			assertTrue(page.body.contains("<p class=\"bx-error\">Invalid IP range.</p>"), range);
			assertFalse(page.body.contains("<li>" + range));
		}
		// A server that cannot be reached is refused, and the next line shows its URL was not
		// stored.
		Page unreachable = save("server", "idServerUrlInput", "http://localhost:1");
		assertTrue(unreachable.body.contains("<p class=\"bx-error\">The BelvoLix ID server could not be reached"), unreachable.body);
		assertFalse(admin.get(SETTINGS).body.contains("http://localhost:1"));
		// An empty hours value for git access is refused with the general failure text.
		assertTrue(save("git", "gitAccessNew2FARequiredAfterHoursInput", "").body.contains("<p class=\"bx-error\">The operation failed.</p>"));
		// per user: illegal characters and a duplicate are refused
		assertTrue(saveUser("carol", "bad id!").getString("errorMsg").startsWith("This BelvoLix ID contains illegal characters"));
		// alice takes the ID first, so carol's save of the same ID is refused as a duplicate.
		saveUser("alice", "alice.dup.bx");
		JSONObject duplicate = saveUser("carol", "alice.dup.bx");
		assertFalse(duplicate.getBoolean("success"));
		assertTrue(duplicate.getString("errorMsg").startsWith("This BelvoLix ID is already assigned"), duplicate.toString());
		// others are sent away
		Browser alice = login("alice");
		// Four requests: alice's page view, alice's save, a view with no login, and alice's save
		// for all groups.
		for (Page page : new Page[] { alice.get(SETTINGS), alice.post(SETTINGS, "save_options", "true", "userChange", "true", "userChangeInput",
				"false"), new Browser(bamboo.getBaseUrl()).get(SETTINGS), alice.post("/plugins/servlet/secsigngroupactivation",
						"secsignid-save-all-group", "true") }) {
			// Each is either redirected to the base URL or answered with JSON success false.
			assertTrue(page.status == 302 ? page.location.equals(bamboo.getBaseUrl()) : page.body.contains("\"success\":false"), page.body);
		}
		// A non-admin sees no "Save ID" on a user page.
		assertFalse(alice.get("/admin/user/viewUser.action?username=alice").body.contains("Save ID"));
	}
}
