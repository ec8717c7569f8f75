package com.belvolix.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BambooStandIn;
import standin.HostDirectory;

/**
 * Bamboo with the plug-in enabled: its login pages lead to the BelvoLix ID login, and enabling
 * ran the plug-in's start-up work.
 */
class BelvoLixIDPluginStartTest {

	private static BambooStandIn bamboo;
	private final CookieManager cookies = new CookieManager();

	@BeforeAll
	static void start() throws Exception {
		bamboo = BambooStandIn.start(0, 0, true);
	}

	@AfterAll
	static void stop() throws Exception {
		bamboo.stop();
	}

	@Test
	void bambooLoginPagesSendAnonymousVisitorsToTheBelvoLixIdLogin() throws IOException {
		assertEquals(bamboo.getBaseUrl() + "/plugins/servlet/secsignid", redirect("/start.action"));
		assertEquals(bamboo.getBaseUrl() + "/plugins/servlet/secsignid?returnUrl=%2Fadmin%2Fuser%2FviewUser.action%3Fusername%3Dalice",
				redirect("/userlogin.action?os_destination=%2Fadmin%2Fuser%2FviewUser.action%3Fusername%3Dalice"));
		// a protected page goes through Bamboo's login page, which keeps the address
		assertEquals(bamboo.getBaseUrl() + "/userlogin.action?os_destination=%2Fprofile%2FuserProfile.action",
				redirect("/profile/userProfile.action"));
		assertEquals(bamboo.getBaseUrl() + "/plugins/servlet/secsignid?returnUrl=%2Fprofile%2FuserProfile.action",
				redirect("/userlogin.action?os_destination=%2Fprofile%2FuserProfile.action"));
	}

	@Test
	void enablingThePluginRanTheMigrationsAndCheckedTheMethodGroups() {
		PluginSettings settings = bamboo.getService(PluginSettingsFactory.class).createGlobalSettings();
		for (String step : new String[] { "allToGlobal", "toDirIDMappingsWithPatternFixed", "toAllSettingsAsOne", "convertToCommon",
				"updateUseFallback" }) {
			assertEquals("true", settings.get(step), step);
		}
		// the groups are only checked on enabling (the tutorial creates them): none yet
		assertEquals("false", settings.get("com.belvolix.groups.created"));
		assertNull(bamboo.getService(HostDirectory.class).getGroup("PasswordlessAllowed"));
	}

	/** GETs the path, keeping cookies, without following a redirect; returns where it redirects to. */
	private String redirect(String path) throws IOException {
		URI uri = URI.create(bamboo.getBaseUrl() + path);
		HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
		connection.setInstanceFollowRedirects(false);
		for (Map.Entry<String, List<String>> header : cookies.get(uri, connection.getRequestProperties()).entrySet()) {
			for (String value : header.getValue()) {
				connection.addRequestProperty(header.getKey(), value);
			}
		}
		assertEquals(302, connection.getResponseCode(), path);
		cookies.put(uri, connection.getHeaderFields());
		return connection.getHeaderField("Location");
	}
}
