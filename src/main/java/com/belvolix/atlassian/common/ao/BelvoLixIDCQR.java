package com.belvolix.atlassian.common.ao;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

/**
 * QR code record of a user, keyed by the mapping key; at most one per user.
 */
@Preload
public interface BelvoLixIDCQR extends RawEntity<String> {

	/**
	 * The mapping key is the primary key, so a new QR code replaces the user's row rather than
	 * adding one.
	 */
	@NotNull
	@PrimaryKey("UserName")
	String getUserName();

	void setUserName(String userName);

	/**
	 * Unlimited text, since the QR code picture can exceed the default string length.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getQrCode();

	/**
	 * The setter carries the same length, so the column stays unlimited.
	 */
	@StringLength(StringLength.UNLIMITED)
	void setQrCode(String qrCode);

	String getIdForQr();

	void setIdForQr(String idForQr);

	String getUrlForQr();

	void setUrlForQr(String urlForQr);
}
