/*
 * Calls the static REST connector against IdServerStandIn, whose URL is set as the default-server
 * system property before the common accessor is built. It then checks auth session states, mail
 * and TOTP code checks, and the error text the server returns. Each test creates its own ID under
 * a new name, because creating an ID that exists is refused with an exception.
 */
package com.belvolix.atlassian.common.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HostDatabase;
import standin.HostPluginSettings;
import standin.IdServerStandIn;

/**
 * The rules the jobs rest on, against the ID server stand-in reached as the default server:
 * auth session states, mail and TOTP codes, and the server's error text in the exception.
 */
class BelvoLixIDServerRESTConnectorTest {

	private static IdServerStandIn idServer;

	@BeforeAll
	static void startIdServer() throws Exception {
		idServer = IdServerStandIn.start(0);
		// Set before any connector call, so the default server the connector uses is this one.
		System.setProperty(BelvoLixIDServerRESTConnector.DEFAULT_SERVER_URL_PROPERTY, idServer.getBaseUrl());
		// Builds the static accessor on HostPluginSettings over a HostDatabase, giving the
		// connector its settings.
		new BelvoLixIDCommonStaticAccessor(new HostPluginSettings(new HostDatabase(true)), null, null);
	}

	@AfterAll
	static void stopIdServer() throws Exception {
		idServer.stop();
	}

	@Test
	void authSessionAcceptedOnPhoneReadsThreeAndCanceledSix() throws Exception {
		BelvoLixIDServerRESTConnector.createBelvoLixID("anna", "anna@example.com");
		// Binding a device through the phone page answers 302; after it the ID reports one device.
		assertEquals(302, phone("/phone/bind?id=anna"));
		assertEquals(1, BelvoLixIDServerRESTConnector.getDevicesOfBelvoLixID("anna").getDeviceCount());
		// The session ID is turned into text because checkAuth, cancelAuthSession and the phone
		// page's query all take it as text.
		String accepted = String.valueOf(BelvoLixIDServerRESTConnector.getAuthSession("anna", "Bamboo", "http://localhost", true).getAuthSessionId());
		// A new session reads 1, it reads 3 once the phone accepts it, and a cancelled session
		// reads 6.
		assertEquals(1, BelvoLixIDServerRESTConnector.checkAuth(accepted).getAuthSessionStateValue());
		assertEquals(302, phone("/phone/accept?session=" + accepted));
		assertEquals(3, BelvoLixIDServerRESTConnector.checkAuth(accepted).getAuthSessionStateValue());
		String canceled = String.valueOf(BelvoLixIDServerRESTConnector.getAuthSession("anna", "Bamboo", "http://localhost", false).getAuthSessionId());
		BelvoLixIDServerRESTConnector.cancelAuthSession(canceled);
		assertEquals(6, BelvoLixIDServerRESTConnector.checkAuth(canceled).getAuthSessionStateValue());
	}

	@Test
	void wrongMailCodeExistsButIsInvalid() throws Exception {
		BelvoLixIDServerRESTConnector.createBelvoLixID("ben", "ben@example.com");
		// Before any mail auth has started, no code exists for the ID.
		assertFalse(BelvoLixIDServerRESTConnector.verifyMailCode("ben", "123456").getExists());
		BelvoLixIDServerRESTConnector.startMailAuth("ben", "ben@example.com");
		// Reads the server's state.json page; the "\\A" delimiter makes Scanner return the whole
		// stream as one token.
		JSONArray mails = new JSONObject(new Scanner(new URL(idServer.getBaseUrl() + "/phone/state.json").openStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("mails");
		// The last mail in the list is the newest, the one startMailAuth just sent.
		String code = mails.getJSONObject(mails.length() - 1).getString("code");
		// Picks a code that surely differs from the real one: "000000", or "111111" if the real
		// code is "000000".
		BelvoLixIDRESTVerifyMailCodeResponse wrong = BelvoLixIDServerRESTConnector.verifyMailCode("ben", code.equals("000000") ? "111111" : "000000");
		assertTrue(wrong.getExists());
		assertFalse(wrong.getValid());
		assertTrue(BelvoLixIDServerRESTConnector.verifyMailCode("ben", code).getValid());
	}

	@Test
	void totpCodeFromKeyUriIsAcceptedAndStaleOneRefused() throws Exception {
		BelvoLixIDServerRESTConnector.createBelvoLixID("carl", "carl@example.com");
		String keyUri = BelvoLixIDServerRESTConnector.getTOTPQRCode("carl", null).getTotpKeyUri();
		// Takes the text between "secret=" (7 characters) and the next '&'; for
		// "...?secret=ABC&issuer=X" that is "ABC". A URI with no '&' after the secret would make
		// substring throw.
		String secret = keyUri.substring(keyUri.indexOf("secret=") + 7, keyUri.indexOf('&', keyUri.indexOf("secret=")));
		long now = System.currentTimeMillis();
		// A code for two minutes ago (120000 ms) is refused, while the code for now is accepted.
		assertFalse(BelvoLixIDServerRESTConnector.verifyOTPCode("carl", IdServerStandIn.totpCode(secret, now - 120000)));
		assertTrue(BelvoLixIDServerRESTConnector.verifyOTPCode("carl", IdServerStandIn.totpCode(secret, now)));
	}

	@Test
	void refusedCallRaisesServerErrorText() throws Exception {
		BelvoLixIDServerRESTConnector.createBelvoLixID("dora", "dora@example.com");
		// The second create of the same name throws, and the message is the server's own error
		// text.
		BelvoLixIDRESTException e = assertThrows(BelvoLixIDRESTException.class, () -> BelvoLixIDServerRESTConnector.createBelvoLixID("dora", "dora@example.com"));
		assertEquals("The BelvoLix ID dora already exists.", e.getMessage());
	}

	/** A form post of the stand-in's phone page; its HTTP status. */
	private static int phone(String pathAndQuery) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(idServer.getBaseUrl() + pathAndQuery).openConnection();
		connection.setRequestMethod("POST");
		// Without this, the connection would follow the 302 and return the status of the page it
		// leads to.
		connection.setInstanceFollowRedirects(false);
		return connection.getResponseCode();
	}
}
