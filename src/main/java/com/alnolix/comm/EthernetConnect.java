package com.alnolix.comm;

import com.alnolix.jpos.DeviceStatusEvent;
import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * The terminal over TCP: a frame goes out, and the reply frame is read by its length header.
 * A lost link is reported as 2003, and the next connection to the terminal as 2001.
 */
public class EthernetConnect
{
	private static Logger s_Logger = Logger.getLogger(EthernetConnect.class);

	private Socket m_Socket;
	private DataInputStream m_InputStream;
	private OutputStream m_OutputStream;
	private DeviceStatusListener m_DeviceStatusListener;
	private MessageHandlerClient m_oClient;
	private int m_nTimeOut;
	private boolean m_bOffline;

	EthernetConnect(String p_sIPAddress, int p_nPort, int p_nTimeOut) throws CommException
	{
		m_nTimeOut = p_nTimeOut;
		try
		{
			m_Socket = new Socket();
			m_Socket.connect(new InetSocketAddress(p_sIPAddress, p_nPort), p_nTimeOut);
			m_Socket.setSoTimeout(p_nTimeOut);
			m_Socket.setTcpNoDelay(true);
			m_InputStream = new DataInputStream(m_Socket.getInputStream());
			m_OutputStream = m_Socket.getOutputStream();
		}
		catch (IOException e)
		{
			close();
			throw new CommException("Could not connect to " + p_sIPAddress + ":" + p_nPort, e);
		}
	}

	/**
	 * Writes the frame and, with p_bWaitReply, reads the reply frame: start byte, length (one
	 * byte, or 0 then two bytes low first), then the rest.
	 */
	public synchronized byte[] sendEMsg(byte[] p_abMsg, int p_nLength, boolean p_bWaitReply) throws CommException, JposException
	{
		try
		{
			m_OutputStream.write(p_abMsg, 0, p_nLength);
			m_OutputStream.flush();
		}
		catch (IOException e)
		{
			signal(2003);
			throw new CommException("Could not write message to port", e);
		}
		if (!p_bWaitReply)
			return null;
		try
		{
			byte[] abHeader = new byte[4];
			m_InputStream.readFully(abHeader, 0, 2);
			int nLength = abHeader[1] & 0xFF;
			int nRead = 2;
			if (nLength == 0)
			{
				m_InputStream.readFully(abHeader, 2, 2);
				nLength = (abHeader[2] & 0xFF) | ((abHeader[3] & 0xFF) << 8);
				nRead = 4;
			}
			byte[] abReply = new byte[nLength];
			System.arraycopy(abHeader, 0, abReply, 0, nRead);
			m_InputStream.readFully(abReply, nRead, nLength - nRead);
			if (s_Logger.isDebugEnabled())
				s_Logger.debug("received " + IngenicoUtility.getMsgBytes_(abReply));
			return abReply;
		}
		catch (IOException e)
		{
			if (!(e instanceof SocketTimeoutException))
				signal(2003);
			throw new CommException("Could not receive message from device", e);
		}
	}

	public void setTimeOut(int p_nTimeOut)
	{
		m_nTimeOut = p_nTimeOut;
		try
		{
			m_Socket.setSoTimeout(p_nTimeOut);
		}
		catch (IOException e)
		{
			s_Logger.warn("Could not set timeout", e);
		}
	}

	public void addDeviceStatusListener(DeviceStatusListener p_oListener)
	{
		m_DeviceStatusListener = p_oListener;
	}

	public void setClient(MessageHandlerClient p_oClient)
	{
		m_oClient = p_oClient;
	}

	/**
	 * A new connection to the terminal takes over what its client set on the one dropped before
	 * it, and tells that the terminal is back if that one had lost the link.
	 */
	void takeOver(EthernetConnect p_oDropped)
	{
		m_DeviceStatusListener = p_oDropped.m_DeviceStatusListener;
		m_oClient = p_oDropped.m_oClient;
		if (p_oDropped.m_bOffline)
			signal(2001);
	}

	int getTimeOut()
	{
		return m_nTimeOut;
	}

	boolean isClient(Object p_oClient)
	{
		return m_oClient == p_oClient;
	}

	/**
	 * Sends the status under the rule of DeviceStream.signalOffline: only when EnablePowerReporting
	 * is above 0 and not 10.
	 */
	private void signal(int p_nStatus)
	{
		m_bOffline = p_nStatus == 2003;
		if (m_DeviceStatusListener == null || m_oClient == null)
			return;
		JposEntry oEntry = m_oClient.getJposService().getJposEntry();
		int nPowerReporting = oEntry.hasPropertyWithName("EnablePowerReporting") ? ((Integer) oEntry.getPropertyValue("EnablePowerReporting")).intValue() : 0;
		if (nPowerReporting > 0 && nPowerReporting != 10)
			m_DeviceStatusListener.deviceStatusChanged(new DeviceStatusEvent(m_oClient, p_nStatus));
	}

	void close()
	{
		try
		{
			if (m_Socket != null)
				m_Socket.close();
		}
		catch (IOException e)
		{
			s_Logger.warn("Could not close socket", e);
		}
	}
}
