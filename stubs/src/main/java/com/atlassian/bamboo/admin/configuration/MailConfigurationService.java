// Stand-in for the host (Atlassian Bamboo): the mail configuration.
package com.atlassian.bamboo.admin.configuration;

import com.atlassian.mail.server.SMTPMailServer;

public interface MailConfigurationService {

	SMTPMailServer getMailServer();
}
