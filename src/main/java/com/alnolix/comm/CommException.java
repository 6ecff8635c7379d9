package com.alnolix.comm;

/**
 * A failure on the link to the terminal. Callers match the message texts verbatim.
 */
public class CommException extends Exception
{
	public CommException(String p_sMessage)
	{
		super(p_sMessage);
	}

	public CommException(String p_sMessage, Throwable p_oCause)
	{
		super(p_sMessage, p_oCause);
	}
}
