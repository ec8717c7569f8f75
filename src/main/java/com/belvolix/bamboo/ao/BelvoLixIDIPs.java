/*
 * Older entity that stores one IP string per Bamboo user, keyed by user name, with its columns
 * preloaded when rows are fetched.
 */
package com.belvolix.bamboo.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

@Preload
public interface BelvoLixIDIPs extends RawEntity<String> {
  @NotNull
  @PrimaryKey("BambooUserName")
  String getBambooUserName();

  void setBambooUserName(String bambooUserName);

  String getIP();

  void setIP(String ip);
}
