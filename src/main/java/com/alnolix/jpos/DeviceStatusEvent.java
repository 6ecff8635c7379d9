package com.alnolix.jpos;

import java.util.EventObject;

/**
 * A change of the terminal's attachment: 2001 attached, 2003 detached.
 */
public class DeviceStatusEvent extends EventObject
{
	private int m_nStatus;

	public DeviceStatusEvent(Object p_oSource, int p_nStatus)
	{
		super(p_oSource);
		m_nStatus = p_nStatus;
	}

	public int getStatus()
	{
		return m_nStatus;
	}
}
