// Stand-in for ksoap2-android, written for this app from its own call sites (only the members it uses):
// writes bodyOut (a SoapObject tree) as the request Body and reads the response Body into bodyIn
// (SoapObject, SoapPrimitive or SoapFault). No xsi:type, id/root adornments or multiRefs are ever written,
// which is what the app asks for with implicitTypes = true and setAddAdornments(false).
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Writes the body element with a default namespace, so the unprefixed parameters belong to it (.NET style). */
	public boolean dotNet;
	public boolean implicitTypes;
	private boolean addAdornments = true;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		String namespace = request.namespace;
		if (dotNet) {
			writer.setPrefix("", namespace);
		} else {
			writer.setPrefix("n0", namespace);
		}
		writer.startTag(namespace, request.name);
		writeContent(writer, dotNet ? namespace : "", request);
		writer.endTag(namespace, request.name);
	}

	/** Writes the attributes and content of value; nested elements are all written unprefixed in namespace. */
	private void writeContent(XmlSerializer writer, String namespace, Object value) throws IOException {
		if (value instanceof AttributeContainer) {
			for (AttributeInfo attributeInfo : ((AttributeContainer) value).attributes) {
				writer.attribute("", attributeInfo.name, attributeInfo.value == null ? "" : attributeInfo.value.toString());
			}
		}
		if (value instanceof SoapObject) {
			for (PropertyInfo propertyInfo : ((SoapObject) value).properties) {
				writer.startTag(namespace, propertyInfo.name);
				writeContent(writer, namespace, propertyInfo.value);
				writer.endTag(namespace, propertyInfo.name);
			}
		} else if (value instanceof SoapPrimitive) {
			if (((SoapPrimitive) value).value != null) {
				writer.text(((SoapPrimitive) value).value.toString());
			}
		} else if (value != null) {
			writer.text(value.toString());
		}
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		Object body = readElement(parser);
		if (parser.getName().equals("Fault")) {
			SoapObject fault = (SoapObject) body;
			SoapFault soapFault = new SoapFault();
			if (fault.hasProperty("faultstring")) {
				soapFault.faultstring = fault.getPropertyAsString("faultstring");
			} else if (fault.hasProperty("Reason")) {
				soapFault.faultstring = ((SoapObject) fault.getProperty("Reason")).getPropertyAsString("Text");
			}
			bodyIn = soapFault;
		} else {
			bodyIn = body;
		}
	}

	/**
	 * Reads the element at the current START_TAG up to its END_TAG (names are local names, xmlns declarations
	 * are not attributes). An element with child elements, or with no text at all (blank text counts as none),
	 * gives a SoapObject; an element holding only text gives a SoapPrimitive. Both keep their attributes.
	 */
	private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (!"xmlns".equals(parser.getAttributePrefix(i)) && !"xmlns".equals(parser.getAttributeName(i))) {
				AttributeInfo attributeInfo = new AttributeInfo();
				attributeInfo.name = parser.getAttributeName(i);
				attributeInfo.namespace = parser.getAttributeNamespace(i);
				attributeInfo.type = parser.getAttributeType(i);
				attributeInfo.value = parser.getAttributeValue(i);
				attributes.add(attributeInfo);
			}
		}
		SoapObject soapObject = new SoapObject(namespace, name);
		StringBuilder text = new StringBuilder();
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG) {
				String childName = parser.getName();
				String childNamespace = parser.getNamespace();
				Object child = readElement(parser);
				PropertyInfo propertyInfo = new PropertyInfo();
				propertyInfo.name = childName;
				propertyInfo.namespace = childNamespace;
				propertyInfo.value = child;
				soapObject.properties.add(propertyInfo);
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document in " + name, parser, null);
			}
		}
		AttributeContainer result;
		if (soapObject.properties.isEmpty() && text.toString().trim().length() > 0) {
			result = new SoapPrimitive(namespace, name, text.toString());
		} else {
			result = soapObject;
		}
		result.attributes = attributes;
		return result;
	}
}
