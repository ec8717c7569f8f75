package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDActivateMethodsServlet extends HttpServlet
{
    private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDActivateMethodsServlet.class);

    private BelvoLixIDDataAccessor dataAccessor;

	private final I18nResolver i18nResolver;

    /**
     * Handle the activation of mail OTP for the currently logged-in user.
     * Uses the first mapped BelvoLix ID or creates one via the autofill settings,
     * then starts the mail authentication.
     * @param httpServletRequest
     * @param httpServletResp
     * @param context
     * @throws java.io.IOException
     * @throws JSONException
     */
    private void handleActivateMailOTP(HttpServletRequest httpServletRequest,
    								 HttpServletResponse httpServletResp,
    								 HashMap<String, Object> context)
																			throws JSONException, IOException {
    	//create JSON answer object
    	JSONObject answerObject = new JSONObject();
    	
    	// Assumes a user is logged in. The returned user is dereferenced right away without a null
    	// check.
    	User user = dataAccessor.getUserCurrentlyLoggedIn();
    	
    	String username = user.getName();
    	String userKey = dataAccessor.getUserKeyForUsername(username);
    	// Stays null only if the lookup below throws, and every catch then returns. Otherwise it
    	// holds whatever the mapping parser returns for the stored string.
    	String[] idArray = null;
    	
    	//try to get BelvoLixIDs from user mapping
    	try
    	{
    		// The mapping is looked up per user key and directory id, so the same user name in
    		// another directory has its own mapping.
    		String idString = dataAccessor.getBelvoLixIdStringForApplicationUserKey(userKey, user.getDirectoryId());
    		idArray = BelvoLixIDMappingUtils.getArrayOfBelvoLixIds(idString);
    	}
    	catch (OperationFailedException e)
    	{
    		// Every lookup failure answers with the same generic Crowd message and returns before
    		// any ID is created.
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("OperationFailedException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	catch (ApplicationPermissionException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("ApplicationPermissionException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	catch (InvalidAuthenticationException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("InvalidAuthenticationException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	catch (com.atlassian.crowd.exception.runtime.OperationFailedException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("runtime.OperationFailedException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	catch (UserNotFoundException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    	
    		return;
    	}
    	catch (DirectoryNotFoundException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("DirectoryNotFoundException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e)
    	{
    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
    		logger.error("runtime.UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
    		    		
    		return;
    	}
    	    	
    	//if the id array is null or empty no id has been saved yet, so create one
    	if (idArray == null || idArray.length == 0)
    	{
    		// Stays empty if none of the four autofill options is enabled, and is then passed to
    		// startMailAuth unchanged.
    		String otpID = "";
    		
	    	//---check for autofill-----
	    	try
	    	{
		    	// The flags are checked in a fixed priority: mail first, then username, then
		    	// username with company, then pattern. Only the first enabled one is used, even if
		    	// several are on.
		    	boolean autofillMail = BelvoLixIDCommonStaticAccessor.getAutoFillMail();
		    	boolean autofillUser = BelvoLixIDCommonStaticAccessor.getAutoFillUsername();
		    	boolean autofillUsercompany = BelvoLixIDCommonStaticAccessor.getAutoFillUsernameCompany();
		    	boolean autoFillPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPattern();
		    	
		    	// Each branch below follows the same order: create the ID on the server, save the
		    	// mapping, save default 2FA settings, then write the audit log and send mails. The
		    	// ID is created remotely before anything is stored locally. A REST failure
		    	// therefore leaves no local mapping, but a later failure can leave a server ID
		    	// that is not mapped.
		    	if (autofillMail) {
		    		//check if a BelvoLix ID exists with the mail address
		    	    //if none exists create it
		    	    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress().toLowerCase()))
		    	    {
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase(), user.getEmailAddress());
		    	    	// The ID is stored in lower case, so it always matches the value that was
		    	    	// created on the server and is later returned as "secsignid".
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase());
		    			//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getEmailAddress().toLowerCase();
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	// Both the old and the new owner are the current user here, which is why
		    	    	// userKey and the directory id appear twice.
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		// The inform group is mailed only when the admin option is on and the
		    	    		// user belongs to an observed group mapping.
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	    
		    	    //if it exists already create one with an index appended
		    	    else
		    	    {
		    	    	//manage adding of index after mail address
		    	    	int indexToAdd = 1;
		    	    	
		    	    	//search for free id
		    	    	while (true)
		    	    	{
		    	    		//if found a free one break loop
		    	    		if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getEmailAddress() + indexToAdd)) break;
		    	    		
		    	    		//increase found index
		    	    		indexToAdd++;
		    	    	}
		    	    	
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getEmailAddress().toLowerCase() + indexToAdd, user.getEmailAddress());
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getEmailAddress().toLowerCase() + indexToAdd);
		    			//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getEmailAddress().toLowerCase() + indexToAdd;
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	} else if (autofillUser) {
		    		//check if a BelvoLix ID exists with the username
		    	    //if none exists create it
		    	    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_")))
		    	    {
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_"), user.getEmailAddress());
		    	    	// Spaces in the username become underscores, so "Jane Doe" is stored as
		    	    	// "jane_doe".
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_"));
		    	    	//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getName().toLowerCase().replace(" ", "_");
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	    
		    	    //if it exists already create one with an index appended
		    	    else
		    	    {
		    	    	//manage adding of index after username
		    	    	int indexToAdd = 1;
		    	    	
		    	    	//search for free id
		    	    	while (true)
		    	    	{
		    	    		//if found a free one break loop
		    	    		if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd)) break;
		    	    		
		    	    		//increase found index
		    	    		indexToAdd++;
		    	    	}
		    	    	
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + indexToAdd, user.getEmailAddress());
		    	    	// The loop checks the server once per candidate and has no upper bound. It
		    	    	// stops only at the first free ID or when a BelvoLixIDRESTException leaves
		    	    	// the try block.
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + indexToAdd);
		    			//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getName().toLowerCase().replace(" ", "_") + indexToAdd;
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	} else if (autofillUsercompany) {
		    		//check if a BelvoLix ID exists with the username and company name
		    	    //if none exists create it
		    	    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName()))
		    	    {
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName(), user.getEmailAddress());
		    	    	// The company part comes from getCleanLowerCaseCompanyName and is read
		    	    	// again on each use. For "Jane Doe" and a company value "acme", the ID is
		    	    	// "jane_doe@acme".
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName());
		    	    	//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName();
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	    
		    	    //if it exists already create one with an index appended
		    	    else
		    	    {
		    	    	//manage adding of index after company name
		    	    	int indexToAdd = 1;
		    	    	
		    	    	//search for free id
		    	    	while (true)
		    	    	{
		    	    		//if found a free one break loop
		    	    		if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd)) break;
		    	    		
		    	    		//increase found index
		    	    		indexToAdd++;
		    	    	}
		    	    	
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd, user.getEmailAddress());
		    	    	// The index is appended after the company part, not after the username,
		    	    	// for example "jane_doe@acme1".
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd);
		    			//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = user.getName().toLowerCase().replace(" ", "_") + "@" + BelvoLixIDCommonStaticAccessor.getCleanLowerCaseCompanyName() + indexToAdd;
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	} else if (autoFillPattern) {
		    		//get pattern
		    		String autoFillPatterPattern = BelvoLixIDCommonStaticAccessor.getAutoFillPatternPattern();
		    		
		    		//replace data
		    		String result = autoFillPatterPattern;
		    		// Placeholders are replaced in this order and each replace hits every
		    		// occurrence. For the pattern "%username%.x" and the user "Jane Doe", the
		    		// result is "jane_doe.x".
		    		result = result.replace("%username%", user.getName().toLowerCase().replace(" ", "_"));
		    		// Unlike %username%, display name spaces are removed rather than replaced, so
		    		// "Jane Doe" becomes "janedoe".
		    		result = result.replace("%displayname%", user.getDisplayName().replace(" ", "").toLowerCase());
		    		result = result.replace("%mail%", user.getEmailAddress().toLowerCase());
		    		// %index% is dropped for the first attempt. If that ID is taken, a number is
		    		// appended to the end of the whole result, not at the placeholder's position.
		    		result = result.replace("%index%", "");
		    		// Lower-casing the whole result also covers literal text in the pattern
		    		// itself.
		    		result = result.toLowerCase();
		    		
		    		//check if a BelvoLix ID exists with the pattern result
		    	    //if none exists create it
		    	    if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(result))
		    	    {
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(result, user.getEmailAddress());
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result);
		    	    	//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = result;
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	    
		    	    //if it exists already create one with an index appended
		    	    else
		    	    {
		    	    	//manage adding of index after pattern result
		    	    	int indexToAdd = 1;
		    	    	
		    	    	//search for free id
		    	    	while (true)
		    	    	{
		    	    		//if found a free one break loop
		    	    		if (!BelvoLixIDServerRESTConnector.checkBelvoLixID(result + indexToAdd)) break;
		    	    		
		    	    		//increase found index
		    	    		indexToAdd++;
		    	    	}
		    	    	
		    	    	//create BelvoLixID
		    	    	BelvoLixIDServerRESTConnector.createBelvoLixID(result + indexToAdd, user.getEmailAddress());
		    	    	// With result "jane_doe.x" already taken, the first free candidate could
		    	    	// be "jane_doe.x1".
		    	    	dataAccessor.saveBelvoLixIDForUserKey(dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId(), result + indexToAdd);
		    			//add default 2FA settings
		    			dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), new BelvoLixID2FAActivatedSettings());
		    	    	otpID = result + indexToAdd;
		    	    	
		    	    	//log change and inform user and admins
		    	    	dataAccessor.logAutomaticUserChangeToAuditLog(userKey, user.getDirectoryId(), otpID, httpServletRequest.getRemoteAddr());
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformUser()) dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	if (BelvoLixIDCommonStaticAccessor.getInformAdmin()) {
		    	    		if (BelvoLixIDCommonStaticAccessor.isUserObserved(dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))) dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), userKey, user.getDirectoryId(), otpID);
		    	    	}
		    	    }
		    	}
	    	}
	    	catch (BelvoLixIDRESTException e)
	    	{
				// REST errors append the server's localized message to the user-facing text and
				// are not logged, unlike the Crowd errors below.
				sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
	    		
	    		return;
	    	}
	    	catch (OperationFailedException e)
	    	{
	    		// Every directory and lookup failure gets the same generic message for the user.
	    		// The specific exception type is written only to the log.
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("OperationFailedException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (ApplicationPermissionException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("ApplicationPermissionException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (InvalidAuthenticationException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("InvalidAuthenticationException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (DirectoryPermissionException e) {
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("DirectoryPermissionException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
			}
	    	catch (com.atlassian.crowd.exception.runtime.OperationFailedException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("runtime.OperationFailedException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (OperationNotPermittedException e) {
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("OperationNotPermittedException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
			}
	    	catch (NamingException e) {
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("NamingException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
			}
	    	catch (DirectoryNotFoundException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("DirectoryNotFoundException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (com.atlassian.crowd.exception.runtime.UserNotFoundException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("runtime.UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	catch (UserNotFoundException e)
	    	{
	    		sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.crowd.all"), httpServletResp);
	    		logger.error("UserNotFoundException on handleActivateMailOTP:" + e.getMessage());
	    		logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
	    		    		
	    		return;
	    	}
	    	
	    	//send request to server to send mail
    		try
    		{
    			// Reached only if no exception left the autofill block, so the ID (if any) has
    			// already been created and saved. The mail always goes to the user's current email
    			// address, whichever ID format was chosen.
    			BelvoLixIDServerRESTConnector.startMailAuth(otpID, user.getEmailAddress());
    			
    			//add properties to JSON answer
    			answerObject.append("secsignid", otpID);
    			answerObject.append("success", true);
    			
    			//send answer
    			httpServletResp.setContentType("application/json");
    			// The content type is set before getWriter, as the servlet API requires for it to
    			// take effect on the writer.
    			httpServletResp.getWriter().write(answerObject.toString());
    		} catch (BelvoLixIDRESTException e)
    		{
    			// If the mail request fails, the newly created ID and mapping stay in place. A
    			// later call will then take the else branch and reuse that ID.
    			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
    		}
    	}
    	else
    	{
    		//use the first mapped BelvoLix ID
    		String belvoLixId = idArray[0];
    		
    		//send request to server to send mail
    		try
    		{
    			// No new ID is created on this path, and none of the autofill settings are read.
    			BelvoLixIDServerRESTConnector.startMailAuth(belvoLixId, user.getEmailAddress());
    			
    			//add properties to JSON answer
    			answerObject.append("secsignid", belvoLixId);
    			answerObject.append("success", true);
    			
    			//send answer
    			httpServletResp.setContentType("application/json");
    			httpServletResp.getWriter().write(answerObject.toString());
    		} catch (BelvoLixIDRESTException e)
    		{
    			sendJSONAnswer(false, i18nResolver.getText("secsignid.messages.error.rest.normal.user") + e.getLocalizedMessage(), httpServletResp);
    		}
    	}
    }
}
