package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The class BelvoLixIDShareSettingsServlet lets an admin share the plugin settings.
 * With doGet a logged in admin gets a page with a new one-time password for sharing the settings.
 * With doPost a caller that sends a valid one-time password as JSON receives the settings to share.
 *
 *
 */
public class BelvoLixIDShareSettingsServlet  extends HttpServlet {
    /**
     * Final SessionAttributeKey
     */
    public static final String USERNAME_SESSION_ATTRIBUTE_KEY = "qr.username";

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 6842235411471448500L;

    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDShareSettingsServlet.class);

    /**
     * share settings otp template RELATIVE path
     */
    private static final String SHARE_SETTINGS_OTP_TEMPLATE = "templates/secsignid-share-settings-otp.vm";

    /**
     * I18nResolver from constructor
     */
    private final I18nResolver i18nResolver;

    /**
     * BelvoLixIDDataAccessor from constructor
     */
    private BelvoLixIDDataAccessor dataAccessor;

    /**
     * TemplateRenderer from constructor
     */
    private final TemplateRenderer templateRenderer;

    /**
     * Constructor with I18nResolver, BelvoLixIDDataAccessor and TemplateRenderer as parameters.
     *
     * @param newI18nResolver
     * @param newDataAccessor
     * @param newTemplateRenderer
     */
    public BelvoLixIDShareSettingsServlet(I18nResolver newI18nResolver, BelvoLixIDDataAccessor newDataAccessor, TemplateRenderer newTemplateRenderer) {
        this.i18nResolver = newI18nResolver;
        this.dataAccessor = newDataAccessor;
        this.templateRenderer = newTemplateRenderer;

    }

    /**
     * doGet renders the one-time password page for admins, redirects everyone else
     *
     * @param httpServletReq
     * @param httpServletResp
     * @throws IOException
     */
    protected void doGet(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {

        HashMap<String, Object> context = new HashMap<String, Object>();
        User appUser = dataAccessor.getUserCurrentlyLoggedIn();

        // Only the presence of the session attribute is checked. An admin whose session carries it
        // is redirected like a non-admin.
        boolean basicAuthUsed = (httpServletReq.getSession().getAttribute("belvolix.basicAuth") != null);
        if(appUser != null && !basicAuthUsed && dataAccessor.isUserAdmin(appUser)) {

            // Every page load by an admin creates and stores a new OTP.
            String otp = BelvoLixIDCommonStaticAccessor.createAndStoreOTPForSharingSettings();

            context.put("otp", otp);

            httpServletResp.setContentType("text/html;charset=utf-8");

            try {
                // Render errors are only logged. The content type is already set, and part of the
                // page may already have been written.
                templateRenderer.render(SHARE_SETTINGS_OTP_TEMPLATE, context, httpServletResp.getWriter());
            } catch (Exception er) {
                logger.error(er.getMessage(), er);
            }

        } else {

            dataAccessor.sendRedirectForNotAuthed(httpServletReq, httpServletResp);
        }
    }

    /**
     * doPost checks the one-time password from the JSON body and answers with the settings to share if it is valid
     *
     * @param httpServletReq
     * @param httpServletResp
     * @throws IOException
     */
    protected void doPost(HttpServletRequest httpServletReq, HttpServletResponse httpServletResp) throws IOException {
        try {
            // The whole request body is read and its lines are joined before parsing. An empty or
            // malformed body fails in the JSONObject constructor.
            String content = httpServletReq.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
            JSONObject objectFromContent = new JSONObject(content);

            JSONObject answerObject = new JSONObject();

            // A missing otp key throws JSONException. The empty catch below then leaves the
            // response without a body.
            String otp = objectFromContent.getString("otp");

            if(!BelvoLixIDCommonStaticAccessor.checkOTPForSharingSettings(otp)) {
                answerObject.put("success", false);

                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());

            } else {

                answerObject.put("success", true);
                // Settings leave the server only after the OTP check passes. A failed check
                // answers success false alone.
                answerObject.put("settings", BelvoLixIDCommonStaticAccessor.getSettingsToShare());

                httpServletResp.setContentType("application/json");
                httpServletResp.getWriter().write(answerObject.toString());
            }

        } catch (JSONException e) {
        }
    }
}
