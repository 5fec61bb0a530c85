// Stand-in for ksoap2-android, written for this app from its own call sites (only the members it uses):
// one HTTP request header (name, value) handed to a Transport.
package org.ksoap2;

public class HeaderProperty {

	private String key;
	private String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
