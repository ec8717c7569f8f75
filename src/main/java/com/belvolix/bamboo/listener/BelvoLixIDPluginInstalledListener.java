/*
 * Runs one-time settings and data migrations, then cloud PIN account setup, each time this plugin
 * is enabled. Spring calls afterPropertiesSet to register the bean with the event publisher and
 * destroy to unregister it, so onPluginEnabled only receives events between those calls. Each
 * migration is guarded by a marker key in global plugin settings. When the key is absent the step
 * runs, and the key is then set to "true", so a completed step is not repeated on later enables.
 */
package com.belvolix.bamboo.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.belvolix.atlassian.common.accessor.BelvoLixIDCommonStaticAccessor;
import com.belvolix.atlassian.common.interfaces.BelvoLixIDDataAccessor;
import com.belvolix.atlassian.common.rest.BelvoLixIDRESTPluginRegistrationResponse;
import com.belvolix.atlassian.common.rest.BelvoLixIDServerRESTConnector;
import com.belvolix.bamboo.accessor.BelvoLixIDStaticAccessor;
import com.belvolix.bamboo.ao.BelvoLixIDAOToCommonConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class BelvoLixIDPluginInstalledListener implements InitializingBean, DisposableBean {

	private static final Logger logger = LoggerFactory.getLogger(BelvoLixIDPluginInstalledListener.class);

	private final EventPublisher eventPublisher;

	private final PluginSettingsFactory pluginSettingsFactory;

	private final BelvoLixIDDataAccessor dataAccessor;

	public BelvoLixIDPluginInstalledListener(EventPublisher eventPublisher, PluginSettingsFactory pluginSettingsFactory,
			BelvoLixIDDataAccessor dataAccessor) {
		this.eventPublisher = eventPublisher;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.dataAccessor = dataAccessor;
	}

	/**
	 * Called for every enabled plugin; the key check limits work to this plugin. Steps run in the
	 * order shown, and each marker is written only after its step returns. A step that throws
	 * leaves its marker unset and is tried again on the next enable. The outer catch logs and ends
	 * the method, so every step after a failure is skipped until then.
	 */
	@EventListener
	public void onPluginEnabled(PluginEnabledEvent event) {
		try {
			if ("com.belvolix.secsignid-bamboo".equals(event.getPlugin().getKey())) {
				PluginSettings globalPluginSettings = pluginSettingsFactory.createGlobalSettings();
				Object value = globalPluginSettings.get("allToGlobal");
				// An absent marker means the legacy key copy has not yet run.
				if (value == null) {
					logger.warn("change of Settings needed");

					changeToGlobalSettings();

					globalPluginSettings.put("allToGlobal", String.valueOf(true));
					logger.warn("Wrote Settings to globalSettings");
				}
				value = globalPluginSettings.get("toDirIDMappingsWithPatternFixed");
				if (value == null) {
					logger.warn("change to dirid needed");

					// The conversion runs on its own thread, so this marker is written as soon as
					// that thread starts, whatever its outcome.
					changeToDirID();
					globalPluginSettings.put("toDirIDMappingsWithPatternFixed",
							String.valueOf(true));
					logger.warn("Wrote Mappings with dirid");
				}
				value = globalPluginSettings.get("toAllSettingsAsOne");
				if (value == null) {
					logger.warn("Change To One Attribute needed");

					dataAccessor.changeToOneAttribute();
					globalPluginSettings.put("toAllSettingsAsOne", String.valueOf(true));
					logger.warn("Change To One Attribute done");
				}
				// The six conversions run in sequence under one marker. If one throws, the marker
				// stays unset and all six run again on the next enable, including those that had
				// already finished.
				value = globalPluginSettings.get("convertToCommon");
				if (value == null) {
					logger.warn("Change To Common needed");
					BelvoLixIDAOToCommonConverter.convertBelvoLixIDIPsToCommon();
					logger.warn("Convert of IPs Done");
					BelvoLixIDAOToCommonConverter.convertBelvoLixIDLoginOptionsToCommon();
					logger.warn("Convert of LoginOptions Done");
					BelvoLixIDAOToCommonConverter.convertBelvoLixIDLoginTokensToCommon();
					logger.warn("Convert of LoginTokens Done");
					BelvoLixIDAOToCommonConverter.convertBelvoLixIDQRToCommon();
					logger.warn("Convert of QRCodes Done");
					BelvoLixIDAOToCommonConverter.convertBelvoLixTrustDeviceTokensToCommon();
					logger.warn("Convert of TrustDeviceTokens Done");
					BelvoLixIDAOToCommonConverter.convertBelvoLixIDUsersToCommon();
					logger.warn("Convert of User Done");
					globalPluginSettings.put("convertToCommon", String.valueOf(true));
					logger.warn("Change To Common done");
				}
				BelvoLixIDCommonStaticAccessor.getIPRanges();
				// The stored "no fallback" flag is inverted and saved as "use fallback" once. For
				// example, getNoFallback returning true saves useFallback as false.
				value = globalPluginSettings.get("updateUseFallback");
				if (value == null) {
					boolean valueAsBoolean = BelvoLixIDCommonStaticAccessor.getNoFallback();
					BelvoLixIDCommonStaticAccessor.saveUseFallback(!valueAsBoolean);
					globalPluginSettings.put("updateUseFallback", String.valueOf(true));
				}
				// Not behind a marker, so this check runs on every enable.
				dataAccessor.checkGroupsCreated();
				// PIN account setup happens only once first start is over and a cloud server is in
				// use. If an account already exists, the base URL from dataAccessor is pushed
				// instead.
				if (!BelvoLixIDCommonStaticAccessor.getFirstStart()
						&& BelvoLixIDCommonStaticAccessor.isUsingCloudServer()) {
					if (!BelvoLixIDCommonStaticAccessor.hasPluginPinAccount()) {
						logger.info("Trying to create a plugin PIN account.");
						// The inner catch keeps a failed registration from reaching the outer
						// catch, so the method still ends normally. No marker guards this block,
						// so the account check runs again on the next enable.
						try {
							BelvoLixIDRESTPluginRegistrationResponse pluginRegisterResponse = BelvoLixIDServerRESTConnector
									.registerPlugin();
							// Account name and password are saved as a two-element array, in that
							// order.
							BelvoLixIDCommonStaticAccessor
									.savePinAccount(new String[] { pluginRegisterResponse.getAccountName(),
											pluginRegisterResponse.getPassword() });
							logger.info("Successfully created a plugin PIN account.");
						} catch (Exception e) {
							logger.error("Plugin PIN-Account couldn't be created.");
							logger.error(e.getMessage(), e);
						}
					} else {
						String baseUrl = dataAccessor.getBaseUrl();
						BelvoLixIDCommonStaticAccessor.updateBaseUrl(baseUrl);
					}
				}

			}
		} catch (Exception e) {
			logger.error("Error on installtion of BelvoLix Plugin:" + e.getMessage(), e);
		}
	}

	/**
	 * Returns right away without joining the thread, so callers cannot tell when or whether
	 * dataAccessor.changeToDirID finished.
	 */
	private void changeToDirID() {
		new Thread() {

			@Override
			public void run() {

				dataAccessor.changeToDirID();
			}

		}.start();
	}

	/**
	 * Copies each legacy "com.belvolix.bamboo.*" key to its "com.belvolix.*" name. Keys that are
	 * absent are skipped, so existing values at the new names are kept.
	 */
	private void changeToGlobalSettings() {
		Object value = null;

		PluginSettings globalPluginSettings = pluginSettingsFactory.createGlobalSettings();

		// Legacy values are read through the factory held by BelvoLixIDStaticAccessor and written
		// through the injected factory. Both calls use createGlobalSettings.
		PluginSettings localpluginSettings = BelvoLixIDStaticAccessor.getPluginSettingsFactory().createGlobalSettings();

		value = localpluginSettings.get("com.belvolix.bamboo.idserverurl");
		if (value != null) {
			logger.debug("Saved ID Server Url on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.idserverurl", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.idserverurl.fallback");
		if (value != null) {
			logger.debug("Saved Fallback ID Server Url on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.idserverurl.fallback", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.servicename");
		if (value != null) {
			logger.debug("Saved ServiceName on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.servicename", value);
		}
		// The legacy nofallback value is stored unchanged under the usefallback name. The later
		// updateUseFallback step in onPluginEnabled saves a fresh value derived from
		// getNoFallback.
		value = localpluginSettings.get("com.belvolix.bamboo.nofallback");
		if (value != null) {
			logger.debug("Saved NoFallback Setting on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.usefallback", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.firststart");
		if (value != null) {
			logger.debug("Saved FirstStart on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.firststart", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.companyname");
		if (value != null) {
			logger.debug("Saved CompanyName on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.companyname", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.userchange");
		if (value != null) {
			logger.debug("Saved UserChange  on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.userchange", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.userestore");
		if (value != null) {
			logger.debug("Saved UseRestore on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.userestore", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.autofillusername");
		if (value != null) {
			logger.debug("Saved AutoFillUsername on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.autofillusername",
					value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.autofillusernamecompany");
		if (value != null) {
			logger.debug("Saved AutoFillUsernameCompany on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.autofillusernamecompany",
					value);
		}
		// The legacy key is read with the spelling "autofillmaill" and written as "autofillmail".
		value = localpluginSettings.get("com.belvolix.bamboo.autofillmaill");
		if (value != null) {
			logger.debug("Saved AutoFillMail on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.autofillmail", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.basicauth");
		if (value != null) {
			logger.debug("Saved BasicAuth on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.basicauth", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.synchid");
		if (value != null) {
			logger.debug("Saved Synchronizable on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.synchid", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.synchwrite");
		if (value != null) {
			logger.debug("Saved SynchronizableWrite on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.synchwrite",
					value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.safezone");
		if (value != null) {
			logger.debug("Saved SafeZone on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.safezone", value);
		}
		// The legacy key is read with the spelling "safezoneraange" and written as
		// "safezonerange".
		value = localpluginSettings.get("com.belvolix.bamboo.safezoneraange");
		if (value != null) {
			logger.debug("Saved SafeZone Range on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.safezonerange", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.noaccesspass");
		if (value != null) {
			logger.debug("Saved NoAccesspass on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.noaccesspass", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.customlogin");
		if (value != null) {
			logger.debug("Saved CustomLogin on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.customlogin", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.logincolor");
		if (value != null) {
			logger.debug("Saved Login Color on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.logincolor", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.pinuser");
		if (value != null) {
			logger.debug("Saved PinUser on new position: " + (String) value);
			globalPluginSettings.put("com.belvolix.pinuser", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.pinpassword");
		if (value != null) {
			// The password value is kept out of the log.
			logger.debug("Saved PinUserPassword on new position: ***");
			globalPluginSettings.put("com.belvolix.pinpassword", value);
		}
		value = localpluginSettings.get("com.belvolix.bamboo.patternmapping");
		if (value != null) {
			logger.debug("Saved PatternMappings on new position: " + (String) value);
			// Unlike the other keys, pattern mappings keep their "com.belvolix.bamboo." name, so
			// this put uses the same key it was read from.
			globalPluginSettings.put("com.belvolix.bamboo.patternmapping", value);
		}

	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Registration lets the @EventListener method receive events; without it onPluginEnabled
		// never runs.
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		// Unregistering when the bean is destroyed stops event delivery to a discarded instance.
		eventPublisher.unregister(this);
	}

}
