// Stand-in for the host (atlassian-mail): a mail could not be sent.
package com.atlassian.mail;

public class MailException extends Exception {

	public MailException(String message) {
		super(message);
	}
}
