/*
 * Serves the admin setup tutorial's POST actions and answers each handled action with a small JSON
 * object. doPost first refuses anyone who is not a logged-in admin, or whose session carries the
 * belvolix.basicAuth attribute. It then calls one handler for each action parameter present in the
 * request. Most handlers parse form fields and store plugin-wide settings through the static
 * BelvoLixIDCommonStaticAccessor; the admin's own ID, group memberships and group checks go
 * through the injected BelvoLixIDDataAccessor, while ID lookups, server tests and plugin
 * registration go through BelvoLixIDServerRESTConnector. Handled failures come back as
 * success=false with an errormsg, and the send helpers fall back to an HTTP 400 when building or
 * writing the JSON throws.
 */
package com.belvolix.atlassian.common.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.sal.api.message.I18nResolver;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.crypto.BelvoLixExceptionKey;
import com.belvolix.atlassian.common.data.BelvoLixID2FAActivatedSettings;
import com.belvolix.atlassian.common.data.BelvoLixID2FASettings;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTException;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTPluginRegistrationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.atlassian.common.util.BelvoLixIDCommonConstants;
import com.belvolix.atlassian.common.util.BelvoLixIDLoggingHelper;
import com.belvolix.atlassian.common.util.BelvoLixIDMappingUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One servlet instance answers all requests, so per-request data lives only in locals; both fields
 * are set in the constructor and only read by the handlers.
 */
public class BelvoLixIDTutorialServlet extends HttpServlet{

	/**
	 * HttpServlet is Serializable; a fixed id keeps the serialized form's version stable when the
	 * class is recompiled.
	 */
	private static final long serialVersionUID = 6842235411471448500L;
	
	/**
	 * Shared by every instance; handlers log failures here, some before and some after writing
	 * their reply.
	 */
	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDTutorialServlet.class);
	
	/**
	 * Source of the current user, user keys, group membership and per-user ID data; the shown code
	 * assigns it only in the constructor.
	 */
	private BelvoLixIDDataAccessor dataAccessor;
	
	/**
	 * Turns message keys into localized text for errormsg values; several handlers send fixed
	 * English text plus the exception message instead.
	 */
	private final I18nResolver i18nResolver;
	
	/**
	 * The accessor supplies the current user, admin checks, user keys and group operations.
	 * Plugin-wide settings go through the static BelvoLixIDCommonStaticAccessor instead.
	 */
	public BelvoLixIDTutorialServlet(I18nResolver i18nResolver, BelvoLixIDDataAccessor dataAccessor){
		this.i18nResolver = i18nResolver;
		this.dataAccessor = dataAccessor;
	}
	   
    /**
     * Only POST is overridden, so other HTTP methods get HttpServlet's default handling. This
     * method sets no status of its own; every reply body is written by a handler or by the refusal
     * below.
     */
    @Override
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException {  
        // check: user is logged in as admin?
		User user = this.dataAccessor.getUserCurrentlyLoggedIn();
		
		// check if user is authorized at REST API
		boolean basicAuthUsed = (httpServletRequest.getSession().getAttribute("belvolix.basicAuth") != null);
				
        // user has to be admin + no basic authorization
		if((user == null) || !dataAccessor.isUserAdmin(user) || basicAuthUsed){// if user not found or is not in aministor-group or used basicAuth --> not allowed
			// The null check comes first, so isUserAdmin is never called with null. A session
			// carrying belvolix.basicAuth is refused even for an admin. getSession() creates a
			// session when none exists, and the attribute is then absent. The refusal is a normal
			// JSON reply with success=false, not an HTTP error status.
			sendJSONAnswer(false, "User not authorized", httpServletResp);
			// Returning here keeps every handler below from running for a caller who failed the
			// check.
			return;
		}
		
	    // These are independent ifs, not else-ifs. Only the presence of a parameter counts and its
	    // value is ignored; every action present runs in the order written here. Each handler
	    // writes its own JSON to the same response, so two action parameters in one request
	    // produce two JSON objects back to back. The client is expected to send one action per
	    // request.
	    if(httpServletRequest.getParameter("activateSynch") != null) {
	    	handleActivateSynch(httpServletRequest, httpServletResp);
	    }
	    // synchronizable and synchronizableWrite are separate flags, each stored by its own
	    // action.
	    if(httpServletRequest.getParameter("activateSynchWrite") != null) {
	    	handleActivateSynchWrite(httpServletRequest, httpServletResp);
	    }
	    // sameuseractivate and alreadyExisting store the same two settings, read from differently
	    // named fields.
	    if(httpServletRequest.getParameter("sameuseractivate") != null) {
	        handleSameUserActivateRequest(httpServletRequest, httpServletResp);
	    }
	    // This action calls another instance over HTTP before replying, so its reply waits on that
	    // remote call.
	    if(httpServletRequest.getParameter("getsharedsettings") != null) {
	        getSettingsFromOtherAddOn(httpServletRequest, httpServletResp);
	    }
	    // serverQuestion and server both write the server URL and the fallback settings. The first
	    // clears them for the hosted setup, and the second sets them from the form after testing
	    // them.
	    if(httpServletRequest.getParameter("serverQuestion") != null) {
	        handleServerQuestionRequest(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("server") != null) {
	        handleServerRequest(httpServletRequest, httpServletResp);
	    }
	    // Refuses a request that would enable no sign-in method at all.
	    if(httpServletRequest.getParameter("methods") != null) {
	        handle2FAMethodsRequest(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("extern") != null) {
	        handleExternRequest(httpServletRequest, httpServletResp);
	    }
	    // autoid and sameusernext run identical code on the same field names.
	    if(httpServletRequest.getParameter("autoid") != null) {
	        handleAutoIDRequest(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("alreadyExisting") != null) {
	        handleAlreadyExistingRequest(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("sameusernext") != null) {
	        handleSameUserNextRequest(httpServletRequest, httpServletResp);
	    }
	    // Group creation happens only when the createGroups field is "true"; otherwise only a flag
	    // is stored.
	    if(httpServletRequest.getParameter("groupQuestion") != null) {
	        handleGroupQuestionRequest(httpServletRequest, httpServletResp);
	    }
	    // The five add-admin-to-* actions differ only in which accessor method adds the current
	    // admin to a group and in the group name used in error texts.
	    if(httpServletRequest.getParameter("add-admin-to-passwordless") != null) {
	    	addAdminToPasswordless(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("add-admin-to-twostep") != null) {
	    	addAdminToTwoStep(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("add-admin-to-mailotp") != null) {
	    	addAdminToMailOTP(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("add-admin-to-totp") != null) {
	    	addAdminToTOTP(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("add-admin-to-fido") != null) {
	    	addAdminToFIDO(httpServletRequest, httpServletResp);
	    }
	    // get-data-for-admin, check-admin-2fa, check-admin-secsignid and get-groups-with-options
	    // only read data and store nothing.
	    if(httpServletRequest.getParameter("get-data-for-admin") != null) {
	    	getDataForAdminUser(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("check-admin-2fa") != null) {
	    	checkAdminIsIn2FAGroup(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("check-admin-secsignid") != null) {
	    	checkAdminIsInBelvoLixGroup(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("get-groups-with-options") != null) {
	    	getGroupsWithOptions(httpServletRequest, httpServletResp);
	    }
	    // admin-save-already-id validates the wished ID before storing it; admin-save-created-id
	    // stores it without any check.
	    if(httpServletRequest.getParameter("admin-save-already-id") != null) {
	    	saveAlreadyIDForAdmin(httpServletRequest, httpServletResp);
	    }
	    if(httpServletRequest.getParameter("admin-save-created-id") != null) {
	    	saveCreatedIDForAdmin(httpServletRequest, httpServletResp);
	    }
	    // tutDone is the action that clears the first-start flag.
	    if(httpServletRequest.getParameter("tutDone") != null) {
	    	saveTutorialDone(httpServletRequest, httpServletResp);
	    }
   }
   // handle for activate request (admin wants to synch plugin settings)
   private void handleActivateSynch(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
   	// Boolean.parseBoolean is true only for "true" in any letter case. "yes", "1" and a missing
   	// field (null) all give false, so a request without synchronizable stores false.
   	boolean synchronizable = Boolean.parseBoolean(httpServletRequest.getParameter("synchronizable")); // parse to boolean, is sent as string
		
		// save setting
		BelvoLixIDCommonStaticAccessor.saveSynchronizable(synchronizable);
			
		// The save declares no checked exception, so the handler reports success whenever that
		// call returns.
		sendJSONAnswer(true, null, httpServletResp);  
   }
   // handle for activate request for synch of write settings (admin wants to synch plugin settings)
   private void handleActivateSynchWrite(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
   	// Same parsing rule: a missing synchronizableWrite field stores false instead of keeping the
   	// old value.
   	boolean synchronizableWrite = Boolean.parseBoolean(httpServletRequest.getParameter("synchronizableWrite")); // parse to boolean, is sent as string
		
		// save setting
		BelvoLixIDCommonStaticAccessor.saveSynchronizableWrite(synchronizableWrite);
			
		sendJSONAnswer(true, null, httpServletResp);
   }
   // handle for one step request (admin wants to save same user properties, was already existing or was created)
   private void handleSameUserActivateRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // Both flags follow parseBoolean, so leaving out either field disables that option instead
       // of leaving it unchanged.
       boolean enableCreate = Boolean.parseBoolean(httpServletRequest.getParameter("allowCreate"));
       boolean enableExisting = Boolean.parseBoolean(httpServletRequest.getParameter("allowExisting"));
       
       // save general settings
       BelvoLixIDCommonStaticAccessor.saveAllowUserCreate(enableCreate);
       // The two flags are saved independently; no combination is rejected, including both false.
       BelvoLixIDCommonStaticAccessor.saveAllowUserExisting(enableExisting);

       // answer success
       sendJSONAnswer(true, null, httpServletResp);       
   }
   // import settings shared by another add-on
   private void getSettingsFromOtherAddOn(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // A new client with the builder's default configuration is built for each import request.
       CloseableHttpClient httpClient = HttpClientBuilder.create().build();
       
       // Only JSONException is caught at this level. It can come from the reply body or from a
       // missing success or settings key; it is logged, and no reply is written for this action.
       try{
           // get baseurl from other add-on
           String baseUrl = httpServletRequest.getParameter("addon-base-url");
           
           // get otp
           String otpFromPara = httpServletRequest.getParameter("otp");
           
           // check end of base url
           if(!baseUrl.endsWith("/")){
               baseUrl = baseUrl + "/";
           }
           
           // build json object to send
           JSONObject requestObject = new JSONObject();
           // The otp is forwarded as given. org.json drops a key put with a null value, so a
           // missing otp field sends an empty JSON object.
           requestObject.put("otp", otpFromPara);
           
           // build entity
           StringEntity entity = new StringEntity(requestObject.toString());
           
           // build post
           HttpPost httpPost = new HttpPost(baseUrl+"plugins/servlet/secsignsharesetting");
           // The body holds a JSON string, but a StringEntity built without a content type goes
           // out with its default text/plain type.
           httpPost.setEntity(entity);
                      
           // Only an unknown host or a protocol error becomes the URL error reply here. Other
           // IOExceptions from execute or from reading the body propagate out of doPost.
           try{
               // send
               HttpResponse response = httpClient.execute(httpPost);
               
               // check success
               if(response.getStatusLine().getStatusCode() == 200){
                   // check returned json
                   HttpEntity entityResponse = response.getEntity();
                   
                   // read json
                   JSONObject answer = new JSONObject(EntityUtils.toString(entityResponse));
               
                   // The reply must hold a boolean success. When that is true, it must also hold a
                   // settings object, which is stored as a whole and also turned into the sorted
                   // change map that goes back to the client.
                   logger.debug(BelvoLixIDLoggingHelper.jsonTOString(answer));
                   
                   // check success
                   if(answer.getBoolean("success")){
                       // save setting
                       BelvoLixIDCommonStaticAccessor.saveSettingsFromJSON(answer);
                       
                       // write changes to handable core object
                       TreeMap<String, String> answerMap = BelvoLixIDCommonStaticAccessor.getChangeMapFromJSON(answer.getJSONObject("settings"));
                       
                       // send answer
                       sendJSONAnswerWithMapParameterAndSettings(true, "importedData", answerMap, null, httpServletResp, answer.getJSONObject("settings"));
                   }else{
                       // send answer
                       sendJSONAnswer(false, this.i18nResolver.getText("secsignid.tutorial.share.error.wrong.otp"), httpServletResp);
                   }
               }else{
                   // Any status other than 200 gets the same message as an unknown host, so the
                   // client cannot tell the two apart.
                   sendJSONAnswer(false, this.i18nResolver.getText("secsignid.tutorial.share.error.url"), httpServletResp);
               }           
           }catch(UnknownHostException | ClientProtocolException e){
               // send answer
               sendJSONAnswer(false, this.i18nResolver.getText("secsignid.tutorial.share.error.url"), httpServletResp);
           }
       }catch(JSONException e){
           // Only this log line records the failure, because nothing was written to the response
           // before the exception.
           logger.error("JSONException on getSettingsFromOtherAddOn");
       } 
   }
   /**
    * Ends the tutorial by clearing the first-start flag and then setting both authentication
    * flags, started first and finished second, before replying success.
    */
   private void saveTutorialDone(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // save that first start done
       BelvoLixIDCommonStaticAccessor.saveFirstStart(false);
       BelvoLixIDCommonStaticAccessor.saveAuthenticationFixStarted(); // set that authentication fix already done
       BelvoLixIDCommonStaticAccessor.saveAuthenticationFixed(); // set that authentication fix already done
       
       // answer success
       sendJSONAnswer(true, null, httpServletResp);
   }
   /**
    * Assigns a BelvoLix ID the admin already owns to the admin's own account. The checks run in
    * this order: illegal characters, duplicate within the directory, existence on the ID server.
    * Nothing is stored unless all three pass.
    */
   private void saveAlreadyIDForAdmin(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // doPost has already checked that this user is non-null and an admin.
       User user = this.dataAccessor.getUserCurrentlyLoggedIn();
       String wishID = httpServletRequest.getParameter("wishID");
       
       // check if valid
       if(BelvoLixIDCommonStaticAccessor.belvoLixIdContainsIllegalCharacters(wishID)){
           // The localized text already receives wishID as a parameter, and the ID is appended
           // once more after a space.
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.action.illegalcharacters2", new Serializable[] {wishID})+" "+wishID , httpServletResp);
           return;
       }

       // check duplicates
       Object[] duplicateCheck;
       try{
           // The user key is resolved here for the duplicate check and again before saving, each
           // time from the same user name. Any exception from the lookup or the check ends the
           // flow with the synch error before the ID server is contacted.
           duplicateCheck = this.dataAccessor.checkDuplicatesWithUserKey(wishID, user.getDirectoryId(), this.dataAccessor.getUserKeyForUsername(user.getName()));
       }catch(Exception e){
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.synch"), httpServletResp);
           // The first log line joins the localized message and the suffix with no space; the
           // second logs the full stack trace.
           logger.error(e.getLocalizedMessage()+"on checkDuplicates");
           logger.error(e.getMessage(), e);
           return;
       }
       
       // duplicateCheck[0] is the duplicate flag (Boolean). duplicateCheck[1] is the conflicting
       // owner as a String, used only in the message.
       if((Boolean)duplicateCheck[0]){ // got a duplicated
           // A duplicate stops the flow before the ID server is asked. The casts assume a Boolean
           // at index 0 and a String at index 1 of duplicateCheck.
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.action.duplicate2", new Serializable[] {wishID, (String)duplicateCheck[1]})+" "+wishID, httpServletResp);
           return;
       }
       
       // check at server
       try{
           // There are three outcomes: true continues, false means the server does not know the
           // ID, and an exception maps to either an unreachable server (IOException) or a REST
           // error.
           if(!BelvoLixIDServerRESTConnector.checkBelvoLixID(wishID)){
               sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.secsignid.notexisting")+" "+wishID , httpServletResp);
               return;
           }
           
       }catch(IOException e){
           // Neither failure stores anything, because every write comes after this block.
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.server.notreached"), httpServletResp);   
           logger.error(e.getMessage(), e);
           return;
       } catch (BelvoLixIDRESTException e) {
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest"), httpServletResp);  
           logger.error("BelvoLixIDRESTException on checkBelvoLixID: "+e.getMessage());
           logger.error(e.getMessage(), e);
           return;
       }
       
       // Second lookup, with the same name as the key passed to the duplicate check.
       String userKey = this.dataAccessor.getUserKeyForUsername(user.getName());
       
       // save BelvoLix ID
       try{
           // The ID is stored before the audit entry, the mails and the activated settings. If a
           // later step throws, the stored ID stays in place while the reply reports a writing
           // error.
           this.dataAccessor.saveBelvoLixIDForUserKey(userKey, user.getDirectoryId(), wishID);
           // The audit entry records the request's remote address next to the user key, directory
           // id and new ID.
           this.dataAccessor.logChangeBelvoLixIDToAuditLog(userKey, user.getDirectoryId(), wishID, httpServletRequest.getRemoteAddr());

           // check if send mail to user and admins
           if(BelvoLixIDCommonStaticAccessor.getInformUser()){
               // send mail to user
               this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), this.dataAccessor.getUserCurrentlyLoggedIn().getName(), this.dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId(), wishID);
           }
           // send info if edited affects an observed group to admin
           if(BelvoLixIDCommonStaticAccessor.getInformAdmin()){
               // Mail to the inform group goes out only when the inform-admin setting is on and
               // isUserObserved accepts the admin's group mapping keys.
               if(BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                   // send mail to inform group
                   this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), this.dataAccessor.getUserCurrentlyLoggedIn().getName(), this.dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId(), wishID);
               }
               
           }
           
           // A freshly constructed activated-settings object is saved for the user key as the
           // final write of this sequence.
           BelvoLixID2FAActivatedSettings activatedSettings = new BelvoLixID2FAActivatedSettings();
           this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);  
                      
       }catch(Exception e){
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.tutorial.qrshow.admin.error.writing"), httpServletResp);
           logger.error(e.getMessage(), e);
           return;
       }    
       
       // Reached only after every check and every write above has passed.
       sendJSONAnswer(true, null, httpServletResp);
   }
   
   /**
    * Writes, audits, mails and saves activated settings in the same order as
    * saveAlreadyIDForAdmin, but runs none of its checks: no illegal-character test, no duplicate
    * check and no ID server lookup.
    */
   private void saveCreatedIDForAdmin(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       User user = this.dataAccessor.getUserCurrentlyLoggedIn();
       String wishID = httpServletRequest.getParameter("wishID");
       // This lookup sits outside the try, so an exception from it propagates instead of becoming
       // the writing-error reply.
       String userKey = this.dataAccessor.getUserKeyForUsername(user.getName());
       
       // save BelvoLix ID
       try{
           // Any exception from here on, including one from mail sending, gives the writing-error
           // reply; writes already done stay stored.
           this.dataAccessor.saveBelvoLixIDForUserKey(userKey, user.getDirectoryId(), wishID);        
           this.dataAccessor.logChangeBelvoLixIDToAuditLog(userKey, user.getDirectoryId(), wishID, httpServletRequest.getRemoteAddr());        

           // check if send mail to user and admins
           if(BelvoLixIDCommonStaticAccessor.getInformUser()){
               // send mail to user
               this.dataAccessor.mailChangeBelvoLixIDToUser(userKey, user.getDirectoryId(), this.dataAccessor.getUserCurrentlyLoggedIn().getName(), this.dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId(), wishID);
           }
           // send info if edited affects an observed group to admin
           if(BelvoLixIDCommonStaticAccessor.getInformAdmin()){
               // Same double condition as in saveAlreadyIDForAdmin: the inform-admin setting must
               // be on and the user's group mapping keys must be observed.
               if(BelvoLixIDCommonStaticAccessor.isUserObserved(this.dataAccessor.getGroupMappingKeysForUserKey(userKey, user.getDirectoryId()))){
                   // send mail to inform group
                   this.dataAccessor.mailChangeBelvoLixIDToInformGroup(userKey, user.getDirectoryId(), this.dataAccessor.getUserCurrentlyLoggedIn().getName(), this.dataAccessor.getUserCurrentlyLoggedIn().getDirectoryId(), wishID);
               }
               
           }
           
           BelvoLixID2FAActivatedSettings activatedSettings = new BelvoLixID2FAActivatedSettings();
           this.dataAccessor.save2FAActivatedSettingsForUserKey(userKey, user.getDirectoryId(), activatedSettings);
           
       }catch(Exception e){
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.tutorial.qrshow.admin.error.writing"), httpServletResp);
           logger.error(e.getMessage(), e);
           return;
       }    
       
       sendJSONAnswer(true, null, httpServletResp);
   }
   /**
    * Replies with each group mapping key and its activation state as text, under mappings in a
    * success object.
    */
   private void getGroupsWithOptions(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // Starts as an empty map, so a directory failure below still yields success=true with an
       // empty mappings object rather than an error.
       HashMap<String, BelvoLixID2FASettings> mappings = new HashMap<String, BelvoLixID2FASettings>();
       
       // get activated mappings
       try {
           mappings = this.dataAccessor.getGroupMappingsWithOptions();
       } catch (OperationFailedException e) {
           // Each of the three exceptions is only logged together with its stack trace; the reply
           // gives no sign that the lookup failed.
           logger.error("OperationFailedException on getGroupsWithOptions on TutorialServlet");
           logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
       } catch (InvalidAuthenticationException e) {
           logger.error("InvalidAuthenticationException on getGroupsWithOptions on TutorialServlet");
           logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
       } catch (ApplicationPermissionException e) {
           logger.error("ApplicationPermissionException on getGroupsWithOptions on TutorialServlet");
           logger.error(BelvoLixIDCommonStaticAccessor.getStackTraceOfError(e));
       }
               
       HashMap<String, String> toSend = new HashMap<String, String>();
       for(Map.Entry<String, BelvoLixID2FASettings> entry : mappings.entrySet()){
           // Only getActivatedAsString of each settings object is sent; the other options stay on
           // the server side.
           toSend.put(entry.getKey(), entry.getValue().getActivatedAsString());
       }
       
       // return should be okay
       JSONObject answerObject = new JSONObject();
       
       try {
           answerObject.put("success", true);
           // org.json turns the HashMap into a nested JSON object whose key order is not fixed.
           answerObject.put("mappings", toSend);
           
           httpServletResp.setContentType("application/json");
           httpServletResp.getWriter().write(answerObject.toString());
       } catch (Exception e) {
           logger.error("Exception on success msg with reason: "+e.getMessage(), e);
           // If building or writing fails, the client gets HTTP 400 with the exception message
           // instead of JSON.
           httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
           return;
       }
       
       
       
   }
   
   /**
    * success=true means the check ran. The real answer is in "isInBelvoLixGroups". Directory errors
    * come back as success=false with the exception text.
    */
   private void checkAdminIsInBelvoLixGroup(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       try {
           // The accessor works out the logged-in admin itself. Both branches send success=true
           // and differ only in the boolean.
           if(this.dataAccessor.checkLoggedinAdminIsInBelvoLixGroup()){
               sendJSONAnswerWithBooleanParameter(true, "isInBelvoLixGroups", true, null, httpServletResp);
           }else{
               sendJSONAnswerWithBooleanParameter(true, "isInBelvoLixGroups", false, null, httpServletResp);
           }
       } catch (OperationFailedException e) {
           // Errors use fixed English text plus the exception message rather than i18nResolver.
           // Unchecked exceptions are not caught here and leave doPost.
           sendJSONAnswer(false, "OperationFailedException on checking admin in BelvoLix group: "+e.getMessage(), httpServletResp);
       } catch (ApplicationPermissionException e) {
           sendJSONAnswer(false, "ApplicationPermissionException on checking admin in BelvoLix group: "+e.getMessage(), httpServletResp);
       } catch (InvalidAuthenticationException e) {
           sendJSONAnswer(false, "InvalidAuthenticationException on checking admin in BelvoLix group: "+e.getMessage(), httpServletResp);
       } catch (DirectoryNotFoundException e) {
           sendJSONAnswer(false, "DirectoryNotFoundException on checking admin in BelvoLix group: "+e.getMessage(), httpServletResp);
       }
   }
   /**
    * Same structure as the BelvoLix-group check. The answer is in "isIn2FaGroups".
    */
   private void checkAdminIsIn2FAGroup(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       try {
           // Same pattern: only the four listed directory exceptions become success=false, and
           // both normal branches send success=true.
           if(this.dataAccessor.checkLoggedinAdminIsIn2FAGroup()){
               sendJSONAnswerWithBooleanParameter(true, "isIn2FaGroups", true, null, httpServletResp);
           }else{
               sendJSONAnswerWithBooleanParameter(true, "isIn2FaGroups", false, null, httpServletResp);
           }
       } catch (OperationFailedException e) {
           sendJSONAnswer(false, "OperationFailedException on checking admin in 2FA group: "+e.getMessage(), httpServletResp);
       } catch (ApplicationPermissionException e) {
           sendJSONAnswer(false, "ApplicationPermissionException on checking admin in 2FA group: "+e.getMessage(), httpServletResp);
       } catch (InvalidAuthenticationException e) {
           sendJSONAnswer(false, "InvalidAuthenticationException on checking admin in 2FA group: "+e.getMessage(), httpServletResp);
       } catch (DirectoryNotFoundException e) {
           sendJSONAnswer(false, "DirectoryNotFoundException on checking admin in 2FA group: "+e.getMessage(), httpServletResp);
       }
   }
   /**
    * Reports which sign-in methods the admin's 2FA settings allow, as six booleans plus a short
    * form of the methods.
    */
   private void getDataForAdminUser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       try {
           User user = this.dataAccessor.getUserCurrentlyLoggedIn();
           String userKey = this.dataAccessor.getUserKeyForUsername(user.getName());
           // The lookup and the comparisons share the outer try, so directory exceptions here
           // become a success=false reply carrying the exception text.
           BelvoLixID2FASettings settingsForAdmin = this.dataAccessor.get2FASettingsFromUserKey(userKey, user.getDirectoryId());

           // create bool check
           boolean pwdAllowed = settingsForAdmin.getPwdAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
           // Each flag is true only when the stored value equals
           // BelvoLixIDCommonConstants.AuthIsAllowed; any other value counts as not allowed.
           boolean passwordlessAllowed = settingsForAdmin.getPasswordlessAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
           boolean twoStepAllowed = settingsForAdmin.getTwoStepAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
           boolean totpAllowed = settingsForAdmin.getTotpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
           boolean mailOTPAllowed = settingsForAdmin.getMailOtpAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
           boolean fidoAllowed = settingsForAdmin.getFidoAllowed().equals(BelvoLixIDCommonConstants.AuthIsAllowed);
           
           // return should be okay
           JSONObject answerObject = new JSONObject();
           
           try {
               answerObject.put("success", true);
               // Reply names differ from the getter names. For example, getPasswordlessAllowed is
               // sent as ispwdless, and getMailOtpAllowed is sent as ismailotp.
               answerObject.put("ispwdallowed", pwdAllowed);
               answerObject.put("ispwdless", passwordlessAllowed);
               answerObject.put("istwostep", twoStepAllowed);
               answerObject.put("ismailotp", mailOTPAllowed);
               answerObject.put("istotp", totpAllowed);
               answerObject.put("isfido", fidoAllowed);
               // settingsForAdmin carries the short form from BelvoLixIDMappingUtils for the same
               // settings, sent alongside the booleans.
               answerObject.put("settingsForAdmin", BelvoLixIDMappingUtils.getShortFormOf2FAMethods(settingsForAdmin));
               
               httpServletResp.setContentType("application/json");
               httpServletResp.getWriter().write(answerObject.toString());
           } catch (Exception e) {
               logger.error("Exception on success msg '"+e+"' with reason: "+e.getMessage(), e);
               // A build or write failure is answered with HTTP 400 and does not reach the
               // directory catches below.
               httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
               return;
           }
       } catch (OperationFailedException e){
           // These outer catches cover only the lookup and the comparisons above the inner try.
           sendJSONAnswer(false, "OperationFailedException on checking data for admin: "+e.getMessage(), httpServletResp);
       } catch (ApplicationPermissionException e){
           sendJSONAnswer(false, "ApplicationPermissionException on checking data for admin: "+e.getMessage(), httpServletResp);
       } catch (InvalidAuthenticationException e){
           sendJSONAnswer(false, "InvalidAuthenticationException on checking data for admin: "+e.getMessage(), httpServletResp);
       } catch (DirectoryNotFoundException e){
           sendJSONAnswer(false, "DirectoryNotFoundException on checking data for admin: "+e.getMessage(), httpServletResp);
       }
   }
   
   /**
    * Adds the logged-in admin to the passwordless group. Any of the six listed exceptions stops
    * the flow with success=false, and success=true is sent only after the add call returns.
    */
   private void addAdminToPasswordless(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       try {
           User user = this.dataAccessor.getUserCurrentlyLoggedIn();
           // The user key is resolved from the user name and paired with the user's directory id,
           // the same addressing used by the other add-admin handlers.
           this.dataAccessor.addUserToPasswordless(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId());
       } catch (UserNotFoundException e) {
           sendJSONAnswer(false, "UserNotFoundException on adding admin to passwordless group: "+e.getMessage(), httpServletResp);
           return;
       } catch (GroupNotFoundException e) {
           sendJSONAnswer(false, "GroupNotFoundException on adding admin to passwordless group: "+e.getMessage(), httpServletResp);
           return;
       } catch (DirectoryPermissionException e) { 
           sendJSONAnswer(false, "DirectoryPermissionException on adding admin to passwordless group: "+e.getMessage(), httpServletResp);
           return;
       } catch (DirectoryNotFoundException e) {
           sendJSONAnswer(false, "DirectoryNotFoundException on adding admin to passwordless group: "+e.getMessage(), httpServletResp);
           return;
       } catch (OperationFailedException e) {
           sendJSONAnswer(false, "OperationFailedException on adding admin to passwordless group: "+e.getMessage(), httpServletResp);
           return;
       } catch (ReadOnlyGroupException e) {
           sendJSONAnswer(false, "ReadOnlyGroupException on adding admin to passwordless group: "+e.getMessage(), httpServletResp);
           return;
       }
       
       sendJSONAnswer(true, null, httpServletResp);
   }
   /**
    * Same flow as addAdminToPasswordless, using addUserToTwoStep; only that call and the group
    * name in the error texts differ.
    */
   private void addAdminToTwoStep(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       try {
           User user = this.dataAccessor.getUserCurrentlyLoggedIn();
           this.dataAccessor.addUserToTwoStep(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId());
       } catch (UserNotFoundException e) {
           sendJSONAnswer(false, "UserNotFoundException on adding admin to twostep group: "+e.getMessage(), httpServletResp);
           return;
       } catch (GroupNotFoundException e) {
           sendJSONAnswer(false, "GroupNotFoundException on adding admin to twostep group: "+e.getMessage(), httpServletResp);
           return;
       } catch (DirectoryPermissionException e) { 
           sendJSONAnswer(false, "DirectoryPermissionException on adding admin to twostep group: "+e.getMessage(), httpServletResp);
           return;
       } catch (DirectoryNotFoundException e) {
           sendJSONAnswer(false, "DirectoryNotFoundException on adding admin to twostep group: "+e.getMessage(), httpServletResp);
           return;
       } catch (OperationFailedException e) {
           sendJSONAnswer(false, "OperationFailedException on adding admin to twostep group: "+e.getMessage(), httpServletResp);
           return;
       } catch (ReadOnlyGroupException e) {
           sendJSONAnswer(false, "ReadOnlyGroupException on adding admin to twostep group: "+e.getMessage(), httpServletResp);
           return;
       }
       
       sendJSONAnswer(true, null, httpServletResp);
   }
   /**
    * Same flow as addAdminToPasswordless, using addUserToMailOTP.
    */
   private void addAdminToMailOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       try {
           User user = this.dataAccessor.getUserCurrentlyLoggedIn();
           this.dataAccessor.addUserToMailOTP(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId());
       } catch (UserNotFoundException e) {
           sendJSONAnswer(false, "UserNotFoundException on adding admin to mailotp group: "+e.getMessage(), httpServletResp);
           return;
       } catch (GroupNotFoundException e) {
           sendJSONAnswer(false, "GroupNotFoundException on adding admin to mailotp group: "+e.getMessage(), httpServletResp);
           return;
       } catch (DirectoryPermissionException e) { 
           sendJSONAnswer(false, "DirectoryPermissionException on adding admin to mailotp group: "+e.getMessage(), httpServletResp);
           return;
       } catch (DirectoryNotFoundException e) {
           sendJSONAnswer(false, "DirectoryNotFoundException on adding admin to mailotp group: "+e.getMessage(), httpServletResp);
           return;
       } catch (OperationFailedException e) {
           sendJSONAnswer(false, "OperationFailedException on adding admin to mailotp group: "+e.getMessage(), httpServletResp);
           return;
       } catch (ReadOnlyGroupException e) {
           sendJSONAnswer(false, "ReadOnlyGroupException on adding admin to mailotp group: "+e.getMessage(), httpServletResp);
           return;
       }
       
       sendJSONAnswer(true, null, httpServletResp);
   }
   /**
    * Same flow as addAdminToPasswordless, using addUserToTOTP.
    */
   private void addAdminToTOTP(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       try {
           User user = this.dataAccessor.getUserCurrentlyLoggedIn();
           this.dataAccessor.addUserToTOTP(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId());
       } catch (UserNotFoundException e) {
           sendJSONAnswer(false, "UserNotFoundException on adding admin to totp group: "+e.getMessage(), httpServletResp);
           return;
       } catch (GroupNotFoundException e) {
           sendJSONAnswer(false, "GroupNotFoundException on adding admin to totp group: "+e.getMessage(), httpServletResp);
           return;
       } catch (DirectoryPermissionException e) { 
           sendJSONAnswer(false, "DirectoryPermissionException on adding admin to totp group: "+e.getMessage(), httpServletResp);
           return;
       } catch (DirectoryNotFoundException e) {
           sendJSONAnswer(false, "DirectoryNotFoundException on adding admin to totp group: "+e.getMessage(), httpServletResp);
           return;
       } catch (OperationFailedException e) {
           sendJSONAnswer(false, "OperationFailedException on adding admin to totp group: "+e.getMessage(), httpServletResp);
           return;
       } catch (ReadOnlyGroupException e) {
           sendJSONAnswer(false, "ReadOnlyGroupException on adding admin to totp group: "+e.getMessage(), httpServletResp);
           return;
       }
       
       sendJSONAnswer(true, null, httpServletResp);
   }
   /**
    * Same flow as addAdminToPasswordless, using addUserToFIDO.
    */
   private void addAdminToFIDO(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       try {
           User user = this.dataAccessor.getUserCurrentlyLoggedIn();
           this.dataAccessor.addUserToFIDO(this.dataAccessor.getUserKeyForUsername(user.getName()), user.getDirectoryId());
       } catch (UserNotFoundException e) {
           sendJSONAnswer(false, "UserNotFoundException on adding admin to fido group: "+e.getMessage(), httpServletResp);
           return;
       } catch (GroupNotFoundException e) {
           sendJSONAnswer(false, "GroupNotFoundException on adding admin to fido group: "+e.getMessage(), httpServletResp);
           return;
       } catch (DirectoryPermissionException e) { 
           sendJSONAnswer(false, "DirectoryPermissionException on adding admin to fido group: "+e.getMessage(), httpServletResp);
           return;
       } catch (DirectoryNotFoundException e) {
           sendJSONAnswer(false, "DirectoryNotFoundException on adding admin to fido group: "+e.getMessage(), httpServletResp);
           return;
       } catch (OperationFailedException e) {
           sendJSONAnswer(false, "OperationFailedException on adding admin to fido group: "+e.getMessage(), httpServletResp);
           return;
       } catch (ReadOnlyGroupException e) {
           sendJSONAnswer(false, "ReadOnlyGroupException on adding admin to fido group: "+e.getMessage(), httpServletResp);
           return;
       }
       
       sendJSONAnswer(true, null, httpServletResp);
   }
   
   /**
    * Records the admin's choice about creating groups. The groups-created flag is set to true only
    * after creation returned without an exception.
    */
   private void handleGroupQuestionRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // A missing or non-"true" createGroups takes the else branch, which stores false without
       // touching the directory.
       boolean createGroups = Boolean.parseBoolean(httpServletRequest.getParameter("createGroups"));
       
       // create groups if wanted
       if(createGroups){
           try {
               // If creation throws, this handler does not save the flag, and the reply carries
               // the exception name and message.
               this.dataAccessor.createGroupsWithSettings();
               // save settings
               BelvoLixIDCommonStaticAccessor.saveGroupsCreated(true);
           } catch (InvalidGroupException e) {
               sendJSONAnswer(false, "InvalidGroupException on creating groups: "+e.getMessage(), httpServletResp);
               return;
           } catch (DirectoryPermissionException e) {
               sendJSONAnswer(false, "DirectoryPermissionException on creating groups: "+e.getMessage(), httpServletResp);
               return;
           } catch (DirectoryNotFoundException e) {
               sendJSONAnswer(false, "DirectoryNotFoundException on creating groups: "+e.getMessage(), httpServletResp);
               return;
           } catch (OperationFailedException e) {
               sendJSONAnswer(false, "OperationFailedException on creating groups: "+e.getMessage(), httpServletResp);
               return;
           } catch (GroupNotFoundException e) {
               sendJSONAnswer(false, "GroupNotFoundException on creating groups: "+e.getMessage(), httpServletResp);
               return;
           } catch (ApplicationPermissionException e) {
               sendJSONAnswer(false, "ApplicationPermissionException on creating groups: "+e.getMessage(), httpServletResp);
               return;
           } catch (InvalidAuthenticationException e) {
               sendJSONAnswer(false, "InvalidAuthenticationException on creating groups: "+e.getMessage(), httpServletResp);
               return;
           }
       }else{
           // remember that groups were not created
           BelvoLixIDCommonStaticAccessor.saveGroupsCreated(false);
       }    
       
       // everything's good
       sendJSONAnswer(true, null, httpServletResp);
   }
   
   /**
    * Stores the auto-fill options, validating the pattern only when fillPattern is true.
    */
   private void handleAutoIDRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // get settings
       boolean fillUsername = Boolean.parseBoolean(httpServletRequest.getParameter("fillUsername"));
       boolean fillUsernameCompany = Boolean.parseBoolean(httpServletRequest.getParameter("fillUsernameCompany"));
       boolean fillMail = Boolean.parseBoolean(httpServletRequest.getParameter("fillMail"));
       boolean fillPattern = Boolean.parseBoolean(httpServletRequest.getParameter("fillPattern"));
       
       // Example: "%username%-corp" passes, while "corp-user" fails because it has none of
       // %username%, %displayname%, %mail% or %index%. An empty or missing pattern also fails. On
       // failure nothing is saved, not even the four flags, because the return comes before every
       // save.
       if(fillPattern){
           String pattern = httpServletRequest.getParameter("pattern");
           
           if(pattern == null || pattern.equals("") || 
                   !(pattern.contains("%username%") || pattern.contains("%displayname%") || pattern.contains("%mail%") || pattern.contains("%index%"))){
               sendJSONAnswer(false, this.i18nResolver.getText("secsignid.users.pattern.illegal"), httpServletResp);
               return;
           }
           // The pattern is stored before the flags. With fillPattern false, the stored pattern is
           // left as it was and only the flag turns false.
           BelvoLixIDCommonStaticAccessor.saveAutoFillPatternPattern(pattern);
       }
       
       // save settings
       BelvoLixIDCommonStaticAccessor.saveAutoFillUsername(fillUsername);
       // The flags are saved independently, so several can be true at once and none is rejected.
       BelvoLixIDCommonStaticAccessor.saveAutoFillUsernameCompany(fillUsernameCompany);
       BelvoLixIDCommonStaticAccessor.saveAutoFillMail(fillMail);
       BelvoLixIDCommonStaticAccessor.saveAutoFillPattern(fillPattern);
       
       // everything's good
       sendJSONAnswer(true, null, httpServletResp);
   }
   
   // handle for alreadyExisting request
   private void handleAlreadyExistingRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // Same two settings as handleSameUserActivateRequest, read from allowUserCreate and
       // allowUserExisting instead.
       boolean allowUserCreate = Boolean.parseBoolean(httpServletRequest.getParameter("allowUserCreate"));       
       boolean allowUserExisting = Boolean.parseBoolean(httpServletRequest.getParameter("allowUserExisting"));
       
       // save settings
       BelvoLixIDCommonStaticAccessor.saveAllowUserCreate(allowUserCreate);
       BelvoLixIDCommonStaticAccessor.saveAllowUserExisting(allowUserExisting);
       
       // everything's good
       sendJSONAnswer(true, null, httpServletResp);
   }
   
   // handle for handleSameUserNextRequest request
   private void handleSameUserNextRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // boolean must be parsed from string
       boolean fillUsername = Boolean.parseBoolean(httpServletRequest.getParameter("fillUsername"));
       // Identical to handleAutoIDRequest, including field names, validation and save order; keep
       // the two in step if either changes.
       boolean fillUsernameCompany = Boolean.parseBoolean(httpServletRequest.getParameter("fillUsernameCompany"));
       boolean fillMail = Boolean.parseBoolean(httpServletRequest.getParameter("fillMail"));
       boolean fillPattern = Boolean.parseBoolean(httpServletRequest.getParameter("fillPattern"));
       
       if(fillPattern){
           String pattern = httpServletRequest.getParameter("pattern");
           
           // Same placeholder rule: at least one of the four placeholders must appear, or nothing
           // is saved.
           if(pattern == null || pattern.equals("") || 
                   !(pattern.contains("%username%") || pattern.contains("%displayname%") || pattern.contains("%mail%") || pattern.contains("%index%"))){
               sendJSONAnswer(false, this.i18nResolver.getText("secsignid.users.pattern.illegal"), httpServletResp);
               return;
           }
           BelvoLixIDCommonStaticAccessor.saveAutoFillPatternPattern(pattern);
       }
       
       // save settings
       BelvoLixIDCommonStaticAccessor.saveAutoFillUsername(fillUsername);
       BelvoLixIDCommonStaticAccessor.saveAutoFillUsernameCompany(fillUsernameCompany);
       BelvoLixIDCommonStaticAccessor.saveAutoFillMail(fillMail);
       BelvoLixIDCommonStaticAccessor.saveAutoFillPattern(fillPattern);
       
       // everything's good
       sendJSONAnswer(true, null, httpServletResp);
   }
   
   // handle for extern request
   private void handleExternRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // boolean must be parsed from string
       boolean disableBasicAuth = Boolean.parseBoolean(httpServletRequest.getParameter("disableBasicAuth"));
       // No validation: both flags are stored as parsed, and a missing field stores false.
       boolean disableAccessToken = Boolean.parseBoolean(httpServletRequest.getParameter("disableAccessToken"));

       // save settings
       BelvoLixIDCommonStaticAccessor.saveDisableAccessToken(disableAccessToken);
       BelvoLixIDCommonStaticAccessor.saveDisableBasicAuth(disableBasicAuth);
       
       // everything's good
       sendJSONAnswer(true, null, httpServletResp);
   }
   
   /**
    * Stores which of the five sign-in methods are enabled, refusing a request that would enable
    * none.
    */
   private void handle2FAMethodsRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // boolean must be parsed from string
       boolean passwordless = Boolean.parseBoolean(httpServletRequest.getParameter("passwordless"));
       boolean belvolix = Boolean.parseBoolean(httpServletRequest.getParameter("belvolix"));
       boolean fido = Boolean.parseBoolean(httpServletRequest.getParameter("fido"));
       boolean totp = Boolean.parseBoolean(httpServletRequest.getParameter("totp"));
       boolean mailotp = Boolean.parseBoolean(httpServletRequest.getParameter("mailotp"));
       
       // Example: passwordless=true with the other four fields absent passes and stores four false
       // flags. All five absent or false is refused, and nothing is saved.
       if(!passwordless && !belvolix && !fido && !totp && !mailotp){
           // at least one method must be enabled
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.options.auth.no"), httpServletResp);
           return;
       }

       // save settings
       BelvoLixIDCommonStaticAccessor.savePasswordlessEnabled(passwordless);
       BelvoLixIDCommonStaticAccessor.saveBelvoLixEnabled(belvolix);
       BelvoLixIDCommonStaticAccessor.saveFIDOEnabled(fido);
       BelvoLixIDCommonStaticAccessor.saveTOTPEnabled(totp);
       BelvoLixIDCommonStaticAccessor.saveMailOTPEnabled(mailotp);
       
       // everything's good
       sendJSONAnswer(true, null, httpServletResp);
   }
   
   // handle for serverQuestion request
   private void handleServerQuestionRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // Both names are required. companyName is checked first, so when both are empty the reply
       // names the company.
       String serviceName = httpServletRequest.getParameter("serviceName");
       String companyName = httpServletRequest.getParameter("companyName");
       
       // check for empty values
       if(companyName.equals("")){
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.options.companyname.error"), httpServletResp);
           return;
       }
       if(serviceName.equals("")){
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.options.servicename.error"), httpServletResp);
           return;
       }
       
       // Names are saved before the ownServer branch, so a later registration failure still leaves
       // them stored.
       BelvoLixIDCommonStaticAccessor.saveCompanyName(companyName);
       BelvoLixIDCommonStaticAccessor.saveServiceName(serviceName);
       
       // A false or missing ownServer selects the hosted setup: the server URL and the fallback
       // URL are cleared and useFallback is set to true.
       boolean ownServer = Boolean.parseBoolean(httpServletRequest.getParameter("ownServer"));

       // check if should save manual settings
       if(!ownServer){
           // remove URLs
           BelvoLixIDCommonStaticAccessor.saveServerUrl("");
           BelvoLixIDCommonStaticAccessor.saveUseFallback(true);
           BelvoLixIDCommonStaticAccessor.saveFallbackServerUrl("");
           
           // check for PIN account
           if(!BelvoLixIDCommonStaticAccessor.hasPluginPinAccount()){
               try{
                   // register
                   BelvoLixIDRESTPluginRegistrationResponse pluginRegisterResponse = BelvoLixIDServerRESTConnector.registerPlugin();
               
                   // save
                   BelvoLixIDCommonStaticAccessor.savePinAccount(new String[] {pluginRegisterResponse.getAccountName(), pluginRegisterResponse.getPassword()});
               } catch (BelvoLixIDRESTException e) {
                   // The exception text is sent as errormsg unchanged; the names and URL settings
                   // saved above stay in place.
                   logger.error(e.getMessage(), e);
                   sendJSONAnswer(false, e.getMessage(), httpServletResp);
                   return;
               } catch (BelvoLixExceptionKey e) {
                   logger.error(e.getMessage(), e);
                   sendJSONAnswer(false, e.getMessage(), httpServletResp);
                   return;
               }
           }           
       }
       
       // everything's good
       sendJSONAnswer(true, null, httpServletResp);
   }
   // handle for server request
   private void handleServerRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResp) throws IOException{
       // An empty fallback and a null pin account are the defaults when those options are off.
       String fallbackServerURL = "";
       String [] pinAccount = null;
      
       // parse all servers from page
       String serverURL = httpServletRequest.getParameter("serverURL");
       // check if has http or https
       if(!serverURL.contains("http://") && !serverURL.contains("https://")){
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.server.notreached.http")+serverURL, httpServletResp);
           logger.debug("https/https missing at server url");
           return;
       }
       
       // check server communication of main address
       logger.debug("Testing main Server URL: "+serverURL);
       boolean mainServerTest = false;
       
       try {
           // The main URL is tested before anything is saved. An exception and a false result get
           // different messages, and only the exception message puts a space before the URL.
           mainServerTest = BelvoLixIDServerRESTConnector.testBelvoLixIDServerUrl(serverURL);       
       } catch (BelvoLixIDRESTException e) {
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest")+" "+serverURL, httpServletResp);
           logger.error("BelvoLixIDRESTException on check main id server ("+serverURL+") : "+e.getMessage());
           return;
       }
       
       if(!mainServerTest){
           sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.server.notreached")+serverURL, httpServletResp);
           logger.error("serverUrl wrong");
           return;
       }
       
       // check if contains fallback
       boolean useFallback = Boolean.parseBoolean(httpServletRequest.getParameter("useFallback"));
       
       // The fallback URL is read and tested only when useFallback is true, with the same scheme
       // and reachability checks as the main URL.
       if(useFallback){
           fallbackServerURL = httpServletRequest.getParameter("fallbackServerURL");
           // check if has http or https
           if(!fallbackServerURL.contains("http://") && !fallbackServerURL.contains("https://")){
               sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.server.notreached.http")+fallbackServerURL, httpServletResp);
               logger.debug("https/https missing at fallback server url");
               return;
           }
           
           logger.debug("Testing fallback Server URL: "+fallbackServerURL);

           try {
               boolean testFallbackUrl = BelvoLixIDServerRESTConnector.testBelvoLixIDServerUrl(fallbackServerURL);
               
               if(!testFallbackUrl){
                   sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.server.notreached")+fallbackServerURL, httpServletResp);
                   logger.debug("serverUrl wrong");
                   return;
               }
               
           } catch (BelvoLixIDRESTException e) {
               sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.rest")+fallbackServerURL, httpServletResp);
               logger.error("BelvoLixIDRESTException on check fallback id server ("+fallbackServerURL+") : "+e.getMessage());
               return;
           }
       }

       
       
       // check for own pin account
       boolean ownPinAccount = Boolean.parseBoolean(httpServletRequest.getParameter("ownPinAccount"));
       // ownPinAccount true stores the submitted account. Otherwise any stored pin account is
       // deleted, including one registered by handleServerQuestionRequest.
       if(ownPinAccount){
           // get accountname and password
           String pinAccountUser = httpServletRequest.getParameter("pinAccountUser");
           String pinAccountPassword = httpServletRequest.getParameter("pinAccountPassword");
           // The array is built before the empty checks, and the user name is checked before the
           // password.
           pinAccount = new String[] {pinAccountUser, pinAccountPassword};
           
           // check for empty values
           if(pinAccountUser.equals("")){
               sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.ownpin.name"), httpServletResp);
               return;
           }
           if(pinAccountPassword.equals("")){
               sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.ownpin.password"), httpServletResp);
               return;
           }
           
           try{
               // save the account
               BelvoLixIDCommonStaticAccessor.savePinAccount(pinAccount);
           }catch(Exception e){
               sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.ownpin.save"), httpServletResp);
               logger.error(e.getClass().getName()+" on saving PinAccount "+e.getMessage(), e);
               return;
           }
       }else{
           // remove pin account
           try{
               BelvoLixIDCommonStaticAccessor.deletePinAccount();
           }catch(Exception e){
               sendJSONAnswer(false, this.i18nResolver.getText("secsignid.messages.error.ownpin.save"), httpServletResp);   
               logger.error(e.getClass().getName()+" on deleting PinAccount "+e.getMessage(), e);
               return;
           }
       }        
       
       // save server URLs
       BelvoLixIDCommonStaticAccessor.saveServerUrl(serverURL);
       BelvoLixIDCommonStaticAccessor.saveUseFallback(useFallback);
       // With useFallback false only the flag changes; a previously stored fallback URL is not
       // cleared here.
       if(useFallback){
           BelvoLixIDCommonStaticAccessor.saveFallbackServerUrl(fallbackServerURL);
       }
       
       // everything's good
       sendJSONAnswer(true, null, httpServletResp);
   }
   
   // to send JSON answer
   private void sendJSONAnswer(boolean success, String errormsg, HttpServletResponse httpServletResp) throws IOException{
       // return should be okay
       JSONObject answerObject = new JSONObject();
       
       // On success errormsg is not written into the reply; it appears only in the log if the
       // write fails.
       if(success){
       
           try {
               answerObject.put("success", true);         
               
               httpServletResp.setContentType("application/json");
               httpServletResp.getWriter().write(answerObject.toString());
           } catch (Exception e) {
               logger.error("Exception on success msg '"+errormsg+"' with reason: "+e.getMessage(), e);
               // A failed build or write is answered with HTTP 400 and the exception message.
               httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
           }
       }else{
           try {
               answerObject.put("success", false);
               answerObject.put("errormsg", errormsg);
               
               httpServletResp.setContentType("application/json");
               httpServletResp.getWriter().write(answerObject.toString());
     
           } catch (Exception e) {
               logger.error("Exception on error msg '"+errormsg+"' with reason: "+e.getMessage(), e);
               httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
           }         
       }
   }
   /**
    * Same shapes as sendJSONAnswer, plus one boolean under parameterKey on success, for example
    * {"success":true,"isIn2FaGroups":false}.
    */
   private void sendJSONAnswerWithBooleanParameter(boolean success, String parameterKey, boolean paramaterValue, String errormsg, HttpServletResponse httpServletResp) throws IOException{
       // return should be okay
       JSONObject answerObject = new JSONObject();
       
       if(success){
       
           try {
               answerObject.put("success", true); 
               answerObject.put(parameterKey, paramaterValue);
                             
               httpServletResp.setContentType("application/json");
               httpServletResp.getWriter().write(answerObject.toString());
           } catch (Exception e) {
               logger.error("Exception on success msg '"+errormsg+"' with reason: "+e.getMessage(), e);
               httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
           }
       }else{
           try {
               answerObject.put("success", false);
               answerObject.put("errormsg", errormsg);
               
               httpServletResp.setContentType("application/json");
               httpServletResp.getWriter().write(answerObject.toString());
     
           } catch (Exception e) {
               logger.error("Exception on error msg '"+errormsg+"' with reason: "+e.getMessage(), e);
               httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
           }       
       }
   }
   /**
    * On success, "answer" must be the full share reply. All five com.belvolix.share.*.enabled
    * booleans are required, and a missing one ends in the 400 path.
    */
   private void sendJSONAnswerWithMapParameterAndSettings(boolean success, String parameterKey, TreeMap<String, String> paramaterValue, String errormsg, HttpServletResponse httpServletResp, JSONObject answer) throws IOException{
       // return should be okay
       JSONObject answerObject = new JSONObject();
       
       // The only caller passes answer.getJSONObject("settings"), so the five share flags below
       // are read from that nested object.
       if(success){
       
           try {
               // check which settings are enabled
               if(answer.getBoolean("com.belvolix.share.passwordless.enabled")){
                   answerObject.put("passwordlessEnabled", true);
               }else{
                   answerObject.put("passwordlessEnabled", false);
               }
               if(answer.getBoolean("com.belvolix.share.belvolix.enabled")){
                   answerObject.put("belvolixEnabled", true);
               }else{
                   answerObject.put("belvolixEnabled", false);
               }
               if(answer.getBoolean("com.belvolix.share.fido.enabled")){
                   answerObject.put("fidoEnabled", true);
               }else{
                   answerObject.put("fidoEnabled", false);
               }
               if(answer.getBoolean("com.belvolix.share.totp.enabled")){
                   answerObject.put("totpEnabled", true);
               }else{
                   answerObject.put("totpEnabled", false);
               }
               if(answer.getBoolean("com.belvolix.share.mailotp.enabled")){
                   answerObject.put("mailotpEnabled", true);
               }else{
                   answerObject.put("mailotpEnabled", false);
               }
               
               
               answerObject.put("success", true); 
               // TreeMap keys come out in ascending order, so importedData_keys lists the changed
               // settings sorted while the map itself becomes a JSON object with no fixed key
               // order. Example: {"b":"2","a":"1"} gives ["a","b"].
               answerObject.put(parameterKey+"_keys", paramaterValue.keySet().toArray());
               answerObject.put(parameterKey, paramaterValue);
                             
               httpServletResp.setContentType("application/json");
               httpServletResp.getWriter().write(answerObject.toString());
           } catch (Exception e) {
               logger.error("Exception on success msg '"+errormsg+"' with reason: "+e.getMessage(), e);
               httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
           }
       }else{
           try {
               answerObject.put("success", false);
               answerObject.put("errormsg", errormsg);
               
               httpServletResp.setContentType("application/json");
               httpServletResp.getWriter().write(answerObject.toString());
     
           } catch (Exception e) {
               logger.error("Exception on error msg '"+errormsg+"' with reason: "+e.getMessage(), e);
               httpServletResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
           }       
       }
   }
}
