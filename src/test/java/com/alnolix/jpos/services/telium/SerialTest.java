package com.alnolix.jpos.services.telium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import jpos.JposException;
import jpos.events.DataEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TerminalStandIn;

/**
 * deviceBus RS232 through DeviceStream and the javax.comm replacement, over a socat pty pair
 * whose other end the second terminal stand-in serves.
 */
public class SerialTest extends PinPadTestBase
{
	private static Process socat;
	private static TerminalStandIn serialTerminal;
	private static File ports;

	@BeforeClass
	public static void startPtyPair() throws Exception
	{
		ports = Files.createTempDirectory("pinpad").toFile();
		// raw and echo=0 keep the ptys from altering or echoing bytes, and the links give fixed
		// paths in the temporary folder.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ports + "/terminal", "pty,raw,echo=0,link=" + ports + "/service").start();
		for (int i = 0; i < 50 && !new File(ports, "terminal").exists(); i++)
			Thread.sleep(100);
		serialTerminal = new TerminalStandIn("--serial", ports + "/terminal");
		serialTerminal.start();
	}

	@AfterClass
	public static void stopPtyPair() throws Exception
	{
		serialTerminal.stop();
		socat.destroy();
	}

	private Pad readySerial(String portName, int timeout) throws JposException
	{
		// Setting ipaddress and port to null removes the Ethernet defaults that the base entry
		// adds.
		return ready("deviceBus", "RS232", "portName", portName, "baudRate", "115200", "dataBits", "8", "stopBits", "1",
			"parity", "None", "timeOut2", timeout, "ipaddress", null, "port", null);
	}

	@Test(timeout = 60000)
	public void pinEntryOverThePtyPairWithRepliesInPieces() throws Exception
	{
		// Replies sent in three-byte pieces must still come together into one complete reply.
		serialTerminal.set("chunk", "3");
		readySerial(ports + "/service", 10000);
		pad.setAccountNumber("4111111111111111");
		pad.beginEFTTransaction("DUKPT", 0);
		pad.enablePINEntry();
		assertEquals(1, ((DataEvent) pad.nextEvent()).getStatus());
		assertEquals(16, pad.getEncryptedPIN().length());
		assertEquals(20, pad.getAdditionalSecurityInformation().length());
		serialTerminal.options.remove("chunk");
	}

	@Test(timeout = 60000)
	public void aSilentTerminalTimesOutAndAMissingPortIsDetached() throws Exception
	{
		readySerial(ports + "/service", 2000);
		// 150 characters sent in three-byte pieces do not all arrive within the 2000 ms timeout,
		// so the read fails with 112.
		serialTerminal.vars.put("NOTE", String.join("", java.util.Collections.nCopies(15, "0123456789")));
		serialTerminal.set("chunk", "3");
		try
		{
			pad.ext().directIO(2, 0x3B, "NOTE");
			fail("took a reply cut short");
		}
		catch (JposException e)
		{
			assertEquals(112, e.getErrorCode());
		}
		finally
		{
			serialTerminal.options.remove("chunk");
		}
		Thread.sleep(2000);
		serialTerminal.set("mute", "1");
		try
		{
			pad.ext().directIO(2, 0x3B, "PINMINKEY");
			fail("a silent terminal answered");
		}
		catch (JposException e)
		{
			// On the serial link a silent terminal gives 112 with the message Timeout On Read
			// Data.
			assertEquals(112, e.getErrorCode());
			assertEquals("Timeout On Read Data", e.getMessage());
		}
		finally
		{
			serialTerminal.options.remove("mute");
		}
		pad.close();
		try
		{
			// A port path with nothing behind it fails open with a message ending in Device is
			// detached.
			readySerial(ports + "/nothing", 2000);
			fail("opened a missing port");
		}
		catch (JposException e)
		{
			assertTrue(e.getMessage(), e.getMessage().endsWith("Device is detached"));
		}
	}
}
