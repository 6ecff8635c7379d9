package com.alnolix.jpos;

/**
 * The terminal's command codes and reply statuses.
 */
public interface IngenicoConst
{
	/** The whole get-last-error frame: 0x05, length 4, command 0x81, LRC. */
	byte[] ING_CMD_X81 = { 0x05, 0x04, (byte) 0x81, (byte) 0x80 };

	byte ING_CMD_PING = 0x71;
	/** Identity and software info, as NAME=VALUE lines. */
	byte ING_CMD_INFO = 0x72;
	/** Sets terminal variables, NAME=VALUE lines. */
	byte ING_CMD_SET_VARS = 0x3A;
	/** Reads one terminal variable by name. */
	byte ING_CMD_GET_VAR = 0x3B;
	/** Shows a form by name. */
	byte ING_CMD_SHOW_FORM = 0x24;
	/** Polls for the key the customer pressed. */
	byte ING_CMD_BUTTON = 0x17;
	/** Reads the card data, tracks separated by 0x1C. */
	byte ING_CMD_CARD = 0x29;
	/** Installs the downloaded firmware file and restarts. */
	byte ING_CMD_FIRMWARE = (byte) 0x92;
	byte ING_CMD_GET_FILE = (byte) 0x94;
	/** Sends the session key of the key exchange. */
	byte ING_CMD_KEY_EXCHANGE = 0x1E;

	byte ING_STATUS_OK = 0;
	byte ING_STATUS_MORE = (byte) 0x80;
	byte ING_STATUS_NOTHING_YET = (byte) 0xF0;
}
