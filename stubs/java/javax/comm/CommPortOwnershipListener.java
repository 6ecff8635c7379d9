/* Stand-in for javax.comm (not served by any registry): only what DeviceStream calls. */
package javax.comm;

import java.util.EventListener;

public interface CommPortOwnershipListener extends EventListener
{
	int PORT_OWNED = 1;
	int PORT_UNOWNED = 2;
	int PORT_OWNERSHIP_REQUESTED = 3;

	void ownershipChange(int type);
}
