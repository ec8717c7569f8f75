/*
 * Checks the common login rules against one running host server started before all tests, driving
 * its login page and other URLs with a scripted browser while changing settings through the static
 * accessor. The safe-zone and basic-auth tests take the client address either from the connection
 * or, with the forwarded-header option on, from the last X-Forwarded-For entry. Settings stay set
 * across tests in the shared server, so each test sets the options it relies on itself. The
 * trusted-device test works through the data accessor and the stored token row directly.
 */
package com.belvolix.atlassian.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.ao.BelvoLixIDAOWrapper;
import com.belvolix.atlassian.common.ao.BelvoLixIDCTrustDeviceTokens;
import com.belvolix.atlassian.common.data.BelvoLixIDTrustDeviceToken;
import com.belvolix.atlassian.common.data.BelvoLixIDWhiteListItem;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BambooStandIn;
import standin.Browser;
import standin.HostDirectory;

/**
 * Rules of the common classes the login jobs rest on: the safe-zone range match with and without
 * the forwarded header, the basic-auth whitelist, and the expiry of trusted-device tokens.
 */
class BelvoLixIDCommonRulesTest {

	private static final String LOGIN = "/plugins/servlet/secsignid";
	private static BambooStandIn bamboo;

	@BeforeAll
	static void start() throws Exception {
		bamboo = BambooStandIn.start(0, 0, true);
	}

	@AfterAll
	static void stop() throws Exception {
		bamboo.stop();
	}

	/** Whether the login page offers the safe-zone (password only) login to this browser. */
	private static boolean safeZonePage(Browser browser) throws Exception {
		Browser.Page page = browser.get(LOGIN);
		assertEquals(200, page.status);
		// The page counts as offering the safe login when its body holds the isSafeLogin field;
		// any status other than 200 fails the test here instead of reading as false.
		return page.body.contains("name=\"isSafeLogin\"");
	}

	@Test
	void safeZoneMatchesTheClientOrWithTheOptionTheNearestForwardedAddress() throws Exception {
		Browser browser = new Browser(bamboo.getBaseUrl());
		BelvoLixIDCommonStaticAccessor.saveSafeZone(true);
		BelvoLixIDCommonStaticAccessor.saveUseForwardedHeader(false);
		BelvoLixIDCommonStaticAccessor.saveIPRange(Arrays.asList("10.0.0.0/8", "127.0.0.0/24"));
		assertEquals(true, safeZonePage(browser));
		BelvoLixIDCommonStaticAccessor.saveIPRange(Arrays.asList("10.0.0.0/8", "127.0.1.0/24", "127.0.0.1", "::1/128"));
		// The IPv6 loopback range does not match the IPv4 client either.
		assertEquals(false, safeZonePage(browser), "outside the ranges; an entry without prefix is ignored");
		// without the option the header is not believed
		browser.header("X-Forwarded-For", "10.1.2.3");
		assertEquals(false, safeZonePage(browser));

		// with the option the address the nearest proxy appended counts, and the client's own without a header
		BelvoLixIDCommonStaticAccessor.saveUseForwardedHeader(true);
		browser.header("X-Forwarded-For", "192.0.2.7, 10.1.2.3");
		assertEquals(true, safeZonePage(browser));
		browser.header("X-Forwarded-For", "10.1.2.3, 192.0.2.7");
		assertEquals(false, safeZonePage(browser));
		browser.header("X-Forwarded-For", null);
		assertEquals(false, safeZonePage(browser));
		// A /32 prefix covers exactly the one address 127.0.0.1.
		BelvoLixIDCommonStaticAccessor.saveIPRange(Collections.singletonList("127.0.0.1/32"));
		assertEquals(true, safeZonePage(browser));

		BelvoLixIDCommonStaticAccessor.saveSafeZone(false);
		assertEquals(false, safeZonePage(browser), "ranges do not count while the safe zone is off");
	}

	@Test
	void disabledBasicAuthPassesOnlyWhitelistedAddressAndUrlAlsoWhenForwarded() throws Exception {
		Browser browser = new Browser(bamboo.getBaseUrl()).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes("UTF-8")));
		assertNotEquals(401, browser.get(LOGIN).status, "basic auth is not disabled yet");
		BelvoLixIDCommonStaticAccessor.saveDisableBasicAuth(true);
		BelvoLixIDCommonStaticAccessor.saveWhiteList(Arrays.asList(item("127.0.0.1", LOGIN), item("10.1.2.3", "/start.action")));
		assertEquals(200, browser.get(LOGIN).status);
		// Loopback is whitelisted for the login page only, so this URL is refused.
		assertEquals(401, browser.get("/start.action").status);
		// a forwarded address counts only with the forwarded-header option, and only the one the nearest proxy appended
		BelvoLixIDCommonStaticAccessor.saveUseForwardedHeader(false);
		browser.header("X-Forwarded-For", "192.0.2.7, 10.1.2.3");
		assertEquals(401, browser.get("/start.action").status);
		BelvoLixIDCommonStaticAccessor.saveUseForwardedHeader(true);
		assertNotEquals(401, browser.get("/start.action").status);
		assertEquals(401, browser.get("/userlogin.action").status);
		browser.header("X-Forwarded-For", "10.1.2.3, 192.0.2.7");
		assertEquals(401, browser.get("/start.action").status);
		BelvoLixIDCommonStaticAccessor.saveUseForwardedHeader(false);
		assertEquals(200, new Browser(bamboo.getBaseUrl()).get(LOGIN).status, "requests without basic auth are not filtered");
		BelvoLixIDCommonStaticAccessor.saveDisableBasicAuth(false);
	}

	private static BelvoLixIDWhiteListItem item(String ipAddress, String url) {
		BelvoLixIDWhiteListItem item = new BelvoLixIDWhiteListItem();
		item.setIpAddress(ipAddress);
		item.setUrl(url);
		return item;
	}

	@Test
	void trustedDeviceTokenExpiresAfterTheConfiguredDays() throws Exception {
		BelvoLixIDDataAccessor dataAccessor = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor();
		String aliceKey = dataAccessor.getUserKeyForUsername("alice");
		long dirid = HostDirectory.DIRECTORY_ID;
		BelvoLixIDCommonStaticAccessor.saveTrustDeviceDuration(30);
		// The token is bound to user key, directory and browser name, so a lookup with another
		// browser or user finds nothing.
		BelvoLixIDTrustDeviceToken token = dataAccessor.createTrustDeviceToken(aliceKey, dirid, "Firefox");
		assertNotNull(dataAccessor.getTrustDeviceToken(aliceKey, dirid, token.getToken(), "Firefox"));
		assertNull(dataAccessor.getTrustDeviceToken(aliceKey, dirid, token.getToken(), "Chrome"), "another browser");
		assertNull(dataAccessor.getTrustDeviceToken(dataAccessor.getUserKeyForUsername("bob"), dirid, token.getToken(), "Firefox"));

		// 31 days old: still trusted for 60 days, expired (and deleted) for 30
		BelvoLixIDCTrustDeviceTokens stored = BelvoLixIDAOWrapper.getActiveObjects().get(BelvoLixIDCTrustDeviceTokens.class, token.getToken());
		// 31 days in milliseconds is 2,678,400,000, above the int maximum, so the 31L keeps the
		// product in long arithmetic.
		stored.setCreation(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
		stored.save();
		BelvoLixIDCommonStaticAccessor.saveTrustDeviceDuration(60);
		// 31 days is under the 60 allowed, so the token still holds.
		assertNotNull(dataAccessor.getTrustDeviceToken(aliceKey, dirid, token.getToken(), "Firefox"));
		BelvoLixIDCommonStaticAccessor.saveTrustDeviceDuration(30);
		// Past 30 days the lookup expires the token and deletes its row.
		assertNull(dataAccessor.getTrustDeviceToken(aliceKey, dirid, token.getToken(), "Firefox"));
		BelvoLixIDCommonStaticAccessor.saveTrustDeviceDuration(60);
		// Raising the duration again does not bring the token back, since its row is gone.
		assertNull(dataAccessor.getTrustDeviceToken(aliceKey, dirid, token.getToken(), "Firefox"));
		assertNull(BelvoLixIDAOWrapper.getActiveObjects().get(BelvoLixIDCTrustDeviceTokens.class, token.getToken()));
	}
}
