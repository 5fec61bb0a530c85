// Stand-in for ksoap2-android, written for this app from its own call sites (only the members it uses):
// an element holding only text, with its attributes (e.g. <Value Type="Text">x</Value>).
package org.ksoap2.serialization;

public class SoapPrimitive extends AttributeContainer {

	String namespace;
	String name;
	Object value;

	public SoapPrimitive(String namespace, String name, Object value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	/** The element text, as is. */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
