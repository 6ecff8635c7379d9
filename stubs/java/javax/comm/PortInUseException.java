/* Stand-in for javax.comm (not served by any registry): only what DeviceStream calls. */
package javax.comm;

public class PortInUseException extends Exception
{
	public PortInUseException(String message)
	{
		super(message);
	}
}
