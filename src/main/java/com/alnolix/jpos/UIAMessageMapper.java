package com.alnolix.jpos;

import com.alnolix.util.IngenicoUtility;

import jpos.JposConst;
import jpos.JposException;

import org.apache.log4j.Logger;

/**
 * One reply frame from the terminal: start byte, total length (one byte, or 0 then two bytes low
 * first), command, status, data and LRC.
 */
public class UIAMessageMapper
{
	private byte[] m_abInput;
	private int m_nPacketLength;
	private byte m_bResponseCode;
	private byte[] m_abData;
	private int m_nResultCode;

	public static UIAMessageMapper parseUIAPacket(byte[] p_abPacket)
	{
		UIAMessageMapper oMapper = new UIAMessageMapper();
		oMapper.m_abInput = p_abPacket;
		int nHeader = 2;
		oMapper.m_nPacketLength = p_abPacket[1] & 0xFF;
		if (oMapper.m_nPacketLength == 0)
		{
			oMapper.m_nPacketLength = (p_abPacket[2] & 0xFF) | ((p_abPacket[3] & 0xFF) << 8);
			nHeader = 4;
		}
		oMapper.m_bResponseCode = p_abPacket[nHeader + 1];
		int nDataLength = Math.max(0, oMapper.m_nPacketLength - nHeader - 3);
		oMapper.m_abData = new byte[nDataLength];
		System.arraycopy(p_abPacket, nHeader + 2, oMapper.m_abData, 0, nDataLength);
		oMapper.m_nResultCode = nDataLength > 0 ? oMapper.m_abData[0] : 0;
		return oMapper;
	}

	/**
	 * Parses a reply that must hold at least 5 bytes and a right LRC; either fault fails with 111.
	 */
	public static UIAMessageMapper parseValidUIAPacket(byte[] p_abPacket, String p_sFailure, Logger p_oLogger) throws JposException
	{
		IngenicoUtility.validateLength(p_abPacket, 5, JposConst.JPOS_E_FAILURE, p_sFailure, p_oLogger);
		UIAMessageMapper oMapper = parseUIAPacket(p_abPacket);
		oMapper.validateLRC(JposConst.JPOS_E_FAILURE, p_oLogger);
		return oMapper;
	}

	/**
	 * Builds a short or long frame as the terminal sends it; null data gives a frame with no data.
	 */
	public static byte[] generateUIAMessage(byte p_bCommand, byte p_bStatus, byte[] p_abData)
	{
		if (p_abData == null)
			p_abData = new byte[0];
		int nHeader = p_abData.length + 5 > 255 ? 4 : 2;
		int nLength = nHeader + 3 + p_abData.length;
		byte[] abFrame = new byte[nLength];
		abFrame[0] = 6;
		if (nHeader == 2)
			abFrame[1] = (byte) nLength;
		else
		{
			abFrame[2] = (byte) (nLength & 0xFF);
			abFrame[3] = (byte) (nLength >> 8);
		}
		abFrame[nHeader] = p_bCommand;
		abFrame[nHeader + 1] = p_bStatus;
		System.arraycopy(p_abData, 0, abFrame, nHeader + 2, p_abData.length);
		abFrame[nLength - 1] = IngenicoUtility.calcCRC(abFrame, nLength - 1);
		return abFrame;
	}

	public void validateLRC(int p_nErrorCode, Logger p_oLogger) throws JposException
	{
		if (IngenicoUtility.calcCRC(m_abInput, m_nPacketLength - 1) != m_abInput[m_nPacketLength - 1])
		{
			p_oLogger.fatal("Invalid LRC in reply " + IngenicoUtility.getMsgBytes_(m_abInput));
			throw new JposException(p_nErrorCode, "Invalid LRC");
		}
	}

	public int getPacketLength()
	{
		return m_nPacketLength;
	}

	public byte getResponseCode()
	{
		return m_bResponseCode;
	}

	public byte[] getData()
	{
		return m_abData;
	}

	public void setData(byte[] p_abData)
	{
		m_abData = p_abData;
	}

	public int getResultCode()
	{
		return m_nResultCode;
	}

	public void setResultCode(int p_nResultCode)
	{
		m_nResultCode = p_nResultCode;
	}

	public byte[] getInput()
	{
		return m_abInput;
	}
}
