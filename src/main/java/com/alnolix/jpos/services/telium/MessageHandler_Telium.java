package com.alnolix.jpos.services.telium;

import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.MessageHandler_Base;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.services.MessageHandlerClient;
import com.alnolix.util.IngenicoUtility;

import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

/**
 * The message handler of the Telium terminals: the turnaround test, the identity and software
 * info read on open, and the terminal's last error.
 */
public class MessageHandler_Telium extends MessageHandler_Base implements IngenicoConst
{
	private static Logger s_Logger = Logger.getLogger(MessageHandler_Telium.class);

	public MessageHandler_Telium(MessageHandlerClient p_oClient, JposEntry p_oJposEntry) throws JposException
	{
		super(p_oClient, p_oJposEntry);
	}

	/**
	 * Sends one command and returns the checked reply; a status other than 0 fails with 111.
	 */
	private UIAMessageMapper command(byte p_bCommand, String p_sFailure) throws JposException
	{
		byte[] abReply = sendRcvMsg(p_bCommand, null, 0);
		UIAMessageMapper oReply = UIAMessageMapper.parseValidUIAPacket(abReply, p_sFailure, s_Logger);
		IngenicoUtility.throwIfCondition(oReply.getResponseCode() != ING_STATUS_OK, JPOS_E_FAILURE, p_sFailure);
		return oReply;
	}

	public void pingPort() throws JposException
	{
		command(ING_CMD_PING, "Message turnaround test failed");
	}

	/**
	 * Reads the NAME=VALUE lines of the terminal's identity and software info.
	 */
	public void openDevice() throws JposException
	{
		m_sSoftwareInfo = new String(command(ING_CMD_INFO, "Could not read the software info").getData());
		for (String sLine : m_sSoftwareInfo.split("\n"))
		{
			int nEquals = sLine.indexOf('=');
			if (nEquals > 0)
				getDeviceInfoMap().put(sLine.substring(0, nEquals).trim(), sLine.substring(nEquals + 1).trim());
		}
		__m_nAppVersion = infoNumber("APPVERSION");
		__m_nBuildNumber = infoNumber("BUILD");
		__m_nTerminalProductID = infoNumber("PRODUCTID");
		__m_bOnGuardEnabled = infoNumber("ONGUARD") == 1;
		__m_bMacEnabled = infoNumber("MAC") == 1;
		__m_bCodeSignEnabled = infoNumber("CODESIGN") == 1;
		s_Logger.info("terminal info: " + getDeviceInfoMap());
		validateVendorIDProductID();
	}

	private int infoNumber(String p_sName)
	{
		String sValue = getDeviceInfoMap().get(p_sName);
		return sValue == null ? 0 : Integer.parseInt(sValue);
	}

	public void configureDevice() throws JposException
	{
		resetTimeOut();
		clearTerminalScreen();
	}

	/**
	 * The last error's code and description, as the terminal gives them.
	 */
	public String getLastError() throws JposException
	{
		getLastError(this, s_Logger);
		return (getStringGetLastErrorCode() + " " + getStringGetLastErrorDescription()).trim();
	}

	public byte[] directIOCall(byte p_bCommand, byte[] p_abData) throws JposException
	{
		return sendRcvMsg(p_bCommand, p_abData, p_abData == null ? 0 : p_abData.length);
	}

	/**
	 * The comm daemon's turnaround test, skipped while the ping is paused.
	 */
	void pingIfEnabled() throws JposException
	{
		if (__m_bEnablePing)
			pingPort();
	}
}
