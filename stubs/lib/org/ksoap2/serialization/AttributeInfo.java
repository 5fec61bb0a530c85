// Stand-in for ksoap2-android, written for this app from its own call sites (only the members it uses):
// one XML attribute (local name, String value, parser type such as "CDATA").
package org.ksoap2.serialization;

public class AttributeInfo extends PropertyInfo {
}
