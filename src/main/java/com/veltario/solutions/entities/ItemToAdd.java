/*
 * Pairs a Field with a value and valueToSend in public fields.
 */
package com.veltario.solutions.entities;

public class ItemToAdd
{
	public Field field;
	public String value;
	public String valueToSend;
}
