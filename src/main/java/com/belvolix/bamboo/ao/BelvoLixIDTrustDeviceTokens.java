/*
 * Older trusted-device entity in table BelvoLixIDTDTok, keyed by its own string ID rather than by
 * the user, so one user may own several rows.
 */
package com.belvolix.bamboo.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("BelvoLixIDTDTok")
public interface BelvoLixIDTrustDeviceTokens extends RawEntity<String> {
  @NotNull
  @PrimaryKey
  String getId();

  void setId(String id);

  @NotNull
  String getBambooUserName();

  void setBambooUserName(String bambooUserName);

  @NotNull
  String getUserAgent();

  void setUserAgent(String userAgent);

  long getCreation();

  void setCreation(long creation);
}
