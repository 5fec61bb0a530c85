package com.veltario.solutions.entities;

/**
 * One configuration saved on the config server, as listed by the GetConfig service.
 */
public class BPAConfig {

	private String date;
	private String name;
	private boolean isDefault;
	private String description;
	private String path;
	private String url;
	private String userName;

	public BPAConfig() {

	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Absolute URL of the plist file of this configuration.
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * URL of the SharePoint site the configuration belongs to.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
