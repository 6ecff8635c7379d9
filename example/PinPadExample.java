import jpos.JposException;
import jpos.PINPad;

/**
 * A POS program's view of the PIN pad: opens it by logical name through JavaPOS, claims and
 * enables it, runs one DUKPT PIN entry and prints what the events bring, then closes it.
 * Arguments: logical name (default PINPad.Ethernet), account number, amount in cents.
 */
public class PinPadExample
{
	public static void main(String[] args) throws Exception
	{
		String logicalName = args.length > 0 ? args[0] : "PINPad.Ethernet";
		PINPad pad = new PINPad();
		Object done = new Object();
		pad.addDataListener(e -> {
			try
			{
				System.out.println("DataEvent " + e.getStatus() + ": EncryptedPIN=" + pad.getEncryptedPIN()
					+ " AdditionalSecurityInformation=" + pad.getAdditionalSecurityInformation());
			}
			catch (JposException ex)
			{
				System.out.println("DataEvent " + e.getStatus() + ": " + ex.getMessage());
			}
			synchronized (done) { done.notifyAll(); }
		});
		pad.addErrorListener(e -> {
			System.out.println("ErrorEvent " + e.getErrorCode() + "/" + e.getErrorCodeExtended());
			synchronized (done) { done.notifyAll(); }
		});
		pad.addStatusUpdateListener(e -> System.out.println("StatusUpdateEvent " + e.getStatus()));
		pad.open(logicalName);
		System.out.println("opened: " + pad.getDeviceServiceDescription() + " / " + pad.getPhysicalDeviceName() + ", state " + pad.getState());
		pad.claim(1000);
		pad.setDeviceEnabled(true);
		System.out.println("claimed and enabled, state " + pad.getState());
		pad.setDataEventEnabled(true);
		pad.setAccountNumber(args.length > 1 ? args[1] : "4111111111111111");
		pad.setAmount(args.length > 2 ? Long.parseLong(args[2]) : 1250);
		pad.beginEFTTransaction("DUKPT", 1);
		synchronized (done)
		{
			pad.enablePINEntry();
			System.out.println("PIN entry enabled, state " + pad.getState());
			done.wait(30000);
		}
		pad.endEFTTransaction(0);
		pad.setDeviceEnabled(false);
		pad.release();
		pad.close();
		System.out.println("closed, state " + pad.getState());
	}
}
