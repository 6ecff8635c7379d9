/* Stand-in for javax.comm (not served by any registry): only what DeviceStream calls. */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException(String message)
	{
		super(message);
	}
}
