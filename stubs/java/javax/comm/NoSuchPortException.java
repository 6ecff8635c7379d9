/* Stand-in for javax.comm (not served by any registry): only what DeviceStream calls. */
package javax.comm;

public class NoSuchPortException extends Exception
{
	public NoSuchPortException(String message)
	{
		super(message);
	}
}
