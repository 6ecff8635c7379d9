/*
 * Stand-in for javax.comm (not served by any registry): only what DeviceStream calls. A port is
 * named by its device path; ownership is kept within this process.
 */
package javax.comm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommPortIdentifier
{
	private static final Map<String, CommPortIdentifier> identifiers = new HashMap<String, CommPortIdentifier>();

	private final String name;
	private String owner;
	private SerialPort openPort;
	private final List<CommPortOwnershipListener> listeners = new ArrayList<CommPortOwnershipListener>();

	private CommPortIdentifier(String name)
	{
		this.name = name;
	}

	public static synchronized CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException
	{
		// A name that is not an existing file path throws NoSuchPortException here, whereas
		// javax.comm looks the name up among the ports its drivers report.
		if (!new File(portName).exists())
			throw new NoSuchPortException("No such port: " + portName);
		CommPortIdentifier identifier = identifiers.get(portName);
		if (identifier == null)
		{
			identifier = new CommPortIdentifier(portName);
			identifiers.put(portName, identifier);
		}
		return identifier;
	}

	public static Enumeration getPortIdentifiers()
	{
		List<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
		// Only the serial ports jSerialComm finds are listed; javax.comm can list parallel ports
		// too.
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts())
		{
			try
			{
				ports.add(getPortIdentifier(port.getSystemPortPath()));
			}
			catch (NoSuchPortException e)
			{
				// listed but gone since
			}
		}
		return Collections.enumeration(ports);
	}

	public String getName()
	{
		return name;
	}

	public synchronized String getCurrentOwner()
	{
		return owner;
	}

	public synchronized void addPortOwnershipListener(CommPortOwnershipListener listener)
	{
		listeners.add(listener);
	}

	public synchronized void removePortOwnershipListener(CommPortOwnershipListener listener)
	{
		listeners.remove(listener);
	}

	private void fire(int type)
	{
		for (CommPortOwnershipListener listener : new ArrayList<CommPortOwnershipListener>(listeners))
			listener.ownershipChange(type);
	}

	/**
	 * Asks the current owner to give the port up and waits for it at most timeout ms.
	 */
	public SerialPort open(String appName, int timeout) throws PortInUseException
	{
		synchronized (this)
		{
			if (openPort != null)
				fire(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
			long end = System.currentTimeMillis() + timeout;
			while (openPort != null && System.currentTimeMillis() < end)
			{
				try
				{
					wait(Math.max(1, end - System.currentTimeMillis()));
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
			if (openPort != null)
				throw new PortInUseException("Port in use by " + owner);
			com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
			if (!port.openPort())
				throw new PortInUseException("Could not open " + name);
			// javax.comm's open returns a CommPort that callers cast to SerialPort; this stub
			// returns the SerialPort directly.
			openPort = new SerialPort(this, port);
			owner = appName;
		}
		fire(CommPortOwnershipListener.PORT_OWNED);
		return openPort;
	}

	void release(SerialPort port)
	{
		synchronized (this)
		{
			if (openPort != port)
				return;
			openPort = null;
			owner = null;
			notifyAll();
		}
		fire(CommPortOwnershipListener.PORT_UNOWNED);
	}
}
