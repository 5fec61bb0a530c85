// Stand-in for ksoap2-android, written for this app from its own call sites (only the members it uses):
// a SOAP Fault found as the first child of the response Body (put into SoapEnvelope.bodyIn).
package org.ksoap2;

public class SoapFault {

	/** faultstring (SOAP 1.1) or Reason/Text (SOAP 1.2) */
	public String faultstring;
}
