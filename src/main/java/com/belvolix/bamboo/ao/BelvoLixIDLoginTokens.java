/*
 * Older entity in table BelvoLixIDLTok that holds a login token and a two-step token per user,
 * keyed by user name; the converter copies both.
 */
package com.belvolix.bamboo.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("BelvoLixIDLTok")
public interface BelvoLixIDLoginTokens extends RawEntity<String> {
  @NotNull
  @PrimaryKey("BambooUserName")
  String getBambooUserName();

  void setBambooUserName(String bambooUserName);

  String getLoginToken();

  void setLoginToken(String loginToken);

  String getTwoStepToken();

  void setTwoStepToken(String twoStepToken);

}
