// Stand-in for the host (Atlassian Bamboo / atlassian-mail): the mail configuration and SMTP server; mails are logged and kept, not sent.
package standin;

import com.atlassian.bamboo.admin.configuration.MailConfigurationService;
import com.atlassian.mail.Email;
import com.atlassian.mail.server.SMTPMailServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each mail and keeps it for the host's page /standin/mails ({@link #getMails()}). The
 * launcher creates it with {@code new HostMailServer()}; it is its own mail configuration.
 */
public class HostMailServer implements MailConfigurationService, SMTPMailServer {

	private static final Logger logger = LoggerFactory.getLogger(HostMailServer.class);

	private final List<Email> mails = new CopyOnWriteArrayList<Email>();

	public SMTPMailServer getMailServer() {
		return this;
	}

	public void send(Email email) {
		logger.info("Mail to {}: {}\n{}", email.getTo(), email.getSubject(), email.getBody());
		mails.add(email);
	}

	/**
	 * @return the mails sent so far, oldest first
	 */
	public List<Email> getMails() {
		return new ArrayList<Email>(mails);
	}
}
