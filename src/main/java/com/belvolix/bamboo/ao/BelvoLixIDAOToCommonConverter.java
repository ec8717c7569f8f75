/*
 * Copies every row of the plugin's older ActiveObjects tables into the matching common entities,
 * with one public static method per table: IPs, login options, login tokens, QR data,
 * trusted-device tokens and user mappings. Each method fetches the ActiveObjects handle from the
 * static accessor and does nothing when that handle is null. Otherwise it runs one transaction
 * that reads all source rows and creates one common row for each. A row whose creation throws is
 * logged and skipped, and the loop continues. Source rows are only read, never changed or deleted,
 * and the methods share no state, so they can be called in any order.
 */
package com.belvolix.bamboo.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.belvolix.atlassian.common.ao.BelvoLixIDCIPs;
import com.belvolix.atlassian.common.ao.BelvoLixIDCLoginOptions;
import com.belvolix.atlassian.common.ao.BelvoLixIDCLoginTokens;
import com.belvolix.atlassian.common.ao.BelvoLixIDCQR;
import com.belvolix.atlassian.common.ao.BelvoLixIDCTrustDeviceTokens;
import com.belvolix.atlassian.common.ao.BelvoLixIDCUsers;
import com.belvolix.bamboo.accessor.BelvoLixIDStaticAccessor;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BelvoLixIDAOToCommonConverter {
  /**
   * Shared by all six methods; row contents go out at debug level and failures at error level.
   */
  private static final Logger logger= LoggerFactory.getLogger(BelvoLixIDAOToCommonConverter.class);

  public static void convertBelvoLixIDIPsToCommon() {
    // Read on each call, so the handle reflects the accessor's most recent construction.
    final ActiveObjects ao= BelvoLixIDStaticAccessor.getActiveObjects();
    // A null handle means the accessor has not been constructed yet; the method then returns
    // without copying anything or reporting it.
    if (ao != null) {
      // The callback's type argument is only nominal: doInTransaction always returns null, and the
      // caller ignores the result.
      ao.executeInTransaction(new TransactionCallback<BelvoLixIDIPs>() {
        @Override
        public BelvoLixIDIPs doInTransaction() {
          // find with no query returns every row of the source table, so an empty table yields no
          // copies.
          for (BelvoLixIDIPs foundAOObject : ao.find(BelvoLixIDIPs.class)) {
            // The try sits inside the loop so that one bad row costs only that row, not the rest
            // of the table.
            try {
              logger.debug(foundAOObject.getBambooUserName() + " : " + foundAOObject.getIP());
              // Values are passed by column name, so these strings must match the common entity's
              // columns; the old BambooUserName key becomes USER_NAME.
              final BelvoLixIDCIPs commonObject= ao.create(BelvoLixIDCIPs.class,
                      new DBParam("USER_NAME", foundAOObject.getBambooUserName()),
                      new DBParam("IP", foundAOObject.getIP()));
              // create has already inserted the row with the given values; save writes any field
              // changes still pending on it.
              commonObject.save();
            } catch (Exception e) {
              // Only the message is logged, not the stack trace, so the failing row can be
              // identified only through the preceding debug line.
              logger.error("Exception on saving new Object " + e.getMessage());
            }
          }
          return null;
        }
      });
    }
  }

  public static void convertBelvoLixIDLoginOptionsToCommon() {
    final ActiveObjects ao= BelvoLixIDStaticAccessor.getActiveObjects();
    if (ao != null) {
      ao.executeInTransaction(new TransactionCallback<BelvoLixIDLoginOptions>() {
        @Override
        public BelvoLixIDLoginOptions doInTransaction() {
          for (BelvoLixIDLoginOptions foundAOObject : ao.find(BelvoLixIDLoginOptions.class)) {
            try {
              logger.debug(foundAOObject.getBambooUserName() + " : " + foundAOObject.getMethodToActivate()
                      + " : " + foundAOObject.getLastMethodUsed() + " : " + foundAOObject.getTOTPActive()
                      + " : " + foundAOObject.getMailOTPActive());
              // The old table has no FIDO or BelvoLixID flags, so both start out false for every
              // copied user.
              final BelvoLixIDCLoginOptions commonObject= ao.create(BelvoLixIDCLoginOptions.class,
                       new DBParam("USER_NAME", foundAOObject.getBambooUserName()),
                       new DBParam("METHOD_TO_ACTIVATE", foundAOObject.getMethodToActivate()),
                       new DBParam("LAST_METHOD_USED", foundAOObject.getLastMethodUsed()),
                       new DBParam("TOTPACTIVE", foundAOObject.getTOTPActive()),
                       new DBParam("FIDOACTIVE", false),
                       new DBParam("SEC_SIGN_IDACTIVE", false),
                       new DBParam("MAIL_OTPACTIVE", foundAOObject.getMailOTPActive()));
              commonObject.save();
            } catch (Exception e) {
              logger.error("Exception on saving new Object " + e.getMessage());
            }
          }
          return null;
        }
      });
    }
  }

  public static void convertBelvoLixIDLoginTokensToCommon() {
    final ActiveObjects ao= BelvoLixIDStaticAccessor.getActiveObjects();
    if (ao != null) {
      ao.executeInTransaction(new TransactionCallback<BelvoLixIDLoginTokens>() {
        @Override
        public BelvoLixIDLoginTokens doInTransaction() {
          for (BelvoLixIDLoginTokens foundAOObject : ao.find(BelvoLixIDLoginTokens.class)) {
            try {
              logger.debug(foundAOObject.getBambooUserName());
              // Both OTP flags start as false in the copied token rows, whatever the user's
              // settings were in the old login options table.
              final BelvoLixIDCLoginTokens commonObject= ao.create(BelvoLixIDCLoginTokens.class,
                      new DBParam("USER_NAME", foundAOObject.getBambooUserName()),
                      new DBParam("LOGIN_TOKEN", foundAOObject.getLoginToken()),
                      new DBParam("TWO_STEP_TOKEN", foundAOObject.getTwoStepToken()),
                      new DBParam("TOTPACTIVE", false),
                      new DBParam("MAIL_OTPACTIVE", false));
              commonObject.save();
            } catch (Exception e) {
              logger.error("Exception on saving new Object " + e.getMessage());
            }
          }
          return null;
        }
      });
    }
  }

  public static void convertBelvoLixIDQRToCommon() {
    final ActiveObjects ao= BelvoLixIDStaticAccessor.getActiveObjects();
    if (ao != null) {
      ao.executeInTransaction(new TransactionCallback<BelvoLixIDQR>() {
        @Override
        public BelvoLixIDQR doInTransaction() {
          for (BelvoLixIDQR foundAOObject : ao.find(BelvoLixIDQR.class)) {
            try {
              logger.debug(foundAOObject.getBambooUserName() + " : " + foundAOObject.getQrCode() + " : "
                      + foundAOObject.getIdForQr() + " : " + foundAOObject.getUrlForQR());
              final BelvoLixIDCQR commonObject= ao.create(BelvoLixIDCQR.class,
                      new DBParam("USER_NAME", foundAOObject.getBambooUserName()),
                      new DBParam("QR_CODE", foundAOObject.getQrCode()),
                      new DBParam("ID_FOR_QR", foundAOObject.getIdForQr()),
                      new DBParam("URL_FOR_QR", foundAOObject.getUrlForQR()));
              commonObject.save();
            } catch (Exception e) {
              logger.error("Exception on saving new Object " + e.getMessage());
            }
          }
          return null;
        }
      });
    }
  }

  /**
   * A user may have several trusted-device rows, because their key is ID rather than the user
   * name.
   */
  public static void convertBelvoLixTrustDeviceTokensToCommon() {
    final ActiveObjects ao= BelvoLixIDStaticAccessor.getActiveObjects();
    if (ao != null) {
      ao.executeInTransaction(new TransactionCallback<BelvoLixIDTrustDeviceTokens>() {
        @Override
        public BelvoLixIDTrustDeviceTokens doInTransaction() {
          for (BelvoLixIDTrustDeviceTokens foundAOObject : ao.find(BelvoLixIDTrustDeviceTokens.class)) {
            try {
              logger.debug(foundAOObject.getBambooUserName() + " : "
                      + foundAOObject.getUserAgent() + " : " + foundAOObject.getCreation());
              // This is the only copy that passes the source row's ID, so each trusted-device
              // token keeps the same identifier in the common table.
              final BelvoLixIDCTrustDeviceTokens commonObject= ao.create(BelvoLixIDCTrustDeviceTokens.class,
                      new DBParam("ID", foundAOObject.getId()),
                      new DBParam("USER_NAME", foundAOObject.getBambooUserName()),
                      new DBParam("USER_AGENT", foundAOObject.getUserAgent()),
                      new DBParam("CREATION", foundAOObject.getCreation()));
              commonObject.save();
            } catch (Exception e) {
              logger.error("Exception on saving new Object " + e.getMessage());
            }
          }
          return null;
        }
      });
    }
  }

  public static void convertBelvoLixIDUsersToCommon() {
    final ActiveObjects ao= BelvoLixIDStaticAccessor.getActiveObjects();
    if (ao != null) {
      ao.executeInTransaction(new TransactionCallback<BelvoLixIDUsers>() {
        @Override
        public BelvoLixIDUsers doInTransaction() {
          for (BelvoLixIDUsers foundAOObject : ao.find(BelvoLixIDUsers.class)) {
            try {
              logger.debug(foundAOObject.getBambooUserName() + " : " + foundAOObject.getBelvoLixId());
              // The value from getBelvoLixId is stored in the SEC_SIGN_ID column of the common
              // entity.
              final BelvoLixIDCUsers commonObject= ao.create(BelvoLixIDCUsers.class,
                      new DBParam("USER_NAME", foundAOObject.getBambooUserName()),
                      new DBParam("SEC_SIGN_ID", foundAOObject.getBelvoLixId()));
              commonObject.save();
            } catch (Exception e) {
              logger.error("Exception on saving new Object " + e.getMessage());
            }
          }
          return null;
        }
      });
    }
  }
}
