// Stand-in for the host (atlassian-mail): a mail to send.
package com.atlassian.mail;

/**
 * Carries only recipient, subject and body in this stub; the real Email also has sender, copies
 * and MIME type.
 */
public class Email {

	private final String to;
	private String subject;
	private String body;

	public Email(String to) {
		this.to = to;
	}

	public Email setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public Email setBody(String body) {
		this.body = body;
		return this;
	}

	public String getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}
}
