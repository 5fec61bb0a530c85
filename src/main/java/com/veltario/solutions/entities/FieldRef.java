/*
 * Holds a single mutable name, null until setName is called.
 */
package com.veltario.solutions.entities;

public class FieldRef
{
	private String Name;

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		Name = name;
	}
}
