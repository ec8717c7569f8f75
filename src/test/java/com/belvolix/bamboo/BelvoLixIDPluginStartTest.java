package com.belvolix.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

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
 * Bamboo with the plug-in enabled: its login pages lead to the BelvoLix ID login, and enabling
 * ran the plug-in's start-up work.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BelvoLixIDPluginStartTest {

	private static BambooStandIn bamboo;
	private static PluginSettings settings;

	@BeforeAll
	static void start() throws Exception {
		bamboo = BambooStandIn.start(0, 0, true);
		// These are the global settings where the tests read the plug-in's migration flags and
		// keys as plain strings.
		settings = bamboo.getService(PluginSettingsFactory.class).createGlobalSettings();
	}

	@AfterAll
	static void stop() throws Exception {
		bamboo.stop();
	}

	@Test
	void bambooLoginPagesSendAnonymousVisitorsToTheBelvoLixIdLogin() throws Exception {
		Browser browser = new Browser(bamboo.getBaseUrl());
		// /start.action leads to the login with no returnUrl. An os_destination is passed on as
		// returnUrl and stays URL-encoded, e.g.
		// "%2Fadmin%2Fuser%2FviewUser.action%3Fusername%3Dalice".
		assertEquals(bamboo.getBaseUrl() + "/plugins/servlet/secsignid", browser.redirect("/start.action"));
		assertEquals(bamboo.getBaseUrl() + "/plugins/servlet/secsignid?returnUrl=%2Fadmin%2Fuser%2FviewUser.action%3Fusername%3Dalice",
				browser.redirect("/userlogin.action?os_destination=%2Fadmin%2Fuser%2FviewUser.action%3Fusername%3Dalice"));
		// a protected page goes through Bamboo's login page, which keeps the address
		assertEquals(bamboo.getBaseUrl() + "/userlogin.action?os_destination=%2Fprofile%2FuserProfile.action",
				browser.redirect("/profile/userProfile.action"));
		// This is the second hop: the address kept in os_destination becomes the returnUrl.
		assertEquals(bamboo.getBaseUrl() + "/plugins/servlet/secsignid?returnUrl=%2Fprofile%2FuserProfile.action",
				browser.redirect("/userlogin.action?os_destination=%2Fprofile%2FuserProfile.action"));
	}

	@Test
	@Order(1)
	void enablingThePluginRanTheMigrationsAndCheckedTheMethodGroups() {
		// Each migration marks itself done by storing the string "true" under its own name. The
		// step is the message, so a failure names it.
		for (String step : new String[] { "allToGlobal", "toDirIDMappingsWithPatternFixed", "toAllSettingsAsOne", "convertToCommon",
				"updateUseFallback" }) {
			assertEquals("true", settings.get(step), step);
		}
		// the groups are only checked on enabling (the tutorial creates them): none yet
		assertEquals("false", settings.get("com.belvolix.groups.created"));
		assertNull(bamboo.getService(HostDirectory.class).getGroup("PasswordlessAllowed"));
		// the first start is not done: no registration with the default server yet
		assertNull(settings.get("com.belvolix.pinuser"));
	}

	@Test
	@Order(2)
	void enablingAfterTheFirstStartRegistersWithTheDefaultServerAndThenUpdatesTheBaseUrl() throws Exception {
		// the admin ends the first start without registering, and the method groups come from the directory
		Browser admin = new Browser(bamboo.getBaseUrl());
		// The answer is not checked. The login gives this browser the session cookie that the
		// tutorial post is sent with.
		admin.post("/plugins/servlet/secsignid", "belvolix_os_username", "admin", "belvolix_os_password", "admin", "show-standard-login", "1");
		assertTrue(admin.post("/plugins/servlet/secsigntutorial", "tutDone", "true").json().getBoolean("success"));
		HostDirectory directory = bamboo.getService(HostDirectory.class);
		// These are the five method groups. They go into HostDirectory.DIRECTORY_ID before
		// enabling, so that the check on enabling finds them.
		for (String group : new String[] { "PasswordlessAllowed", "2SASecSignIDAllowed", "2SAMailOTPAllowed", "2SATOTPAllowed", "2SAFIDOAllowed" }) {
			directory.addGroup(HostDirectory.DIRECTORY_ID, new GroupTemplate(group));
		}

		// This is the first enabling after the first start. It registers with the server but does
		// not yet cache the base URL.
		enableAgain();
		assertEquals("true", settings.get("com.belvolix.groups.created"));
		// String.valueOf turns a missing account into "null", so the assertion fails instead of
		// throwing a NullPointerException.
		assertTrue(String.valueOf(settings.get("com.belvolix.pinuser")).startsWith("plugin"), "PIN account from the ID server");
		assertNull(settings.get("com.belvolix.cachedbaseurl"));

		// with the account, the next enabling keeps the base URL instead of registering again
		Object account = settings.get("com.belvolix.pinuser");
		enableAgain();
		assertEquals(account, settings.get("com.belvolix.pinuser"));
		assertEquals(bamboo.getBaseUrl(), settings.get("com.belvolix.cachedbaseurl"));
	}

	@Test
	@Order(3)
	void enablingMovesTheSettingsOfAnOldVersionToTheirKeys() {
		// The old key "com.belvolix.bamboo.autofillmaill" must end up under
		// "com.belvolix.autofillmail". Removing the "allToGlobal" done flag makes that migration
		// run again on this enabling.
		settings.put("com.belvolix.bamboo.autofillmaill", "true");
		settings.remove("allToGlobal");
		enableAgain();
		assertEquals("true", settings.get("com.belvolix.autofillmail"));
		assertNull(settings.get("com.belvolix.autofillusername"));
	}

	/** Bamboo enables the plug-in again, as after a restart. */
	private static void enableAgain() {
		// The plug-in key must match the plug-in's own. Publishing the event reruns all the
		// start-up work above.
		bamboo.getService(EventPublisher.class).publish(
				new PluginEnabledEvent(bamboo.getService(PluginAccessor.class).getPlugin("com.belvolix.secsignid-bamboo")));
	}
}
