package com.veltario.solutions.externals.plist;

/**
 * Exception de formatage d'une liste de propriétés
 */
public class PropertyListFormatException extends Exception
{
	/**
	 * Initialise une nouvelle instance de la classe PropertyListFormatException avec un message en paramètre
	 * @param message Message de l'exception
	 */
	public PropertyListFormatException(String message)
	{
		// Checked exception, so callers must catch or declare it; it carries only a message.
		super(message);
	}
}
