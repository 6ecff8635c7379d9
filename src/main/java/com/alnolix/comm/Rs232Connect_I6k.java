package com.alnolix.comm;

/**
 * The serial stream under the name requestRNIService gives it for this platform.
 */
public class Rs232Connect_I6k extends DeviceStream
{
	public Rs232Connect_I6k()
	{
		super("SerialPort", "Rs232Connect_I6k");
	}
}
