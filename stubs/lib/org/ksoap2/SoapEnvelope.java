// Stand-in for ksoap2-android, written for this app from its own call sites (only the members it uses):
// the SOAP envelope (Envelope/Header/Body framing) for SOAP 1.1 and 1.2; subclasses write and read the Body content.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {

	public static final int VER10 = 100;
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
	public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public int version;
	/** The object read from the response Body. */
	public Object bodyIn;
	/** The object written into the request Body. */
	public Object bodyOut;
	/** Accepted but not written: SOAP 1.2 forbids it on Envelope and Body. */
	public String encodingStyle;
	public String env;
	public String enc;
	public String xsi = XSI;
	public String xsd = XSD;

	public SoapEnvelope(int version) {
		this.version = version;
		if (version == VER12) {
			env = ENV2003;
			enc = ENC2003;
		} else {
			env = ENV;
			enc = ENC;
		}
	}

	/** Writes the whole envelope. */
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", xsi);
		writer.setPrefix("d", xsd);
		writer.setPrefix("c", enc);
		writer.setPrefix("v", env);
		writer.startTag(env, "Envelope");
		writer.startTag(env, "Header");
		writer.endTag(env, "Header");
		writer.startTag(env, "Body");
		writeBody(writer);
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	/** Reads a whole envelope; the first child of Body goes to bodyIn through parseBody. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Header")) {
			int depth = 1;
			while (depth > 0) {
				int type = parser.next();
				if (type == XmlPullParser.START_TAG) {
					depth++;
				} else if (type == XmlPullParser.END_TAG) {
					depth--;
				}
			}
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, env, "Body");
		if (parser.nextTag() == XmlPullParser.START_TAG) {
			parseBody(parser);
		}
	}

	protected abstract void writeBody(XmlSerializer writer) throws IOException;

	/** Called on the START_TAG of the first Body child; must consume it up to its END_TAG. */
	protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
