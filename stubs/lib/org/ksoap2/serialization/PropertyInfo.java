// Stand-in for ksoap2-android, written for this app from its own call sites (only the members it uses):
// one child of a SoapObject (element name, namespace and value: String, SoapObject or SoapPrimitive).
package org.ksoap2.serialization;

public class PropertyInfo {

	public String name;
	public String namespace;
	public Object type;
	Object value;

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public Object getType() {
		return type;
	}

	@Override
	public String toString() {
		return name + " : " + value;
	}
}
