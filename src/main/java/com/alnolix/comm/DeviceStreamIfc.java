/*
 * Request/reply contract of the serial and USB HID streams: sendMsg sends a frame and returns the
 * reply.
 */
package com.alnolix.comm;

import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;

/**
 * A request/reply stream to the terminal: the serial stream and the USB HID stream.
 */
public interface DeviceStreamIfc
{
	byte[] sendMsg(Object oControlName, byte[] msg, int len) throws CommException;

	void setSurrender(boolean bOkToSurrender);

	void setTimeOut(int nTimeOut);

	int getTimeOut();

	void closeConnection(boolean forceReadParms) throws CommException;

	byte[] waitOnMsg(int amount) throws Exception;

	void setAck(boolean bAckOnly);

	boolean getAck();

	/**
	 * The listener gets DeviceStatusEvents, whose status is 2001 for attached or 2003 for
	 * detached.
	 */
	void addDeviceStatusListener(DeviceStatusListener listener);

	void setClient(MessageHandlerClient oClient);

	MessageHandlerClient getClient();

	void reSetComm(int resetpath) throws CommException;
}
