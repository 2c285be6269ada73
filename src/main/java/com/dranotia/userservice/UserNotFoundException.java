/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.dranotia.userservice;

/**
 * Thrown by User when the directory holds no entry that matches the search filter.
 */
public class UserNotFoundException extends Exception
{
	public UserNotFoundException (String message)
	{
		super (message);
	}
}
