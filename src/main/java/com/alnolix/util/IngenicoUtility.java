/*
 * Static helpers with no state: conditional JposException throwing, an XOR check byte over a
 * message, hex dumps of byte arrays for logs, byte-array joining, and a minimum-length check on
 * replies that logs the short reply before throwing.
 */
package com.alnolix.util;

import jpos.JposException;

import org.apache.log4j.Logger;

public class IngenicoUtility
{
	public static void throwIfCondition(boolean p_bCondition, int p_nCode, String p_sMessage) throws JposException
	{
		if (p_bCondition)
			throw new JposException(p_nCode, p_sMessage);
	}

	public static void throwIfCondition(boolean p_bCondition, int p_nCode, String p_sMessage, Exception p_oCause) throws JposException
	{
		if (p_bCondition)
			throw new JposException(p_nCode, p_sMessage, p_oCause);
	}

	public static void throwIfCondition(boolean p_bCondition, int p_nCode, int p_nExtended, String p_sMessage, Exception p_oCause) throws JposException
	{
		if (p_bCondition)
			throw new JposException(p_nCode, p_nExtended, p_sMessage, p_oCause);
	}

	/**
	 * The LRC: XOR of bytes 0 to n-1.
	 */
	public static byte calcCRC(byte[] p_abData, int p_nLength)
	{
		// XOR over no bytes is 0, so a length of 0 gives 0; for example 02 31 03 gives 30.
		byte bLRC = 0;
		for (int i = 0; i < p_nLength; i++)
			bLRC ^= p_abData[i];
		return bLRC;
	}

	public static String getMsgBytes_(byte[] p_abData)
	{
		return p_abData == null ? "null" : getMsgBytes_(p_abData, p_abData.length);
	}

	public static String getMsgBytes_(byte[] p_abData, int p_nLength)
	{
		if (p_abData == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		// Stops at the shorter of the length and the array, so a length past the end prints only
		// the bytes that exist; each byte prints as two upper-case hex digits, so {0x0A, 0xFF}
		// gives "0A FF" once the last space is trimmed.
		for (int i = 0; i < p_nLength && i < p_abData.length; i++)
			sb.append(String.format("%02X ", p_abData[i] & 0xFF));
		return sb.toString().trim();
	}

	/**
	 * The value of a hex digit, or -1.
	 */
	public static int isHex(char p_cDigit)
	{
		return Character.digit(p_cDigit, 16);
	}

	public static boolean isWindowsPlatform()
	{
		// Any os.name containing "win" in any case counts as Windows.
		return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
	}

	/**
	 * "es,US" gives "es".
	 */
	public static String getPrimaryLangID(String p_sLanguage)
	{
		int nComma = p_sLanguage.indexOf(',');
		// Without a comma the whole string comes back trimmed, so " en " gives "en".
		return (nComma < 0 ? p_sLanguage : p_sLanguage.substring(0, nComma)).trim();
	}

	/**
	 * a followed by b; a may be null, and a null or empty b leaves a as it is.
	 */
	public static byte[] append(byte[] p_abFirst, byte[] p_abSecond)
	{
		// When nothing is appended, the first array itself is returned rather than a copy; only
		// the null-first case copies the second array.
		if (p_abSecond == null || p_abSecond.length == 0)
			return p_abFirst;
		if (p_abFirst == null)
			return p_abSecond.clone();
		byte[] abResult = new byte[p_abFirst.length + p_abSecond.length];
		System.arraycopy(p_abFirst, 0, abResult, 0, p_abFirst.length);
		System.arraycopy(p_abSecond, 0, abResult, p_abFirst.length, p_abSecond.length);
		return abResult;
	}

	public static void validateLength(byte[] p_abData, int p_nMinimum, int p_nCode, String p_sMessage, Logger p_oLogger) throws JposException
	{
		if (p_abData == null || p_abData.length < p_nMinimum)
		{
			// A null message falls back to a text naming the minimum; a null array counts as too
			// short and is logged as "null".
			String sMessage = p_sMessage != null ? p_sMessage : "Reply shorter than " + p_nMinimum + " bytes";
			p_oLogger.fatal(sMessage + ": " + getMsgBytes_(p_abData));
			throw new JposException(p_nCode, sMessage);
		}
	}
}
