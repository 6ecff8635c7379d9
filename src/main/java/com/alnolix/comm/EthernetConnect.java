package com.alnolix.comm;

import com.alnolix.jpos.DeviceStatusListener;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import jpos.JposException;

import org.apache.log4j.Logger;

/**
 * The terminal over TCP: a frame goes out, and the reply frame is read by its length header.
 */
public class EthernetConnect
{
	private static Logger s_Logger = Logger.getLogger(EthernetConnect.class);

	private Socket m_Socket;
	private DataInputStream m_InputStream;
	private OutputStream m_OutputStream;
	private DeviceStatusListener m_DeviceStatusListener;
	private MessageHandlerClient m_oClient;

	EthernetConnect(String p_sIPAddress, int p_nPort, int p_nTimeOut) throws CommException
	{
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
			throw new CommException("Could not receive message from device", e);
		}
	}

	public void setTimeOut(int p_nTimeOut)
	{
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
