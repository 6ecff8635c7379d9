package com.alnolix.comm;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps one TCP connection per terminal address and port, connected on first use. The next
 * connection for the same client takes over the listener, client and timeout of the one dropped.
 */
public class NetManager
{
	private static Map<String, EthernetConnect> s_Connections = new HashMap<String, EthernetConnect>();
	private static Map<String, EthernetConnect> s_Dropped = new HashMap<String, EthernetConnect>();

	public static synchronized EthernetConnect getEthernetConnect(String p_sIPAddress, int p_nPort, Object p_oClient) throws CommException
	{
		String sKey = p_sIPAddress + ":" + p_nPort;
		EthernetConnect oConnect = s_Connections.get(sKey);
		if (oConnect == null)
		{
			EthernetConnect oDropped = s_Dropped.get(sKey);
			if (oDropped != null && !oDropped.isClient(p_oClient))
				oDropped = null;
			oConnect = new EthernetConnect(p_sIPAddress, p_nPort, oDropped == null ? 3000 : oDropped.getTimeOut());
			s_Connections.put(sKey, oConnect);
			if (oDropped != null)
			{
				s_Dropped.remove(sKey);
				oConnect.takeOver(oDropped);
			}
		}
		return oConnect;
	}

	public static synchronized void removeEthernetConnect(String p_sIPAddress, int p_nPort, Object p_oClient, boolean p_bClose, Logger p_oLogger)
	{
		String sKey = p_sIPAddress + ":" + p_nPort;
		EthernetConnect oConnect = s_Connections.remove(sKey);
		if (oConnect != null)
		{
			if (p_bClose)
				oConnect.close();
			s_Dropped.put(sKey, oConnect);
		}
		p_oLogger.debug("removed the connection to " + sKey);
	}
}
