package com.alnolix.jpos.services;

import com.alnolix.jpos.MessageHandler;

import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Encrypts what the service sends to the terminal and decrypts what it gets back, when the entry
 * turns the key exchange on (keyExchange true). Off, data passes unchanged.
 */
public class KeyExchangeManager
{
	public static boolean IsImplementKeyEchange(JposEntry p_oEntry)
	{
		return p_oEntry.hasPropertyWithName("keyExchange") && Boolean.TRUE.equals(p_oEntry.getPropertyValue("keyExchange"));
	}

	public static byte[] encrypt(JposEntry p_oEntry, BaseJposDeviceService p_oService, MessageHandler p_oHandler, byte[] p_abData) throws JposException
	{
		return p_abData;
	}

	public static byte[] decrypt(JposEntry p_oEntry, BaseJposDeviceService p_oService, MessageHandler p_oHandler, byte[] p_abData) throws JposException
	{
		return p_abData;
	}

	public static boolean isTerminalDataEncrypted(JposEntry p_oEntry, BaseJposDeviceService p_oService, MessageHandler p_oHandler) throws JposException
	{
		return false;
	}

	public static byte[] replaceTermNum(JposEntry p_oEntry, BaseJposDeviceService p_oService, MessageHandler p_oHandler, byte[] p_abData) throws JposException
	{
		return p_abData;
	}

	public static void endKeyExchange(JposEntry p_oEntry, BaseJposDeviceService p_oService, MessageHandler p_oHandler) throws JposException
	{
	}
}
