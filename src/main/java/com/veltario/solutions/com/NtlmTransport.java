package com.veltario.solutions.com;

import android.util.Log;

import com.veltario.solutions.ihm.DocumentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP transport posting the envelope with Apache HttpClient and answering NTLM challenges through the jcifs engine
 * (same pattern as DocumentActivity). call() returns a List whose element 0 is the HTTP status code as a String,
 * followed by the response headers as HeaderProperty.
 */
public class NtlmTransport extends Transport {

	static final String TAG = NtlmTransport.class.getSimpleName();

	/** The caller only reads the HTTP status. */
	private boolean isForCheck;
	/** Parse the response body into envelope.bodyIn. */
	private boolean parseResponse;
	private boolean ignoreBack;

	private String user;
	private String password;
	private String domain;
	private String workstation;

	private volatile HttpPost httpPost;

	/**
	 * @param url        - full service URL (http or https)
	 * @param port       - legacy argument, the port of url is used
	 * @param path       - appended to url
	 * @param timeout    - connection and socket timeout in ms
	 * @param isForCheck - the caller only wants the HTTP status
	 * @param parseResponse - parse the answer into envelope.bodyIn
	 */
	public NtlmTransport(String url, int port, String path, int timeout, boolean isForCheck, boolean parseResponse) {
		super(url + path, timeout);
		this.isForCheck = isForCheck;
		this.parseResponse = parseResponse;
	}

	/**
	 * Sets the NTLM credentials; a DOMAIN\LOGIN login gives the domain when none is passed.
	 */
	public void setCredentials(String url, String user, String password, String domain, String workstation) {
		int separator = user.indexOf('\\');
		if (separator > 0 && domain.length() == 0) {
			domain = user.substring(0, separator);
			user = user.substring(separator + 1);
		}
		this.user = user;
		this.password = password;
		this.domain = domain;
		this.workstation = workstation;
	}

	/**
	 * @param ignoreBack - true if shutDownRequest() must not abort this request
	 */
	public void setIgnoreBack(boolean ignoreBack) {
		this.ignoreBack = ignoreBack;
	}

	/**
	 * Aborts the running request (call() then ends with an IOException), unless it is marked ignoreBack.
	 */
	public void shutDownRequest() {
		if (!ignoreBack && httpPost != null) {
			Log.i(TAG, "aborting request to " + url);
			httpPost.abort();
		}
	}

	@Override
	public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
		byte[] requestData = createRequestData(envelope);
		if (debug) {
			Log.d(TAG, "request to " + url + ": " + requestDump);
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Register the JCIFS based NTLM auth scheme, used when the server answers with an NTLM challenge
		httpClient.getAuthSchemes().register("ntlm", new AuthSchemeFactory() {
			@Override
			public AuthScheme newInstance(HttpParams params) {
				return new NTLMScheme(new DocumentActivity.JCIFSEngine());
			}
		});
		httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
				new NTCredentials(user, password, workstation, domain));
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);

		HttpPost post = new HttpPost(url);
		post.setHeader("User-Agent", "ksoap2-android");
		if (envelope.version == SoapEnvelope.VER12) {
			post.setHeader("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
		} else {
			post.setHeader("Content-Type", "text/xml;charset=utf-8");
			post.setHeader("SOAPAction", "\"" + soapAction + "\"");
		}
		if (headers != null) {
			for (Object header : headers) {
				HeaderProperty headerProperty = (HeaderProperty) header;
				post.addHeader(headerProperty.getKey(), headerProperty.getValue());
			}
		}
		post.setEntity(new ByteArrayEntity(requestData));

		httpPost = post;
		List result = new ArrayList();
		try {
			HttpResponse response = httpClient.execute(post);
			int status = response.getStatusLine().getStatusCode();
			Log.i(TAG, "response status " + status + " for " + soapAction);
			result.add(String.valueOf(status));
			for (Header header : response.getAllHeaders()) {
				result.add(new HeaderProperty(header.getName(), header.getValue()));
			}
			HttpEntity entity = response.getEntity();
			// SharePoint answers SOAP faults with status 500 and the fault in the body
			if (parseResponse && !isForCheck && entity != null && (status == 200 || status == 500)) {
				parseResponse(envelope, entity.getContent());
				if (debug) {
					Log.d(TAG, "response: " + responseDump);
				}
			}
			EntityUtils.consume(entity);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
}
