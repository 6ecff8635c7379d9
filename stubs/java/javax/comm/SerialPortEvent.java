/* Stand-in for javax.comm (not served by any registry): only what DeviceStream calls. */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject
{
	/**
	 * Only these two of javax.comm's event types exist here; CTS, DSR, RI and the others are
	 * absent.
	 */
	public static final int DATA_AVAILABLE = 1;
	public static final int CD = 6;

	private final int eventType;
	private final boolean oldValue;
	private final boolean newValue;

	public SerialPortEvent(SerialPort source, int eventType, boolean oldValue, boolean newValue)
	{
		super(source);
		this.eventType = eventType;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getEventType()
	{
		return eventType;
	}

	public boolean getNewValue()
	{
		return newValue;
	}

	public boolean getOldValue()
	{
		return oldValue;
	}

	public String toString()
	{
		return "SerialPortEvent[type=" + eventType + ", old=" + oldValue + ", new=" + newValue + "]";
	}
}
