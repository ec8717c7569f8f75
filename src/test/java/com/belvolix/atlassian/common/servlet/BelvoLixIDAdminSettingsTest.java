package com.belvolix.atlassian.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.persister.AuditLogService;
import com.atlassian.mail.Email;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BambooStandIn;
import standin.Browser;
import standin.Browser.Page;
import standin.HostBamboo;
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
		Page start = browser.post("/userlogin.action", "os_username", user, "os_password", user, "login", "Log in");
		assertEquals(bamboo.getBaseUrl() + "/start.action", start.location);
		return browser;
	}

	/** Finishes the first start as the tutorial does: creates the method groups and marks it done. */
	private static void finishTutorial() throws IOException {
		Page g = admin.post(TUTORIAL, "groupQuestion", "true", "createGroups", "true");
		assertTrue(g.json().getBoolean("success"), g.body);
		assertTrue(admin.post(TUTORIAL, "tutDone", "true").json().getBoolean("success"));
	}

	private static Page save(String selector, String... fields) throws IOException {
		String[] form = new String[fields.length + 4];
		form[0] = "save_options";
		form[1] = "true";
		form[2] = selector;
		form[3] = "true";
		System.arraycopy(fields, 0, form, 4, fields.length);
		Page page = admin.post(SETTINGS, form);
		assertEquals(200, page.status, selector);
		return page;
	}

	private static List<String> audit() {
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
			int audited = audit().size();
			int mailed = mails().size();
			String[] fields = new String[action.length - 3];
			System.arraycopy(action, 3, fields, 0, fields.length);
			Page page = save(action[0], fields);
			assertTrue(page.body.contains("id=\"bx-success\""), action[0] + ": " + page.body);
			assertTrue(page.body.contains(action[2]), action[0]);
			assertTrue(admin.get(SETTINGS + "?edit_options=true").body.contains(action[2]), action[0] + " shown again");
			List<String> entries = audit().subList(audited, audit().size());
			assertTrue(entries.stream().anyMatch(e -> e.startsWith("Setting " + action[1] + " changed")), action[0] + ": " + entries);
			List<Email> sent = mails().subList(mailed, mails().size());
			assertTrue(sent.stream().anyMatch(m -> "admin@example.com".equals(m.getTo()) && m.getBody().contains(action[1])),
					action[0] + " mailed");
		}
		// removing the whitelist entry and the IP range again
		assertFalse(save("removeFromWhitelist", "index", "0", "basicAuthInput", "true").body.contains("<td>/rest/api/latest</td>"));
		assertFalse(save("deleteIP", "indexToDeleteInput", "0").body.contains("<li>127.0.0.0/8"));
		assertTrue(audit().get(audit().size() - 1).contains("removed 127.0.0.0/8"));
		save("server", "idServerUrlInput", bamboo.getIdServerUrl());
	}

	@Test
	void explore() throws IOException {
	}
}
