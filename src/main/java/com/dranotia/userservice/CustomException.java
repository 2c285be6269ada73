/*
 * Carries a failure code beside the message, fixed at construction and read back through getCode.
 */
package com.dranotia.userservice;

/**
 * A failure of a preference call: a message for the log and a code such as GEN_ERROR or
 * SQL_ERROR.
 */
public class CustomException extends Exception
{
	private final String code;

	public CustomException (String message, String code)
	{
		super (message);
		this.code = code;
	}

	public String getCode ()
	{
		return code;
	}
}
