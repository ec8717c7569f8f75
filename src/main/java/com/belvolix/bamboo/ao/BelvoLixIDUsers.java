package com.belvolix.bamboo.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * Maps a Bamboo user name to a BelvoLixID and is preloaded, with one row per user, since the user
 * name is the primary key.
 */
@Preload
public interface BelvoLixIDUsers extends RawEntity<String> {

  @NotNull
  @PrimaryKey("BambooUserName")
  String getBambooUserName();

  void setBambooUserName(String bambooUserName);

  String getBelvoLixId();

  void setBelvoLixId(String belvoLixId);
}
