/*
 * Stand-in for the hidapi Java binding: lists the HID terminal behind the address that the system
 * property hidapi.terminal names (host:port), and watches it: when it goes, deviceRemoved, and
 * when it comes back, deviceAdded. On connecting, the terminal stand-in is sent "HID\n" and
 * answers "vendor product serial\n". Only what USBHIDManager calls.
 */
package com.codeminders.hidapi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HIDManager
{
	private HIDDeviceInfo attached;

	protected HIDManager() throws IOException
	{
		HIDDeviceInfo[] devices = listDevices();
		attached = devices.length > 0 ? devices[0] : null;
		Thread watcher = new Thread("hidapi-watcher")
		{
			public void run()
			{
				watch();
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}

	private void watch()
	{
		while (true)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				return;
			}
			HIDDeviceInfo[] devices;
			try
			{
				devices = listDevices();
			}
			catch (IOException e)
			{
				continue;
			}
			HIDDeviceInfo now = devices.length > 0 ? devices[0] : null;
			if (attached != null && !attached.equals(now))
				deviceRemoved(attached);
			if (now != null && !now.equals(attached))
				deviceAdded(now);
			attached = now;
		}
	}

	static String handshake(Socket socket, InputStream in) throws IOException
	{
		socket.getOutputStream().write("HID\n".getBytes("US-ASCII"));
		socket.getOutputStream().flush();
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c < 0)
				throw new IOException("HID terminal closed the link");
			line.append((char) c);
		}
		return line.toString();
	}

	/**
	 * The terminal, if it answers at the address; else none.
	 */
	public HIDDeviceInfo[] listDevices() throws IOException
	{
		String address = System.getProperty("hidapi.terminal", "127.0.0.1:5190");
		int colon = address.lastIndexOf(':');
		String host = address.substring(0, colon);
		int port = Integer.parseInt(address.substring(colon + 1));
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(host, port), 1000);
			socket.setSoTimeout(1000);
			String[] identity = handshake(socket, new DataInputStream(socket.getInputStream())).trim().split(" ");
			return new HIDDeviceInfo[] { new HIDDeviceInfo(host, port, Integer.parseInt(identity[0]), Integer.parseInt(identity[1]), identity[2]) };
		}
		catch (IOException | RuntimeException e)
		{
			return new HIDDeviceInfo[0];
		}
	}

	public void deviceAdded(HIDDeviceInfo device)
	{
	}

	public void deviceRemoved(HIDDeviceInfo device)
	{
	}
}
