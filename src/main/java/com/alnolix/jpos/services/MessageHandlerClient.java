package com.alnolix.jpos.services;

import com.alnolix.jpos.MessageHandler;

/**
 * What the link to the terminal needs from the service it serves.
 */
public interface MessageHandlerClient
{
	BaseJposDeviceService getJposService();

	MessageHandler getMessageHandler();

	void deviceStatusChanged(int p_nStatus);
}
