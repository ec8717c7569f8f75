// Stand-in for the host (Atlassian Bamboo): Bamboo's user, permission, authentication-context, configuration, audit-log and captcha services.
package standin;

import com.atlassian.bamboo.Key;
import com.atlassian.bamboo.configuration.AdministrationConfiguration;
import com.atlassian.bamboo.persister.AuditLogService;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.octo.captcha.service.CaptchaServiceException;
import com.octo.captcha.service.image.ImageCaptchaService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bamboo's services. The launcher creates each with {@code new}: {@code new UserManager(directory)},
 * {@code new PermissionManager(directory)}, {@code new AuthenticationContext()},
 * {@code new AdministrationConfig(baseUrl)}, {@code new AuditLog()}, {@code new CaptchaService()}
 * (registered in the ContainerManager as "imageCaptchaService").
 */
public final class HostBamboo {

	/** The group whose members are Bamboo (and system) administrators. */
	public static final String ADMIN_GROUP = "bamboo-admin";

	private HostBamboo() {
	}

	/** Bamboo's users and groups: those of the stand-in directory. */
	public static class UserManager implements BambooUserManager {

		private final HostDirectory directory;

		public UserManager(HostDirectory directory) {
			this.directory = directory;
		}

		public User getUser(String username) {
			return directory.getUser(username);
		}

		public boolean authenticate(String username, String password) {
			return directory.authenticate(username, password);
		}

		public BambooUser getBambooUser(User user) {
			return user == null ? null : directory.getUser(user.getName());
		}

		public Pager<User> getUsers() {
			final List<User> users = new ArrayList<User>(directory.getAllUsers());
			return users::iterator;
		}

		public Pager<Group> getGroups() {
			final List<Group> groups = new ArrayList<Group>(directory.getAllGroups());
			return groups::iterator;
		}

		public Group getGroup(String groupName) {
			return directory.getGroup(groupName);
		}

		public List<String> getMemberNamesAsList(Group group) {
			return directory.getNestedMemberNames(group.getName());
		}
	}

	/** Bamboo's global permissions: administrators are the members of {@link #ADMIN_GROUP}. */
	public static class PermissionManager implements BambooPermissionManager {

		private final HostDirectory directory;

		public PermissionManager(HostDirectory directory) {
			this.directory = directory;
		}

		public boolean isAdmin(String username) {
			return directory.isMemberOf(username, ADMIN_GROUP);
		}

		public boolean isSystemAdmin(String username) {
			return directory.isMemberOf(username, ADMIN_GROUP);
		}
	}

	/** The user logged in to the session of the request being served ({@link CurrentRequest}). */
	public static class AuthenticationContext implements BambooAuthenticationContext {

		public User getUser() {
			HttpServletRequest request = CurrentRequest.get();
			HttpSession session = request == null ? null : request.getSession(false);
			return session == null ? null : (User) session.getAttribute(HostSeraph.SESSION_USER);
		}
	}

	/** Bamboo's general configuration: the base URL. */
	public static class AdministrationConfig implements AdministrationConfiguration {

		private final String baseUrl;

		public AdministrationConfig(String baseUrl) {
			this.baseUrl = baseUrl;
		}

		public String getBaseUrl() {
			return baseUrl;
		}
	}

	/** Bamboo's audit log, written to the log and kept ({@link #getEntries()}). */
	public static class AuditLog implements AuditLogService {

		private static final Logger logger = LoggerFactory.getLogger(AuditLog.class);

		private final List<String> entries = new CopyOnWriteArrayList<String>();

		public void log(String msg) {
			logger.info("Audit: {}", msg);
			entries.add(msg);
		}

		public void log(String fieldName, String oldValue, String newValue, Key planKey) {
			String entry = fieldName + " (changed from '" + oldValue + "' to '" + newValue + "'" + (planKey == null ? "" : ", plan " + planKey) + ")";
			logger.info("Audit: {}", entry);
			entries.add(entry);
		}

		/**
		 * @return the entries logged so far, oldest first
		 */
		public List<String> getEntries() {
			return new ArrayList<String>(entries);
		}
	}

	/**
	 * The image captcha: draws a random word for an id and checks the answer once. (jcaptcha's
	 * own image engines need classes that JDK 17 and the served jars lack.)
	 */
	public static class CaptchaService implements ImageCaptchaService {

		private static final String LETTERS = "abcdefghkmnpqrstuvwxyz";

		private final SecureRandom random = new SecureRandom();
		private final Map<String, String> words = new ConcurrentHashMap<String, String>();

		public BufferedImage getImageChallengeForID(String id) {
			if (id == null) {
				throw new CaptchaServiceException("No captcha id");
			}
			StringBuilder word = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				word.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
			}
			words.put(id, word.toString());
			BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 200, 60);
			g.setColor(Color.LIGHT_GRAY);
			for (int i = 0; i < 8; i++) {
				g.drawLine(random.nextInt(200), random.nextInt(60), random.nextInt(200), random.nextInt(60));
			}
			g.setColor(Color.DARK_GRAY);
			g.setFont(new Font(Font.SERIF, Font.BOLD, 34));
			for (int i = 0; i < word.length(); i++) {
				g.drawString(String.valueOf(word.charAt(i)), 15 + i * 29, 40 + random.nextInt(10) - 5);
			}
			g.dispose();
			return image;
		}

		/**
		 * The locale is ignored here, while jcaptcha's own services pass it on to pick the
		 * captcha's language.
		 */
		public BufferedImage getImageChallengeForID(String id, Locale locale) {
			return getImageChallengeForID(id);
		}

		public Object getChallengeForID(String id) {
			return getImageChallengeForID(id);
		}

		public Object getChallengeForID(String id, Locale locale) {
			return getImageChallengeForID(id);
		}

		public String getQuestionForID(String id) {
			// This stub always gives the same question, while in jcaptcha the question comes from
			// the captcha made for the id and locale.
			return "Enter the letters in the picture";
		}

		public String getQuestionForID(String id, Locale locale) {
			return getQuestionForID(id);
		}

		/**
		 * @throws CaptchaServiceException if no picture waits for an answer under this id
		 */
		public Boolean validateResponseForID(String id, Object response) {
			String word = id == null ? null : words.remove(id);
			if (word == null) {
				throw new CaptchaServiceException("No captcha waits for id " + id);
			}
			return response != null && word.equalsIgnoreCase(response.toString().trim());
		}
	}
}
