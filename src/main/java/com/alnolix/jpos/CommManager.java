package com.alnolix.jpos;

import java.util.Hashtable;

/**
 * Registry of the serial parameters of each client and of the streams opened per port name, so
 * that handlers on the same port share one stream.
 */
public class CommManager
{
	private static Hashtable<Object, Object> s_RS232Parms = new Hashtable<Object, Object>();
	private static Hashtable<String, Object> s_RS232Connect = new Hashtable<String, Object>();

	public static synchronized void addRS232Parms(Object p_oClient, Object p_oParms)
	{
		if (p_oParms != null)
			s_RS232Parms.put(p_oClient, p_oParms);
	}

	public static synchronized Object getRS232Parms(Object p_oClient)
	{
		return s_RS232Parms.get(p_oClient);
	}

	public static synchronized boolean isRS232ConnectEmpty()
	{
		return s_RS232Connect.isEmpty();
	}

	public static synchronized Object getRS232Connect(String p_sPortName)
	{
		return p_sPortName == null ? null : s_RS232Connect.get(p_sPortName);
	}

	public static synchronized void addRS232Connect(String p_sPortName, Object p_oConnect)
	{
		if (p_sPortName != null)
			s_RS232Connect.put(p_sPortName, p_oConnect);
	}
}
