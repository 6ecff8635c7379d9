package com.alnolix.api.jpos.events;

import java.util.EventObject;

/**
 * What directIO(int, int, Object) returns: the source is the data bytes of the terminal's reply.
 */
public class DirectIOData extends EventObject
{
	private int m_nCommand;
	private int m_nStatus;

	public DirectIOData(byte[] p_abData, int p_nCommand, int p_nStatus)
	{
		super(p_abData);
		m_nCommand = p_nCommand;
		m_nStatus = p_nStatus;
	}

	public int getCommand()
	{
		return m_nCommand;
	}

	public int getStatus()
	{
		return m_nStatus;
	}
}
