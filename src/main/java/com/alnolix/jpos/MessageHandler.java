/*
 * Link between a service and its terminal. At open, BaseJposDeviceService reads the model,
 * application version and OnGuard flag from it, then sends commands through sendRcvMsg and
 * directIOCall.
 */
package com.alnolix.jpos;

import jpos.JposException;

/**
 * The link from a service to its terminal: opening it, framed sends and the terminal's state.
 */
public interface MessageHandler
{
	void open() throws JposException;

	void close() throws JposException;

	void pingPort() throws JposException;

	void openDevice() throws JposException;

	void configureDevice() throws JposException;

	/**
	 * Sends a whole frame that the caller built, as directIO command 1 does.
	 */
	byte[] sendMyMsg(byte[] p_bPacket, int p_nPacketLen) throws JposException;

	/**
	 * Takes a command byte and its data; callers parse the reply with UIAMessageMapper and check
	 * its LRC.
	 */
	byte[] sendRcvMsg(byte p_bSendMessage, byte[] p_bPacket, int p_nPacketLen) throws JposException;

	byte[] directIOCall(byte p_bCommand, byte[] p_abData) throws JposException;

	String getLastError() throws JposException;

	int getAppVer();

	int getTerminalModel() throws JposException;

	boolean onGuardEnabled() throws JposException;

	void clearTerminalScreen() throws JposException;

	void resetCommunication(int resetType) throws JposException;

	byte[] getBytesGetLastError();

	void setBytesGetLastError(byte[] bGetLastError);

	String getStringGetLastError();

	void setStringGetLastError(String sGetLastError);

	String getStringGetLastErrorCode();

	void setStringGetLastErrorCode(String sGetLastErrorCode);

	String getStringGetLastErrorDescription();

	void setStringGetLastErrorDescription(String sGetLastErrorDescription);

	boolean getTerminalResetBus();

	/**
	 * updateFirmwareTelium sets this true while the terminal restarts and false before each ping.
	 */
	void setTerminalActivated(boolean p_bTerminalActivated);

	boolean getTerminalActivated();
}
