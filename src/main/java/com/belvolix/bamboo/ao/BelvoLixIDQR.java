/*
 * Older preloaded entity with per-user QR data: the QR code string, an ID and a URL, keyed by user
 * name.
 */
package com.belvolix.bamboo.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

@Preload
public interface BelvoLixIDQR extends RawEntity<String> {
  @PrimaryKey("BambooUserName")
  @NotNull
  String getBambooUserName();

  void setBambooUserName(String bambooUserName);

  /**
   * A length of -1 marks the column as unlimited text.
   */
  @StringLength(-1)
  String getQrCode();

  @StringLength(-1)
  void setQrCode(String qrCode);

  String getIdForQr();

  void setIdForQr(String idForQr);

  String getUrlForQR();

  void setUrlForQr(String urlForQr);
}
