// Stand-in for ksoap2-android, written for this app from its own call sites (only the members it uses):
// the attributes of a SoapObject or SoapPrimitive, kept in insertion (document) order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class AttributeContainer {

	List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();

	public void addAttribute(String name, Object value) {
		AttributeInfo attributeInfo = new AttributeInfo();
		attributeInfo.name = name;
		attributeInfo.value = value;
		attributes.add(attributeInfo);
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	/** Copies the index-th attribute (name, namespace, type and value) into attributeInfo. */
	public void getAttributeInfo(int index, AttributeInfo attributeInfo) {
		AttributeInfo from = attributes.get(index);
		attributeInfo.name = from.name;
		attributeInfo.namespace = from.namespace;
		attributeInfo.type = from.type;
		attributeInfo.value = from.value;
	}

	public boolean hasAttribute(String name) {
		return findAttribute(name) != null;
	}

	/** Value of the named attribute; throws a RuntimeException when there is none. */
	public Object getAttribute(String name) {
		AttributeInfo attributeInfo = findAttribute(name);
		if (attributeInfo == null) {
			throw new RuntimeException("illegal attribute: " + name);
		}
		return attributeInfo.value;
	}

	public String getAttributeAsString(String name) {
		return getAttribute(name).toString();
	}

	private AttributeInfo findAttribute(String name) {
		for (AttributeInfo attributeInfo : attributes) {
			if (attributeInfo.name.equals(name)) {
				return attributeInfo;
			}
		}
		return null;
	}
}
