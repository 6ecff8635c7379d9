package com.alnolix.jpos.services;

import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAMessageMapper;

import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Encrypts what the service sends to the terminal and decrypts what it gets back, when the entry
 * turns the key exchange on (keyExchange true). The service's open sends the terminal a new AES
 * session key, wrapped under the transport key of the entry (keyExchangeKey, hex). Off, data
 * passes unchanged.
 */
public class KeyExchangeManager
{
	private static Map<MessageHandler, byte[]> s_SessionKeys = new WeakHashMap<MessageHandler, byte[]>();

	public static boolean IsImplementKeyEchange(JposEntry p_oEntry)
	{
		return p_oEntry.hasPropertyWithName("keyExchange") && Boolean.TRUE.equals(p_oEntry.getPropertyValue("keyExchange"));
	}

	private static byte[] aes(byte[] p_abKey, int p_nMode, byte[] p_abData) throws JposException
	{
		try
		{
			Cipher oCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			oCipher.init(p_nMode, new SecretKeySpec(p_abKey, "AES"));
			return oCipher.doFinal(p_abData);
		}
		catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, "Key exchange cipher failed", e);
		}
	}

	private static synchronized byte[] sessionKey(JposEntry p_oEntry, MessageHandler p_oHandler) throws JposException
	{
		byte[] abKey = s_SessionKeys.get(p_oHandler);
		if (abKey == null)
		{
			String sTransportKey = (String) p_oEntry.getPropertyValue("keyExchangeKey");
			if (sTransportKey == null)
				throw new JposException(JposConst.JPOS_E_FAILURE, "Key exchange needs the keyExchangeKey property");
			byte[] abTransportKey = new byte[sTransportKey.length() / 2];
			for (int i = 0; i < abTransportKey.length; i++)
				abTransportKey[i] = (byte) Integer.parseInt(sTransportKey.substring(2 * i, 2 * i + 2), 16);
			abKey = new byte[16];
			new SecureRandom().nextBytes(abKey);
			byte[] abWrapped = aes(abTransportKey, Cipher.ENCRYPT_MODE, abKey);
			byte[] abReply = p_oHandler.sendRcvMsg(IngenicoConst.ING_CMD_KEY_EXCHANGE, abWrapped, abWrapped.length);
			if (UIAMessageMapper.parseUIAPacket(abReply).getResponseCode() != IngenicoConst.ING_STATUS_OK)
				throw new JposException(JposConst.JPOS_E_FAILURE, "The terminal refused the session key");
			s_SessionKeys.put(p_oHandler, abKey);
		}
		return abKey;
	}

	/**
	 * Sends the terminal its session key, when the entry turns the key exchange on.
	 */
	public static void beginKeyExchange(JposEntry p_oEntry, MessageHandler p_oHandler) throws JposException
	{
		if (IsImplementKeyEchange(p_oEntry))
			sessionKey(p_oEntry, p_oHandler);
	}

	public static byte[] encrypt(JposEntry p_oEntry, BaseJposDeviceService p_oService, MessageHandler p_oHandler, byte[] p_abData) throws JposException
	{
		return IsImplementKeyEchange(p_oEntry) ? aes(sessionKey(p_oEntry, p_oHandler), Cipher.ENCRYPT_MODE, p_abData) : p_abData;
	}

	public static byte[] decrypt(JposEntry p_oEntry, BaseJposDeviceService p_oService, MessageHandler p_oHandler, byte[] p_abData) throws JposException
	{
		return IsImplementKeyEchange(p_oEntry) ? aes(sessionKey(p_oEntry, p_oHandler), Cipher.DECRYPT_MODE, p_abData) : p_abData;
	}

	/**
	 * Whether the terminal's data names the terminal by its own number (terminalDataEncrypted).
	 */
	public static boolean isTerminalDataEncrypted(JposEntry p_oEntry, BaseJposDeviceService p_oService, MessageHandler p_oHandler) throws JposException
	{
		return IsImplementKeyEchange(p_oEntry) && Boolean.TRUE.equals(p_oEntry.getPropertyValue("terminalDataEncrypted"));
	}

	/**
	 * Puts the service's TerminalID in place of the terminal's number (TERMNUM=...;).
	 */
	public static byte[] replaceTermNum(JposEntry p_oEntry, BaseJposDeviceService p_oService, MessageHandler p_oHandler, byte[] p_abData) throws JposException
	{
		String sTerminalID = ((BasePINPadService) p_oService).getTerminalID();
		return new String(p_abData, java.nio.charset.StandardCharsets.ISO_8859_1).replaceFirst("TERMNUM=[^;]*", "TERMNUM=" + sTerminalID)
			.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static synchronized void endKeyExchange(JposEntry p_oEntry, BaseJposDeviceService p_oService, MessageHandler p_oHandler) throws JposException
	{
		s_SessionKeys.remove(p_oHandler);
	}
}
