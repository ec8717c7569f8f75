package com.belvolix.atlassian.common.data;

/**
 * Entry of the access whitelist: a request with HTTP Basic or token authentication from this IP
 * address to this URL (starting with "/", below the context path) is let through.
 */
public class BelvoLixIDWhiteListItem {

	/**
	 * The fields start as "", so toString prints no "null" unless a setter stored null.
	 */
	private String ipAddress = "";
	private String url = "";
	private String description = "";

	public BelvoLixIDWhiteListItem() {
	}

	/**
	 * @return the address, "" when none is set
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return e.g. "10.0.0.5 /rest/api/latest (build agent)", used in audit and log texts
	 */
	@Override
	public String toString() {
		return ipAddress + " " + url + " (" + description + ")";
	}
}
