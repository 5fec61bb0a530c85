// Stand-in for ksoap2-android, written for this app from its own call sites (only the members it uses):
// base of the app's NtlmTransport: turns an envelope into request bytes and parses a response stream into it.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public abstract class Transport {

	/** When true, requestDump and responseDump keep the XML sent and received. */
	public boolean debug;
	public String requestDump;
	public String responseDump;
	protected String url;
	protected int timeout;

	public Transport(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Sends the envelope (soapAction names the operation) with the extra HeaderProperty headers (may be null),
	 * fills envelope.bodyIn from the answer and returns a List describing the response.
	 */
	public abstract List call(String soapAction, SoapEnvelope envelope, List headers)
			throws IOException, XmlPullParserException;

	/** The envelope as UTF-8 XML bytes. */
	protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			XmlSerializer writer = XmlPullParserFactory.newInstance().newSerializer();
			writer.setOutput(out, "UTF-8");
			envelope.write(writer);
			writer.flush();
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
		byte[] data = out.toByteArray();
		if (debug) {
			requestDump = new String(data, "UTF-8");
		}
		return data;
	}

	/** Parses a response envelope from is (namespace aware) into envelope.bodyIn. */
	protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
		if (debug) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = is.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			responseDump = new String(buffer.toByteArray(), "UTF-8");
			is = new ByteArrayInputStream(buffer.toByteArray());
		}
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(is, null);
		envelope.parse(parser);
	}
}
