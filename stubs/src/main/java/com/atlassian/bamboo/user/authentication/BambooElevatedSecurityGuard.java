// Stand-in for the host (Atlassian Bamboo): the elevated security guard, a captcha after failed logins.
package com.atlassian.bamboo.user.authentication;

import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.elevatedsecurity.ElevatedSecurityGuard;
import com.atlassian.spring.container.ContainerManager;
import com.octo.captcha.service.CaptchaServiceException;
import com.octo.captcha.service.image.ImageCaptchaService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * After {@link #MAX_FAILED_LOGINS} failed logins in a row a user must also answer the captcha:
 * the request carries the captcha id in "atl_token" (the id the picture was drawn for by the
 * container's "imageCaptchaService") and the answer in "os_captcha". A successful login resets
 * the count. The Seraph stand-in's security configuration holds the one guard.
 */
public class BambooElevatedSecurityGuard implements ElevatedSecurityGuard {

	/** Failed logins in a row after which the captcha is asked for (Bamboo's default). */
	public static final int MAX_FAILED_LOGINS = 3;

	private final Map<String, Integer> failedLogins = new ConcurrentHashMap<String, Integer>();

	/**
	 * @return true if the user named in the request ("os_username", else "belvolix_os_username")
	 *         must answer a captcha
	 */
	public static boolean isElevatedSecurityRequired(HttpServletRequest request) {
		String username = request.getParameter("os_username");
		if (username == null) {
			username = request.getParameter("belvolix_os_username");
		}
		BambooElevatedSecurityGuard guard = (BambooElevatedSecurityGuard) SecurityConfigFactory.getInstance()
		    .getElevatedSecurityGuard();
		return username != null && guard.isRequired(username);
	}

	private boolean isRequired(String username) {
		Integer failed = failedLogins.get(username.toLowerCase());
		return failed != null && failed >= MAX_FAILED_LOGINS;
	}

	public boolean performElevatedSecurityCheck(HttpServletRequest request, String username) {
		if (!isRequired(username)) {
			return true;
		}
		ImageCaptchaService captchaService = (ImageCaptchaService) ContainerManager.getComponent("imageCaptchaService");
		String captchaId = request.getParameter("atl_token");
		String answer = request.getParameter("os_captcha");
		if (captchaService == null || captchaId == null || answer == null) {
			return false;
		}
		try {
			return captchaService.validateResponseForID(captchaId, answer);
		} catch (CaptchaServiceException e) {
			return false;
		}
	}

	public void onFailedLoginAttempt(HttpServletRequest request, String username) {
		failedLogins.merge(username.toLowerCase(), 1, Integer::sum);
	}

	public void onSuccessfulLoginAttempt(HttpServletRequest request, String username) {
		failedLogins.remove(username.toLowerCase());
	}
}
