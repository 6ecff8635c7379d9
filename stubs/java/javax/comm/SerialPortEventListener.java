/* Stand-in for javax.comm (not served by any registry): only what DeviceStream calls. */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
	void serialEvent(SerialPortEvent event);
}
