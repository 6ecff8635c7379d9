package com.alnolix.api.jpos.events;

import java.util.EventObject;

/**
 * What directIO(int, int, Object) returns: the source is the data bytes of the terminal's reply.
 */
public class DirectIOData extends EventObject
{
	public DirectIOData(byte[] p_abData)
	{
		super(p_abData);
	}
}
