/*
 * Older per-user login options entity in table BelvoLixIDLOpt, one row per user name, holding two
 * method names and two flags that the converter copies.
 */
package com.belvolix.bamboo.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("BelvoLixIDLOpt")
public interface BelvoLixIDLoginOptions extends RawEntity<String> {
  @NotNull
  @PrimaryKey("BambooUserName")
  String getBambooUserName();

  void setBambooUserName(String bambooUserName);

  String getMethodToActivate();

  void setMethodToActivate(String methodToActivate);

  String getLastMethodUsed();

  void setLastMethodUsed(String lastMethodUsed);

  /**
   * Boxed Boolean, so a stored value may be null.
   */
  Boolean getTOTPActive();

  void setTOTPActive(Boolean TOTPActive);

  Boolean getMailOTPActive();

  void setMailOTPActive(Boolean MailOTPActive);
}
