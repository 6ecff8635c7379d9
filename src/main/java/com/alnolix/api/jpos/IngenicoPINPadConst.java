package com.alnolix.api.jpos;

/**
 * Constants of the PIN pad service's extensions, for applications.
 */
public interface IngenicoPINPadConst
{
	/** directIO(int, int, Object): objData is a whole frame to send, such as a get-file request. */
	int PPAD_DIO_SEND_FRAME = 1;
	/** directIO(int, int, Object): data is the command, objData its data. */
	int PPAD_DIO_COMMAND = 2;
	/** directIO(int, int, Object): objData names a file to read from the terminal. */
	int PPAD_DIO_GET_FILE = 3;
	/** directIO(int, int[], Object): objData names a file to read into the raw data. */
	int PPAD_DIO_READ_FILE = 148;
}
