/*
 * Stand-in for javax.comm (not served by any registry): only what DeviceStream calls. The serial
 * work is handed on to jSerialComm; data arriving is told to the listener as DATA_AVAILABLE, and a
 * change of the carrier detect line as CD with its old and new value. The line is read every 100 ms
 * rather than through jSerialComm's carrier detect event, which on a pty at times swallows the data
 * events.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort
{
	private static final int[] STOP_BITS = { 0, com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT,
		com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS, com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS };

	private final CommPortIdentifier identifier;
	private final com.fazecast.jSerialComm.SerialPort port;
	private volatile SerialPortEventListener listener;
	private boolean notifyOnData;
	private boolean notifyOnCarrier;
	private int receiveTimeout = -1;

	SerialPort(CommPortIdentifier identifier, com.fazecast.jSerialComm.SerialPort port)
	{
		this.identifier = identifier;
		this.port = port;
	}

	/** javax.comm's parity values (NONE 0, ODD 1, EVEN 2, MARK 3, SPACE 4) match jSerialComm's. */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException
	{
		if (stopBits < 1 || stopBits > 3 || parity < 0 || parity > 4 || dataBits < 5 || dataBits > 8)
			throw new UnsupportedCommOperationException("Unsupported parameters");
		port.setComPortParameters(baudRate, dataBits, STOP_BITS[stopBits], parity);
	}

	public InputStream getInputStream() throws IOException
	{
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return port.getOutputStream();
	}

	public void addEventListener(SerialPortEventListener newListener) throws TooManyListenersException
	{
		if (listener != null)
			throw new TooManyListenersException();
		listener = newListener;
		boolean carrierAtStart = port.getDCD();
		port.addDataListener(new SerialPortDataListener()
		{
			public int getListeningEvents()
			{
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event)
			{
				SerialPortEventListener current = listener;
				if (notifyOnData && current != null)
					current.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE, false, true));
			}
		});
		Thread watcher = new Thread(() -> {
			boolean carrier = carrierAtStart;
			while (listener == newListener && port.isOpen())
			{
				boolean old = carrier;
				carrier = port.getDCD();
				if (notifyOnCarrier && old != carrier)
					newListener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.CD, old, carrier));
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}, "carrier detect");
		watcher.setDaemon(true);
		watcher.start();
	}

	public void removeEventListener()
	{
		listener = null;
		port.removeDataListener();
	}

	public void notifyOnDataAvailable(boolean enable)
	{
		notifyOnData = enable;
	}

	public void notifyOnCarrierDetect(boolean enable)
	{
		notifyOnCarrier = enable;
	}

	public void enableReceiveTimeout(int millis) throws UnsupportedCommOperationException
	{
		receiveTimeout = millis;
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, millis, 0);
	}

	public boolean isReceiveTimeoutEnabled()
	{
		return receiveTimeout >= 0;
	}

	public void close()
	{
		port.closePort();
		identifier.release(this);
	}
}
