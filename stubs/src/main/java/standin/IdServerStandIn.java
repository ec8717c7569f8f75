// Stand-in for the BelvoLix ID server (the outside sign-in service): the REST calls of the connector, in memory, plus a /phone page playing the phone app and the mailbox.
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base32;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BelvoLix ID server as the plug-in sees it: {@code POST /rest/<method>} with a JSON object,
 * answering 200 with a JSON object or another status with {"error": "..."}. IDs and their
 * devices, auth sessions, mail codes, TOTP secrets, FIDO credentials and access tokens live in
 * memory. {@code /phone} is the phone app and the mailbox: waiting auth sessions to accept, deny or let expire,
 * binding a device to an ID (where the create and restore QR codes lead), mailed codes; tests use
 * its form posts and {@code /phone/state.json}.
 */
public class IdServerStandIn extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(IdServerStandIn.class);

	static final int WAITING = 1, EXPIRED = 2, ACCEPTED = 3, DENIED = 4, SUSPENDED = 5, CANCELED = 6, INVALID = 8;
	private static final long SESSION_MILLIS = 5 * 60 * 1000L, CODE_MILLIS = 10 * 60 * 1000L;

	private static final class Ident {
		String id, email, totpSecret, registerChallenge, authenticateChallenge;
		int devices;
		boolean frozen, totpConfirmed;
		final List<String> fidoCredentials = new ArrayList<>();
	}

	private static final class AuthSession {
		long id, expires;
		String belvoLixId, serviceName, serviceAddress, icon;
		int state = WAITING;
	}

	private static final class Mail {
		String belvoLixId, email, code;
		long expires;
	}

	private static final class Authorization {
		String belvoLixId, method, capability, challenge;
		long authSessionId;
	}

	private static final class Token {
		String belvoLixId, capability;
		long expires;
	}

	/** A refused call: the HTTP status and the error text for the plug-in. */
	private static final class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Ident> ids = new LinkedHashMap<>();
	private final Map<Long, AuthSession> sessions = new LinkedHashMap<>();
	private final Map<String, Mail> openMailCodes = new LinkedHashMap<>();
	private final List<Mail> mailbox = new ArrayList<>();
	private final Map<String, Authorization> authorizations = new LinkedHashMap<>();
	private final Map<String, Token> tokens = new LinkedHashMap<>();
	private final Map<String, String> accounts = new LinkedHashMap<>(), accountUrls = new LinkedHashMap<>();
	private long nextSessionId = 1000;
	private transient Server server;
	private String baseUrl;

	/** Starts the stand-in on 127.0.0.1 at the port (0 = a free port). */
	public static IdServerStandIn start(int port) throws Exception {
		IdServerStandIn standIn = new IdServerStandIn();
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(standIn), "/*");
		server.setHandler(context);
		server.start();
		standIn.server = server;
		standIn.baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
		logger.info("BelvoLix ID server stand-in at " + standIn.baseUrl + ", phone page " + standIn.baseUrl + "/phone");
		return standIn;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("standin.idserver.port", 8090)).server.join();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void stop() throws Exception {
		server.stop();
	}

	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		if (path.startsWith("/rest/")) {
			JSONObject answer;
			int status = 200;
			try {
				String body = req.getReader().lines().collect(Collectors.joining("\n"));
				answer = rest(path.substring(6), body.trim().isEmpty() ? new JSONObject() : new JSONObject(body), account(req));
			} catch (Refused e) {
				status = e.status;
				answer = new JSONObject().put("error", e.getMessage());
			} catch (JSONException | IllegalArgumentException e) {
				status = 400;
				answer = new JSONObject().put("error", "Malformed request: " + e.getMessage());
			}
			resp.setStatus(status);
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(answer.toString());
			return;
		}
		String error = phoneAction(path, req);
		if (error != null) {
			resp.sendError(409, error);
		} else {
			resp.sendRedirect(baseUrl + "/phone");
		}
	}

	@Override
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		if (path.equals("/phone/state.json")) {
			JSONObject state = new JSONObject().put("sessions", new JSONArray()).put("mails", new JSONArray());
			for (AuthSession s : sessions.values()) {
				if (state(s) == WAITING) {
					state.append("sessions", new JSONObject().put("authsessionid", s.id).put("id", s.belvoLixId)
							.put("servicename", s.serviceName).put("serviceaddress", s.serviceAddress));
				}
			}
			for (Mail m : mailbox) {
				state.append("mails", new JSONObject().put("id", m.belvoLixId).put("email", m.email).put("code", m.code));
			}
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(state.toString());
		} else if (path.equals("/phone") || path.equals("/phone/bind")) {
			resp.setContentType("text/html;charset=UTF-8");
			resp.getWriter().write(path.equals("/phone") ? phonePage() : "<html><body><form method=\"post\" action=\"/phone/bind\">"
					+ "<input type=\"hidden\" name=\"id\" value=\"" + esc(req.getParameter("id")) + "\"><button>Bind this phone to "
					+ esc(req.getParameter("id")) + "</button></form></body></html>");
		} else {
			resp.sendError(404);
		}
	}

	/** The PIN account named by the call's HTTP Basic credentials, when they are right; else null. */
	private String account(HttpServletRequest req) {
		String header = req.getHeader("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return credentials.length == 2 && credentials[1].equals(accounts.get(credentials[0])) ? credentials[0] : null;
	}

	/** The REST call of the connector method of that name, made with the PIN account (or null). */
	private JSONObject rest(String method, JSONObject in, String account) {
		long now = System.currentTimeMillis();
		switch (method) {
		case "testBelvoLixIDServerUrl":
			return new JSONObject().put("reachable", true);
		case "registerPlugin": {
			String name = "plugin" + (accounts.size() + 1), password = randomText(18);
			accounts.put(name, password);
			accountUrls.put(name, in.optString("url"));
			logger.info("Registered plug-in at " + in.optString("url") + " as " + name);
			return new JSONObject().put("accountname", name).put("password", password);
		}
		case "updateBaseUrl":
			if (account == null) {
				throw new Refused(401, "Unknown PIN account.");
			}
			accountUrls.put(account, in.optString("url"));
			return new JSONObject();
		case "checkBelvoLixID":
			return new JSONObject().put("exists", ids.containsKey(id(in)));
		case "createBelvoLixID": {
			if (ids.containsKey(id(in))) {
				throw new Refused(409, "The BelvoLix ID " + id(in) + " already exists.");
			}
			Ident ident = new Ident();
			ident.id = id(in);
			ident.email = in.optString("email");
			ids.put(ident.id, ident);
			return qrAnswer(ident.id, "restoreurl");
		}
		case "getCreateBelvoLixIDQrCode":
			if (ids.containsKey(id(in))) {
				throw new Refused(409, "The BelvoLix ID " + id(in) + " already exists.");
			}
			return qrAnswer(id(in), "createurl");
		case "getDevicesOfBelvoLixID": {
			Ident ident = ids.get(id(in));
			return new JSONObject().put("devicecount", ident == null ? 0 : ident.devices);
		}
		case "getRestoreQRCode":
			requireToken(existing(in), in, "SEC_SIGN_ID_DEVICE");
			return qrAnswer(id(in), "restoreurl");
		case "getTOTPQRCode": {
			Ident ident = existing(in);
			requireToken(ident, in, "TOTP_SECRET");
			if (ident.totpSecret == null) {
				byte[] secret = new byte[20];
				random.nextBytes(secret);
				ident.totpSecret = new Base32().encodeAsString(secret).replace("=", "");
			}
			String uri = "otpauth://totp/BelvoLixID:" + enc(ident.id) + "?secret=" + ident.totpSecret + "&issuer=BelvoLixID";
			return new JSONObject().put("totpkeyuri", uri).put("totpqrcodebase64", qr(uri));
		}
		case "verifyOTPCode": {
			Ident ident = existing(in);
			boolean valid = ident.totpSecret != null && totpValid(ident.totpSecret, in.optString("code"));
			ident.totpConfirmed |= valid;
			return new JSONObject().put("valid", valid);
		}
		case "startMailAuth": {
			Mail mail = new Mail();
			mail.belvoLixId = existing(in).id;
			mail.email = in.optString("email");
			if (mail.email.isEmpty()) {
				throw new Refused(400, "No mail address was given.");
			}
			mail.code = String.format("%06d", random.nextInt(1000000));
			mail.expires = now + CODE_MILLIS;
			openMailCodes.put(mail.belvoLixId, mail);
			mailbox.add(mail);
			logger.info("Mail to " + mail.email + ": one-time code " + mail.code + " for " + mail.belvoLixId);
			return new JSONObject();
		}
		case "verifyMailCode": {
			Mail mail = openMailCodes.get(id(in));
			boolean exists = mail != null && mail.expires > now;
			boolean valid = exists && mail.code.equals(in.optString("code").trim());
			if (valid) {
				openMailCodes.remove(mail.belvoLixId);
			}
			return new JSONObject().put("exists", exists).put("valid", valid);
		}
		case "getAuthSession": {
			Ident ident = existing(in);
			if (ident.frozen) {
				return new JSONObject().put("frozen", true);
			}
			AuthSession session = newAuthSession(ident, in);
			JSONObject answer = new JSONObject().put("authsessionid", session.id).put("frozen", false);
			return in.optBoolean("showaccesspass") ? answer.put("authsessionicondata", session.icon) : answer;
		}
		case "checkAuth":
			return new JSONObject().put("authsessionstate", state(session(in)));
		case "cancelAuthSession": {
			AuthSession session = session(in);
			if (state(session) == WAITING) {
				session.state = CANCELED;
			}
			return new JSONObject();
		}
		case "getAccessTokenInfo": {
			JSONArray methods = methods(ids.get(id(in)));
			return new JSONObject().put("accessallowedwithouttoken", methods.length() == 0).put("authmethods", methods);
		}
		case "requestAccessTokenAuthorization": {
			Ident ident = existing(in);
			Authorization authorization = new Authorization();
			authorization.belvoLixId = ident.id;
			authorization.method = in.optString("authmethod");
			authorization.capability = in.optString("capability");
			// a TOTP secret just handed out may prove itself before its first code was verified
			boolean newTotp = authorization.method.equals("TOTP") && ident.totpSecret != null;
			if (!methods(ident).toList().contains(authorization.method) && !newTotp) {
				throw new Refused(400, "The BelvoLix ID " + ident.id + " cannot authorize with " + authorization.method + ".");
			}
			if (!authorization.capability.matches("SEC_SIGN_ID_DEVICE|TOTP_SECRET|FIDO_DEVICE")) {
				throw new Refused(400, "Unknown capability " + authorization.capability + ".");
			}
			String tokenId = randomText(18);
			authorizations.put(tokenId, authorization);
			JSONObject answer = new JSONObject().put("tokenid", tokenId);
			if (authorization.method.equals("SEC_SIGN_ID")) {
				if (ident.frozen) {
					throw new Refused(409, "The BelvoLix ID " + ident.id + " is frozen.");
				}
				authorization.authSessionId = newAuthSession(ident, in).id;
				answer.put("authsessionid", authorization.authSessionId);
			} else if (authorization.method.equals("FIDO")) {
				authorization.challenge = randomText(32);
				answer.put("fido", requestOptions(ident, authorization.challenge));
			}
			return answer;
		}
		case "requestAccessToken": {
			Authorization authorization = authorizations.get(in.optString("tokenid"));
			if (authorization == null) {
				throw new Refused(404, "Unknown access token authorization.");
			}
			Ident ident = ids.get(authorization.belvoLixId);
			if (authorization.method.equals("TOTP") && !totpValid(ident.totpSecret, in.optString("totp"))) {
				throw new Refused(403, "The TOTP code is wrong.");
			} else if (authorization.method.equals("TOTP")) {
				ident.totpConfirmed = true;
			} else if (authorization.method.equals("FIDO")) {
				checkAssertion(ident, authorization.challenge, in);
			} else if (authorization.method.equals("SEC_SIGN_ID") && state(sessions.get(authorization.authSessionId)) != ACCEPTED) {
				throw new Refused(403, "The auth session of this authorization was not accepted.");
			}
			authorizations.remove(in.optString("tokenid"));
			Token token = new Token();
			token.belvoLixId = ident.id;
			token.capability = authorization.capability;
			token.expires = now + CODE_MILLIS;
			String value = randomText(24);
			tokens.put(value, token);
			return new JSONObject().put("token", value);
		}
		case "startFIDORegister": {
			Ident ident = existing(in);
			requireToken(ident, in, "FIDO_DEVICE");
			ident.registerChallenge = randomText(32);
			String name = in.optString("credentialnickname", ident.id);
			JSONObject options = new JSONObject().put("challenge", ident.registerChallenge)
					.put("rp", new JSONObject().put("name", "BelvoLix ID"))
					.put("user", new JSONObject().put("id", b64url(ident.id.getBytes(StandardCharsets.UTF_8))).put("name", ident.id).put("displayName", name.isEmpty() ? ident.id : name))
					.put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)).put(new JSONObject().put("type", "public-key").put("alg", -257)))
					.put("excludeCredentials", credentials(ident)).put("timeout", 60000).put("attestation", "none");
			return new JSONObject().put("creationoptions", options);
		}
		case "finishFIDORegister": {
			Ident ident = existing(in);
			requireToken(ident, in, "FIDO_DEVICE");
			checkClientData(in, ident.registerChallenge, "webauthn.create");
			// Only the credential id is kept: no attestation object or public key is read. A
			// WebAuthn relying party stores the new credential's public key so that it can verify
			// later assertions.
			String credentialId = in.optString("credentialid").replace("=", "");
			if (credentialId.isEmpty()) {
				throw new Refused(400, "No FIDO credential id was given.");
			}
			ident.fidoCredentials.add(credentialId);
			ident.registerChallenge = null;
			return new JSONObject();
		}
		case "startFIDOAuthenticate": {
			Ident ident = existing(in);
			if (ident.fidoCredentials.isEmpty()) {
				throw new Refused(409, "The BelvoLix ID " + ident.id + " has no FIDO credential.");
			}
			ident.authenticateChallenge = randomText(32);
			return new JSONObject().put("requestoptions", requestOptions(ident, ident.authenticateChallenge));
		}
		case "finishFIDOAuthenticate": {
			Ident ident = existing(in);
			checkAssertion(ident, ident.authenticateChallenge, in);
			ident.authenticateChallenge = null;
			return new JSONObject();
		}
		default:
			throw new Refused(404, "Unknown call " + method + ".");
		}
	}

	/** A form post of the /phone page; the error text, or null when done. */
	private String phoneAction(String path, HttpServletRequest req) {
		if (path.equals("/phone/accept") || path.equals("/phone/deny")) {
			AuthSession session = sessions.get(Long.valueOf(req.getParameter("session")));
			if (state(session) != WAITING) {
				return "This auth session is not waiting.";
			}
			session.state = path.equals("/phone/accept") ? ACCEPTED : DENIED;
		} else if (path.equals("/phone/expire")) {
			// the tester's shortcut for waiting until the session's time is up
			AuthSession session = sessions.get(Long.valueOf(req.getParameter("session")));
			if (state(session) != WAITING) {
				return "This auth session is not waiting.";
			}
			session.expires = 0;
		} else if (path.equals("/phone/bind")) {
			// scanning a create QR code creates the ID with this device; a restore QR code adds the device
			String id = req.getParameter("id");
			if (id == null || id.isEmpty()) {
				return "No BelvoLix ID was given.";
			}
			Ident ident = ids.get(id);
			if (ident == null) {
				ident = new Ident();
				ident.id = id;
				ids.put(id, ident);
			}
			ident.devices++;
		} else if (path.equals("/phone/freeze")) {
			Ident ident = ids.get(req.getParameter("id"));
			if (ident == null) {
				return "Unknown BelvoLix ID.";
			}
			ident.frozen = !ident.frozen;
		} else {
			return "Unknown action.";
		}
		return null;
	}

	private String phonePage() {
		StringBuilder page = new StringBuilder("<html><head><title>BelvoLix ID phone</title></head><body><h1>BelvoLix ID phone</h1><h2>Waiting sign-ins</h2>");
		for (AuthSession s : sessions.values()) {
			if (state(s) == WAITING) {
				page.append("<div>").append(esc(s.belvoLixId)).append(" at ").append(esc(s.serviceName)).append(" (").append(esc(s.serviceAddress)).append(") ")
						.append("<img alt=\"access pass\" src=\"data:image/png;base64,").append(s.icon).append("\">")
						.append(button("/phone/accept", "session", String.valueOf(s.id), "Accept"))
						.append(button("/phone/deny", "session", String.valueOf(s.id), "Deny"))
						.append(button("/phone/expire", "session", String.valueOf(s.id), "Let it expire")).append("</div>");
			}
		}
		page.append("<h2>Bind a device</h2><form method=\"post\" action=\"/phone/bind\">BelvoLix ID <input name=\"id\"><button>Bind</button></form><h2>IDs</h2><ul>");
		for (Ident ident : ids.values()) {
			page.append("<li>").append(esc(ident.id)).append(": ").append(ident.devices).append(" device(s)")
					.append(ident.totpSecret == null ? "" : ", TOTP now " + totpCode(ident.totpSecret, System.currentTimeMillis()))
					.append(ident.frozen ? ", frozen" : "").append(button("/phone/freeze", "id", ident.id, ident.frozen ? "Unfreeze" : "Freeze")).append("</li>");
		}
		page.append("</ul><h2>Mailbox</h2><ul>");
		for (Mail m : mailbox) {
			page.append("<li>To ").append(esc(m.email)).append(": code ").append(m.code).append(" for ").append(esc(m.belvoLixId)).append("</li>");
		}
		return page.append("</ul></body></html>").toString();
	}

	private static String button(String action, String name, String value, String label) {
		return "<form style=\"display:inline\" method=\"post\" action=\"" + action + "\"><input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\"><button>" + label + "</button></form>";
	}

	private static String id(JSONObject in) {
		String id = in.optString("id");
		if (id.isEmpty()) {
			throw new Refused(400, "No BelvoLix ID was given.");
		}
		return id;
	}

	private Ident existing(JSONObject in) {
		Ident ident = ids.get(id(in));
		if (ident == null) {
			throw new Refused(404, "The BelvoLix ID " + id(in) + " does not exist.");
		}
		return ident;
	}

	private AuthSession session(JSONObject in) {
		try {
			return sessions.get(Long.valueOf(in.optString("authsessionid")));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The state of an auth session, expiring it when its time is up; INVALID for none. */
	private static int state(AuthSession session) {
		if (session == null) {
			return INVALID;
		}
		if (session.state == WAITING && System.currentTimeMillis() > session.expires) {
			session.state = EXPIRED;
		}
		return session.state;
	}

	/** A new waiting auth session for the ID; earlier waiting sessions of the ID are suspended. */
	private AuthSession newAuthSession(Ident ident, JSONObject in) {
		if (ident.devices == 0) {
			throw new Refused(409, "The BelvoLix ID " + ident.id + " has no device.");
		}
		for (AuthSession s : sessions.values()) {
			if (s.belvoLixId.equals(ident.id) && state(s) == WAITING) {
				s.state = SUSPENDED;
			}
		}
		AuthSession session = new AuthSession();
		session.id = nextSessionId++;
		session.belvoLixId = ident.id;
		session.serviceName = in.optString("servicename");
		session.serviceAddress = in.optString("serviceaddress");
		session.expires = System.currentTimeMillis() + SESSION_MILLIS;
		BufferedImage pass = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
		int[] colours = new int[9];
		for (int i = 0; i < colours.length; i++) {
			colours[i] = random.nextInt(0x1000000);
		}
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 60; y++) {
				pass.setRGB(x, y, colours[y / 20 * 3 + x / 20]);
			}
		}
		session.icon = png(pass);
		sessions.put(session.id, session);
		return session;
	}

	/** The methods the ID can prove itself with; none means it may be changed without a token. */
	private static JSONArray methods(Ident ident) {
		JSONArray methods = new JSONArray();
		if (ident != null && ident.devices > 0) {
			methods.put("SEC_SIGN_ID");
		}
		if (ident != null && ident.totpConfirmed) {
			methods.put("TOTP");
		}
		if (ident != null && !ident.fidoCredentials.isEmpty()) {
			methods.put("FIDO");
		}
		return methods;
	}

	private void requireToken(Ident ident, JSONObject in, String capability) {
		if (methods(ident).length() == 0) {
			return;
		}
		Token token = tokens.get(in.optString("accesstoken"));
		if (token == null || !token.belvoLixId.equals(ident.id) || !token.capability.equals(capability) || token.expires < System.currentTimeMillis()) {
			throw new Refused(403, "The BelvoLix ID " + ident.id + " needs an access token for " + capability + ".");
		}
	}

	private JSONObject qrAnswer(String id, String urlKey) {
		String url = baseUrl + "/phone/bind?id=" + enc(id);
		return new JSONObject().put(urlKey, url).put("qrcodebase64", qr(url));
	}

	private static JSONArray credentials(Ident ident) {
		JSONArray credentials = new JSONArray();
		for (String credentialId : ident.fidoCredentials) {
			credentials.put(new JSONObject().put("type", "public-key").put("id", credentialId));
		}
		return credentials;
	}

	private static JSONObject requestOptions(Ident ident, String challenge) {
		return new JSONObject().put("challenge", challenge).put("allowCredentials", credentials(ident)).put("timeout", 60000).put("userVerification", "preferred");
	}

	/** A FIDO assertion: a credential of the ID answering the challenge (the signature is not checked). */
	private static void checkAssertion(Ident ident, String challenge, JSONObject in) {
		if (!ident.fidoCredentials.contains(in.optString("credentialid").replace("=", ""))) {
			throw new Refused(403, "Unknown FIDO credential.");
		}
		checkClientData(in, challenge, "webauthn.get");
	}

	/** The client data (JSON text or its base64url form) must carry the challenge and type. */
	private static void checkClientData(JSONObject in, String challenge, String type) {
		String raw = in.optString("clientdatajson").trim();
		String text = raw.startsWith("{") ? raw : new String(Base64.getUrlDecoder().decode(raw.replace('+', '-').replace('/', '_').replace("=", "")), StandardCharsets.UTF_8);
		JSONObject clientData = new JSONObject(text);
		if (challenge == null || !challenge.equals(clientData.optString("challenge").replace("=", "")) || !type.equals(clientData.optString("type"))) {
			throw new Refused(403, "The FIDO answer does not match the challenge.");
		}
	}

	/** RFC 6238: the code of the current 30-second step or of one step before or after. */
	private static boolean totpValid(String secret, String code) {
		long now = System.currentTimeMillis();
		for (int step = -1; step <= 1; step++) {
			if (secret != null && totpCode(secret, now + step * 30000L).equals(code.trim())) {
				return true;
			}
		}
		return false;
	}

	/** The 6-digit TOTP code (HmacSHA1, 30 s steps) of a Base32 secret at a time, as an authenticator app shows it. */
	public static String totpCode(String base32Secret, long timeMillis) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(new Base32().decode(base32Secret), "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000L).array());
			int offset = hash[hash.length - 1] & 0xf;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			return String.format("%06d", binary % 1000000);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String qr(String text) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
			BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) {
					image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
				}
			}
			return png(image);
		} catch (WriterException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String png(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String randomText(int bytes) {
		byte[] value = new byte[bytes];
		random.nextBytes(value);
		return b64url(value);
	}

	private static String b64url(byte[] value) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
	}

	private static String enc(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
