/*
 * Checks the data accessor's rules on a running BambooStandIn: which store a saved ID goes to and
 * is read from under each pair of synchronisation flags, how a taken ID is found in either store,
 * and how an idle session is ended. The server starts once for the class and every test shares its
 * tables, directory and settings. Tests therefore clear the IDs they saved and turn their settings
 * back off before they return, so the next test starts from the tables-only mode.
 */
package com.belvolix.atlassian.common.accessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.belvolix.atlassian.common.ao.BelvoLixIDAOWrapper;
import com.belvolix.atlassian.common.ao.BelvoLixIDSession;
import com.belvolix.atlassian.common.ao.BelvoLixIDUsersActiveObject;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BambooStandIn;
import standin.Browser;
import standin.HostDirectory;

/**
 * Rules of the common accessors the jobs rest on: the choice between the plug-in's tables and the
 * directory attributes, duplicate IDs, and the session inactivity timeout.
 */
class BelvoLixIDAccessorsRulesTest {

	/**
	 * Directory ID passed to every save and lookup, so all IDs here belong to this one directory.
	 */
	private static final long DIRID = HostDirectory.DIRECTORY_ID;
	private static BambooStandIn bamboo;
	private static BelvoLixIDDataAccessor dataAccessor;

	@BeforeAll
	static void start() throws Exception {
		bamboo = BambooStandIn.start(0, 0, true);
		// Taken from the static accessor after the server has started; the tests call it directly
		// rather than over HTTP.
		dataAccessor = BelvoLixIDCommonStaticAccessor.getBelvoLixIDDataAccessor();
	}

	@AfterAll
	static void stop() throws Exception {
		bamboo.stop();
	}

	/**
	 * Saves and lookups take a user key rather than a name, so every call goes through this
	 * mapping first.
	 */
	private static String key(String username) {
		return dataAccessor.getUserKeyForUsername(username);
	}

	/**
	 * Reads the "secsignid" attribute straight from HostDirectory, past the accessor, so a test
	 * can see whether a save reached the directory; null means the attribute is not set.
	 */
	private static String directoryIds(String username) {
		return bamboo.getService(HostDirectory.class).getUser(username).getValue("secsignid");
	}

	/**
	 * The first flag makes the directory the store that is read; the second also lets saves write
	 * to it, as the first test shows case by case.
	 */
	private static void mode(boolean synchronizable, boolean write) {
		BelvoLixIDCommonStaticAccessor.saveSynchronizable(synchronizable);
		BelvoLixIDCommonStaticAccessor.saveSynchronizableWrite(write);
	}

	@Test
	void idsAreKeptInTheTablesOrTheDirectoryAsTheSynchronisationSettingSays() throws Exception {
		// Tables only: the save lands in the ActiveObjects row, and the directory attribute stays
		// null.
		mode(false, false);
		dataAccessor.saveBelvoLixIDForUserKey(key("alice"), DIRID, "alice.local");
		assertEquals("alice.local", BelvoLixIDUsersActiveObject.getBelvoLixIdStringForApplicationUserKey(key("alice"), DIRID));
		assertNull(directoryIds("alice"));

		// Directory with writing: bob's ID goes only to the attribute, the table has no row, and
		// the accessor reads only the directory, so alice's table ID is not seen.
		mode(true, true);
		dataAccessor.saveBelvoLixIDForUserKey(key("bob"), DIRID, "bob.dir");
		assertEquals("bob.dir", directoryIds("bob"));
		assertNull(BelvoLixIDUsersActiveObject.getBelvoLixIdStringForApplicationUserKey(key("bob"), DIRID));
		assertEquals("bob.dir", dataAccessor.getBelvoLixIdStringForApplicationUserKey(key("bob"), DIRID));
		assertNull(dataAccessor.getBelvoLixIdStringForApplicationUserKey(key("alice"), DIRID), "writing to the directory, it alone counts");

		// reading the directory without writing to it: the local ID stands in while the directory has none
		mode(true, false);
		assertEquals("alice.local", dataAccessor.getBelvoLixIdStringForApplicationUserKey(key("alice"), DIRID));
		// Where the directory has an ID, it wins over the table.
		assertEquals("bob.dir", dataAccessor.getBelvoLixIdStringForApplicationUserKey(key("bob"), DIRID));

		// Back to tables only: bob's ID, which exists only in the directory, is no longer found.
		mode(false, false);
		assertNull(dataAccessor.getBelvoLixIdStringForApplicationUserKey(key("bob"), DIRID));
		// Saving an empty string removes the ID, here alice's table row and below bob's attribute,
		// so the next test finds neither.
		dataAccessor.saveBelvoLixIDForUserKey(key("alice"), DIRID, "");
		mode(true, true);
		dataAccessor.saveBelvoLixIDForUserKey(key("bob"), DIRID, "");
		assertNull(directoryIds("bob"));
		mode(false, false);
	}

	@Test
	void anIdOfAnotherUserIsReportedAsTakenInBothStores() throws Exception {
		// The same checks run once with the tables and once with the directory as the store.
		for (boolean synchronizable : new boolean[] { false, true }) {
			mode(synchronizable, synchronizable);
			dataAccessor.saveBelvoLixIDForUserKey(key("carol"), DIRID, "carol.one");
			// The check ignores case, since "Carol.One" matches "carol.one"; it answers {true,
			// directory ID as text, owner's user key}.
			Object[] taken = dataAccessor.checkDuplicates("Carol.One");
			assertArrayEquals(new Object[] { true, String.valueOf(DIRID), key("carol") }, taken, "sync " + synchronizable);
			// The mapping key has the form "userKey:directoryId"; with key k and directory d it is
			// "k:d".
			assertEquals(key("carol") + ":" + DIRID, dataAccessor.getMappingKeyForBelvoLixID("carol.one"));
			// Given another user's key the ID counts as taken, but given the owner's key it does
			// not.
			assertEquals(true, dataAccessor.checkDuplicatesWithUserKey("carol.one", DIRID, key("bob"))[0]);
			assertEquals(false, dataAccessor.checkDuplicatesWithUserKey("carol.one", DIRID, key("carol"))[0], "her own ID");
			// "carol" is only a prefix of "carol.one" and is not reported.
			assertEquals(false, dataAccessor.checkDuplicates("carol")[0], "only whole IDs count");
			// Cleared so that the second pass, and the test's last check, start with the ID free.
			dataAccessor.saveBelvoLixIDForUserKey(key("carol"), DIRID, "");
			assertEquals(false, dataAccessor.checkDuplicates("carol.one")[0]);
		}
		mode(false, false);
	}

	@Test
	void switchingToTheDirectoryTakesAlongTheIdsOfUsersWithCapitalsInTheirName() throws Exception {
		mode(false, false);
		bamboo.getService(HostDirectory.class).addUser("Frank", "frank", "Frank", "frank@example.com", Collections.singletonList("bamboo-users"));
		// Saved while only the tables are used, so at first the ID exists only in Frank's table
		// row.
		dataAccessor.saveBelvoLixIDForUserKey(key("Frank"), DIRID, "frank.local");
		// Copies the table IDs into the directory attributes; the assertion after the switch finds
		// the ID under the capitalised name.
		dataAccessor.updateAllMappings(true, true);
		mode(true, true);
		assertEquals("frank.local", directoryIds("Frank"));
		dataAccessor.saveBelvoLixIDForUserKey(key("Frank"), DIRID, "");
		mode(false, false);
	}

	@Test
	void aSessionIdleLongerThanTheTimeoutIsEndedAndAnActiveOneIsNot() throws Exception {
		// Logs alice in through the plugin's login servlet; 302 is the answer for a correct
		// username and password.
		Browser browser = new Browser(bamboo.getBaseUrl());
		Browser.Page login = browser.post("/plugins/servlet/secsignid", "show-standard-login", "1", "belvolix_os_username", "alice",
				"belvolix_os_password", "alice");
		assertEquals(302, login.status, login.body);
		// The timeout is turned on after login, at 30 minutes, so the next request is measured
		// against it.
		BelvoLixIDCommonStaticAccessor.saveSessionTimeoutEnabled(true);
		BelvoLixIDCommonStaticAccessor.saveSessionTimeoutDuration(30);
		assertEquals(200, browser.get("/start.action").status);
		ActiveObjects ao = BelvoLixIDAOWrapper.getActiveObjects();
		BelvoLixIDSession[] sessions = ao.find(BelvoLixIDSession.class);
		// One request after login leaves exactly one session row, which the test then ages by
		// hand.
		assertEquals(1, sessions.length);

		// 29 minutes is below the 30-minute limit, so both pages are still served.
		idleFor(sessions[0], 29);
		assertEquals(200, browser.get("/start.action").status, "29 minutes idle");
		assertEquals(200, browser.get("/profile/userProfile.action").status);
		// 31 minutes exceeds the limit: the request is sent to the login servlet, the session row
		// is deleted, and later pages redirect as well.
		idleFor(sessions[0], 31);
		Browser.Page expired = browser.get("/start.action");
		assertEquals(302, expired.status);
		assertEquals(bamboo.getBaseUrl() + "/plugins/servlet/secsignid", expired.location);
		assertEquals(302, browser.get("/profile/userProfile.action").status, "logged out");
		assertEquals(0, ao.find(BelvoLixIDSession.class).length);
		// Turned off so other tests' sessions are not ended.
		BelvoLixIDCommonStaticAccessor.saveSessionTimeoutEnabled(false);
	}

	/**
	 * Backdates the session's last access by the given minutes; 60L makes the product a long, so
	 * 31 minutes gives 1,860,000 ms without int overflow. save() stores the change so the next
	 * request reads it.
	 */
	private static void idleFor(BelvoLixIDSession session, int minutes) {
		session.setLastAccessTime(System.currentTimeMillis() - minutes * 60L * 1000L);
		session.save();
	}
}
