/*
 * Entity keyed by a string ID that records a last access time as a long.
 */
package com.belvolix.bamboo.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

public interface BelvoLixIDSession extends RawEntity<String> {
  @NotNull
  @PrimaryKey
  String getId();

  void setId(String id);

  long getLastAccessTime();

  void setLastAccessTime(long lastAccessTime);

}
