/*
 * Lists field types, each paired with the text that toString returns.
 */
package com.veltario.solutions.entities;

public enum FieldTypeEnum
{
	/**
	 * Text equals constant name except CheckDoubleBooking ("Check Double Booking") and Url
	 * ("URL").
	 */
	User("User"), UserMulti("UserMulti"), Lookup("Lookup"), LookupMulti("LookupMulti"), Choice("Choice"), Note(
			"Note"), DateTime("DateTime"), Date("Date"), RelatedItems("RelatedItems"), FreeBusy(
			"FreeBusy"), CheckDoubleBooking("Check Double Booking"), Facilities("Facilities"), BPA_CustomField(
			"BPA_CustomField"), Document("Document"), Number("Number"), Currency("Currency"), Calculated(
			"Calculated"), Boolean("Boolean"), Url("URL"),ModStat("ModStat");

	private final String name;

	private FieldTypeEnum(String s)
	{
		name = s;
	}

	/**
	 * Null gives false; otherwise an exact, case-sensitive match, so Url.equalsName("Url") is
	 * false.
	 */
	public boolean equalsName(String otherName)
	{
		return (otherName == null) ? false : name.equals(otherName);
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
