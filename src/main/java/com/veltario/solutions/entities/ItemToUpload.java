package com.veltario.solutions.entities;

/**
 * A picture waiting to be uploaded as an attachment of a list item.
 */
public class ItemToUpload {

	private Site site;
	private String listName;
	private String date;
	private String fileName;
	private String imageBase64;

	public ItemToUpload() {

	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * JPEG bytes of the picture, Base64 encoded without line breaks.
	 */
	public String getImageBase64() {
		return imageBase64;
	}

	public void setImageBase64(String imageBase64) {
		this.imageBase64 = imageBase64;
	}
}
