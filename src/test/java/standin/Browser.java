package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: a browser over HTTP that keeps its cookies and does not follow redirects, and the
 * tester's hand on the ID server stand-in's phone page.
 */
public class Browser {

	/** One answer: status, redirect target and body. */
	public static class Page {
		public final int status;
		public final String location;
		public final String body;

		Page(int status, String location, String body) {
			this.status = status;
			this.location = location;
			this.body = body;
		}

		/**
		 * This throws org.json's JSONException when the body is not JSON, for example an HTML
		 * error page.
		 */
		public JSONObject json() {
			return new JSONObject(body);
		}
	}

	private final String baseUrl;
	/**
	 * Each Browser has its own cookie store and therefore its own session. Two browsers never
	 * share a login.
	 */
	private final CookieManager cookies = new CookieManager();
	private final Map<String, String> headers = new HashMap<String, String>();

	public Browser(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** Sends the header with every later request; a null value stops sending it. */
	public Browser header(String name, String value) {
		if (value == null) {
			headers.remove(name);
		} else {
			headers.put(name, value);
		}
		return this;
	}

	public Page get(String path) throws IOException {
		return send("GET", path, null);
	}

	/** GETs the path and returns where it redirects to; fails when the answer is no redirect. */
	public String redirect(String path) throws IOException {
		Page page = get(path);
		// Only 302 counts. A 301 or 303 also fails here.
		if (page.status != 302) {
			throw new AssertionError(path + " answered " + page.status + ", not a redirect");
		}
		return page.location;
	}

	/** The plug-in login page's password step, with the page's token, returning to the address. */
	public Page passwordStep(String username, String password, String returnUrl) throws IOException {
		// This expects the name attribute before the value, both in double quotes. The token is
		// read fresh on every call.
		Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]*)\"").matcher(get("/plugins/servlet/secsignid").body);
		if (!token.find()) {
			throw new AssertionError("no login form");
		}
		// The return address is sent both as returnUrl and as os_destination.
		return post("/plugins/servlet/secsignid", "belvolix_os_username", username, "belvolix_os_password", password, "atl_token",
				token.group(1), "show-standard-login", "1", "returnUrl", returnUrl, "os_destination", returnUrl);
	}

	/** POSTs the form fields given as name, value, name, value, ... */
	public Page post(String path, String... fields) throws IOException {
		StringBuilder form = new StringBuilder();
		// Fields come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException at
		// the last name. No fields still sends an empty form body.
		for (int i = 0; i < fields.length; i += 2) {
			// URLEncoder writes a space as '+', e.g. "build agent" becomes "build+agent".
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return send("POST", path, form.toString());
	}

	private Page send(String method, String path, String form) throws IOException {
		// A path that starts with "http" is used as a full URL, for calls to another server.
		URI uri = URI.create(path.startsWith("http") ? path : baseUrl + path);
		HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
		// Redirects are not followed, so tests can check the 302 status and the Location header
		// themselves.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		// The stored cookies are added after the test's own headers, with addRequestProperty, so
		// several Cookie values are all kept.
		for (Map.Entry<String, List<String>> header : cookies.get(uri, connection.getRequestProperties()).entrySet()) {
			for (String value : header.getValue()) {
				connection.addRequestProperty(header.getKey(), value);
			}
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The request is sent here. Cookies are stored right after, so Set-Cookie from error
		// answers is kept too.
		int status = connection.getResponseCode();
		cookies.put(uri, connection.getHeaderFields());
		// getInputStream throws for a status of 400 or above, so the error stream is read instead.
		// It can be null, which gives an empty body.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream stream = in) {
				byte[] buffer = new byte[8192];
				for (int n; (n = stream.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
		}
		// as a browser does, it reads no further than the length the answer announces
		int length = connection.getContentLength() < 0 ? body.size() : Math.min(body.size(), connection.getContentLength());
		// The location is null when the answer has no Location header.
		return new Page(status, connection.getHeaderField("Location"), new String(body.toByteArray(), 0, length, StandardCharsets.UTF_8));
	}

	/** The ID server stand-in's state: waiting sessions and mailed codes. */
	public static JSONObject phoneState(String idServerUrl) throws IOException {
		// A fresh Browser with no cookies is used for each call.
		return new Browser(idServerUrl).get("/phone/state.json").json();
	}

	/** Accepts (or denies) the waiting auth session of the BelvoLix ID on the phone page. */
	public static void answerOnPhone(String idServerUrl, String belvoLixId, boolean accept) throws IOException {
		// The first waiting session for the ID is answered. With none, the call fails.
		JSONArray sessions = phoneState(idServerUrl).getJSONArray("sessions");
		for (int i = 0; i < sessions.length(); i++) {
			JSONObject session = sessions.getJSONObject(i);
			if (session.getString("id").equals(belvoLixId)) {
				// The session id goes into the query unencoded, and an empty form is POSTed.
				new Browser(idServerUrl).post((accept ? "/phone/accept" : "/phone/deny") + "?session=" + session.get("authsessionid"));
				return;
			}
		}
		throw new AssertionError("no waiting session for " + belvoLixId);
	}

	/** The last code mailed for the BelvoLix ID. */
	public static String mailedCode(String idServerUrl, String belvoLixId) throws IOException {
		// A later mail overwrites an earlier one, so the last code wins. With no mail for the ID,
		// the result is null.
		JSONArray mails = phoneState(idServerUrl).getJSONArray("mails");
		String code = null;
		for (int i = 0; i < mails.length(); i++) {
			if (mails.getJSONObject(i).getString("id").equals(belvoLixId)) {
				code = mails.getJSONObject(i).getString("code");
			}
		}
		return code;
	}

	/** Binds a device to the BelvoLix ID, as scanning its QR code does. */
	public static void bindDevice(String idServerUrl, String belvoLixId) throws IOException {
		new Browser(idServerUrl).post("/phone/bind?id=" + URLEncoder.encode(belvoLixId, "UTF-8"));
	}
}
