/*
 * Stand-in for the hidapi Java binding: one open HID terminal, whose 32-byte reports travel over
 * a TCP connection to the terminal stand-in. Only what USBHIDDeviceEntity calls.
 */
package com.codeminders.hidapi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class HIDDevice
{
	static final int REPORT_SIZE = 32;

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;

	HIDDevice(String host, int port) throws IOException
	{
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 2000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		HIDManager.handshake(socket, in);
	}

	public int write(byte[] report) throws IOException
	{
		byte[] buffer = new byte[REPORT_SIZE];
		System.arraycopy(report, 0, buffer, 0, Math.min(report.length, REPORT_SIZE));
		out.write(buffer);
		out.flush();
		return REPORT_SIZE;
	}

	/**
	 * One report, or 0 when none came within the timeout.
	 */
	public int readTimeout(byte[] report, int millis) throws IOException
	{
		socket.setSoTimeout(Math.max(1, millis));
		try
		{
			in.readFully(report, 0, REPORT_SIZE);
			return REPORT_SIZE;
		}
		catch (SocketTimeoutException e)
		{
			return 0;
		}
	}

	public void enableBlocking() throws IOException
	{
	}

	public void disableBlocking() throws IOException
	{
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
