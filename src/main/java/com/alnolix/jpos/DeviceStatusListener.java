/*
 * Callback for the terminal's attach (2001) and detach (2003) changes.
 */
package com.alnolix.jpos;

public interface DeviceStatusListener
{
	void deviceStatusChanged(DeviceStatusEvent p_oEvent);
}
