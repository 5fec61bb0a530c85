// Stand-in for ksoap2-android, written for this app from its own call sites (only the members it uses):
// an element with attributes and ordered child elements (properties); duplicate child names are allowed.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject extends AttributeContainer {

	String namespace;
	String name;
	List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/** Adds a child element named name; value is a String, SoapObject or SoapPrimitive. */
	public SoapObject addProperty(String name, Object value) {
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.name = name;
		propertyInfo.value = value;
		properties.add(propertyInfo);
		return this;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	/** Adds o as a child element named after o; a null object is skipped. */
	public SoapObject addSoapObject(SoapObject o) {
		if (o != null) {
			PropertyInfo propertyInfo = new PropertyInfo();
			propertyInfo.name = o.name;
			propertyInfo.namespace = o.namespace;
			propertyInfo.value = o;
			properties.add(propertyInfo);
		}
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	/** Value of the first child with that name; throws a RuntimeException when there is none. */
	public Object getProperty(String name) {
		PropertyInfo propertyInfo = findProperty(name);
		if (propertyInfo == null) {
			throw new RuntimeException("illegal property: " + name);
		}
		return propertyInfo.value;
	}

	public String getPropertyAsString(String name) {
		return getProperty(name).toString();
	}

	public boolean hasProperty(String name) {
		return findProperty(name) != null;
	}

	/** Copies the index-th child (name, namespace, type and value) into propertyInfo. */
	public void getPropertyInfo(int index, PropertyInfo propertyInfo) {
		PropertyInfo from = properties.get(index);
		propertyInfo.name = from.name;
		propertyInfo.namespace = from.namespace;
		propertyInfo.type = from.type;
		propertyInfo.value = from.value;
	}

	private PropertyInfo findProperty(String name) {
		for (PropertyInfo propertyInfo : properties) {
			if (propertyInfo.name.equals(name)) {
				return propertyInfo;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (PropertyInfo propertyInfo : properties) {
			sb.append(propertyInfo.name).append('=').append(propertyInfo.value).append("; ");
		}
		return sb.append('}').toString();
	}
}
