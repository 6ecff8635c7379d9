package com.alnolix.jpos.services.telium;

import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.services.MessageHandlerClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * One message handler per terminal, opened once and shared by the services that use it; it is
 * closed with its last client.
 */
public class IngDeviceManager
{
	private static Logger s_Logger = Logger.getLogger(IngDeviceManager.class);
	private static IngDeviceManager s_Instance = new IngDeviceManager();

	private Map<String, MessageHandler> m_Handlers = new HashMap<String, MessageHandler>();
	private Map<String, Set<MessageHandlerClient>> m_Clients = new HashMap<String, Set<MessageHandlerClient>>();
	/** The key each client opened under: opening the USB link adds properties to the entry. */
	private Map<MessageHandlerClient, String> m_ClientKeys = new HashMap<MessageHandlerClient, String>();

	public static IngDeviceManager getInstance()
	{
		return s_Instance;
	}

	/**
	 * A terminal is named by its bus and address properties.
	 */
	private static String terminalKey(JposEntry p_oEntry)
	{
		StringBuilder sb = new StringBuilder();
		for (String sProperty : new String[] { "deviceBus", "portName", "ipaddress", "port", "vendorId", "productId", "serialNum" })
			sb.append(p_oEntry.hasPropertyWithName(sProperty) ? p_oEntry.getPropertyValue(sProperty) : "").append('|');
		return sb.toString();
	}

	public synchronized MessageHandler getMessageHandler(MessageHandlerClient p_oClient, JposEntry p_oEntry) throws JposException
	{
		String sKey = terminalKey(p_oEntry);
		MessageHandler oHandler = m_Handlers.get(sKey);
		if (oHandler == null)
		{
			oHandler = new MessageHandler_Telium(p_oClient, p_oEntry);
			oHandler.open();
			m_Handlers.put(sKey, oHandler);
			m_Clients.put(sKey, new HashSet<MessageHandlerClient>());
			s_Logger.info("opened the terminal " + sKey);
		}
		m_Clients.get(sKey).add(p_oClient);
		m_ClientKeys.put(p_oClient, sKey);
		return oHandler;
	}

	public synchronized void closeMessageHandler(MessageHandlerClient p_oClient, JposEntry p_oEntry) throws JposException
	{
		String sKey = m_ClientKeys.remove(p_oClient);
		Set<MessageHandlerClient> clients = m_Clients.get(sKey);
		if (clients == null || !clients.remove(p_oClient) || !clients.isEmpty())
			return;
		m_Clients.remove(sKey);
		m_Handlers.remove(sKey).close();
		s_Logger.info("closed the terminal " + sKey);
	}

	/**
	 * Starts the ping thread for a terminal that resets its bus: a turnaround test every
	 * pingInterval ms (5000) while the handler is open and its ping is not paused.
	 */
	public void DeviceStartCommDaemon(final MessageHandlerClient p_oClient, final JposEntry p_oEntry)
	{
		final String sKey = terminalKey(p_oEntry);
		final long lInterval = p_oEntry.hasPropertyWithName("pingInterval") ? (Integer) p_oEntry.getPropertyValue("pingInterval") : 5000;
		Thread oDaemon = new Thread("TAG_INGENICO_CommDaemon")
		{
			public void run()
			{
				MessageHandler oHandler;
				while ((oHandler = m_Handlers.get(sKey)) != null)
				{
					try
					{
						((MessageHandler_Telium) oHandler).pingIfEnabled();
						Thread.sleep(lInterval);
					}
					catch (InterruptedException e)
					{
						return;
					}
					catch (JposException e)
					{
						s_Logger.warn("comm daemon ping failed", e);
					}
				}
			}
		};
		oDaemon.setDaemon(true);
		oDaemon.start();
	}
}
