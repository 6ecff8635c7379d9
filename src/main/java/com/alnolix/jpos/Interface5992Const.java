package com.alnolix.jpos;

public interface Interface5992Const
{
	/** The whole clear-screen frame: 0x05, length 4, command 0x31, LRC. */
	byte[] I92_MSG_X31 = { 0x05, 0x04, 0x31, 0x30 };
}
