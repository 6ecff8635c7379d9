package com.alnolix.jpos.services.telium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnolix.jpos.MessageHandler;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import jpos.JposException;
import jpos.events.StatusUpdateEvent;

import org.junit.Test;

import standin.TerminalStandIn;

public class OpenCloseTest extends PinPadTestBase
{
	@Test(timeout = 30000)
	public void openClaimEnableReleaseClose() throws Exception
	{
		// EnablePowerReporting 2 gives advanced power reporting, and PowerNotify must be 1 before
		// enabling for the status events below to come. The prompt language and tone volume given
		// here are checked after claim and enable.
		open("EnablePowerReporting", 2, "currentPromptLanguage", "es,US", "toneVolume", 7);
		assertEquals("Ingenico iSC250 PINPad JPOS Service Driver", pad.getDeviceServiceDescription());
		assertEquals("Ingenico iSC250", pad.getPhysicalDeviceName());
		// 1013000 is the JavaPOS encoding of 1.13.0: major times 1000000, plus minor times 1000,
		// plus build.
		assertEquals(1013000, pad.getDeviceServiceVersion());
		assertEquals(2, pad.getState());
		assertEquals(2, pad.getCapPowerReporting());
		pad.claim(1000);
		assertTrue(pad.getClaimed());
		// Claiming starts exactly two worker threads, and both release and close must stop them
		// again.
		assertEquals(2, workerThreads());
		assertEquals("es,US", pad.getPromptLanguage());
		pad.setPowerNotify(1);
		pad.setDeviceEnabled(true);
		assertTrue(pad.getDeviceEnabled());
		// The toneVolume entry property reaches the terminal variable TONEVOLUME, read back here
		// as bytes through the extension's directIO.
		assertEquals("7", new String((byte[]) pad.ext().directIO(2, 0x3B, "TONEVOLUME").getSource()));
		assertEquals(2001, ((StatusUpdateEvent) pad.nextEvent()).getStatus());
		assertEquals(2001, pad.getPowerState());
		pad.setDeviceEnabled(false);
		// A disabled device reports PowerState 2000, unknown, as JavaPOS requires.
		assertEquals(2000, pad.getPowerState());
		pad.release();
		assertFalse(pad.getClaimed());
		assertEquals(0, workerThreads());
		pad.claim(1000);
		assertEquals(2, workerThreads());
		pad.close();
		assertEquals(1, pad.getState());
		assertEquals(0, workerThreads());
	}

	@Test(timeout = 60000)
	public void terminalStoppedAndStartedAgainOverEthernetIsReported() throws Exception
	{
		TerminalStandIn restarted = new TerminalStandIn();
		restarted.start();
		try
		{
			open("port", restarted.getPort(), "EnablePowerReporting", 2);
			pad.claim(1000);
			pad.setPowerNotify(1);
			pad.setDeviceEnabled(true);
			assertEquals(2001, ((StatusUpdateEvent) pad.nextEvent()).getStatus());
			restarted.stop();
			try
			{
				pad.checkHealth(1);
				fail("a stopped terminal answered");
			}
			catch (JposException e)
			{
				// The offline status is asserted only after the failed health check, so the loss
				// is expected to surface through that request.
				assertEquals(2003, ((StatusUpdateEvent) pad.nextEvent()).getStatus());
				assertEquals(2003, pad.getPowerState());
			}
			restarted.start();
			// After the restart, a health check alone reconnects and posts online again.
			pad.checkHealth(1);
			assertEquals(2001, ((StatusUpdateEvent) pad.nextEvent()).getStatus());
			assertEquals("Internal Health Check Succeeded", pad.getCheckHealthText());
		}
		finally
		{
			restarted.stop();
		}
	}

	/**
	 * Counts live threads whose names start with the service's worker prefix, so worker threads of
	 * any other pad still open in the JVM would be counted too.
	 */
	private static long workerThreads()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("TAG_INGENICO_PINPad") && t.isAlive()).count();
	}

	@Test(timeout = 30000)
	public void openFailsWhenTheTerminalIsStopped() throws Exception
	{
		// Binds an ephemeral port and closes it at once, leaving a port number with no listener,
		// so the open's connect is refused.
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		try
		{
			open("port", port);
			fail("opened a stopped terminal");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
		}
	}

	@Test(timeout = 30000)
	public void openNeedsProductNameDeviceBusAndPortName() throws Exception
	{
		try
		{
			// A null value removes the property from the entry. Each missing property must fail
			// open with 111, and the last two must also give their own messages.
			open("productName", null);
			fail("opened without productName");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
		}
		try
		{
			open("deviceBus", null);
			fail("opened without deviceBus");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("No Port Available"));
		}
		try
		{
			open("deviceBus", "RS232");
			fail("opened a serial terminal without portName");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("Error collecting port name"));
		}
	}

	@Test(timeout = 60000)
	public void openTimeOptions() throws Exception
	{
		// A log4j configuration whose file appender writes to a temporary log; the service
		// receives its path through the configlog property.
		File folder = Files.createTempDirectory("pinpad").toFile();
		File log = new File(folder, "service.log");
		File config = new File(folder, "log4j.xml");
		Files.write(config.toPath(), ("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
			+ "<appender name=\"file\" class=\"org.apache.log4j.FileAppender\"><param name=\"File\" value=\"" + log + "\"/>"
			+ "<layout class=\"org.apache.log4j.SimpleLayout\"/></appender>"
			+ "<root><priority value=\"info\"/><appender-ref ref=\"file\"/></root></log4j:configuration>").getBytes());
		// With download and edownload on, open runs the eserver and etrigger commands, and each
		// command touches a file in the temporary folder.
		ready("configlog", config.getPath(), "timeOut2", 500, "download", Boolean.TRUE, "surrenderPort", Boolean.FALSE,
			"edownload", Boolean.TRUE, "eserver", "touch " + folder + "/server", "etrigger", "touch " + folder + "/trigger");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("opened the terminal"));
		assertTrue(new File(folder, "server").exists() && new File(folder, "trigger").exists());
		terminal.set("mute", "1");
		long start = System.currentTimeMillis();
		try
		{
			pad.ext().directIO(2, 0x3B, "PINMINKEY");
			fail("a silent terminal answered");
		}
		catch (JposException e)
		{
			assertEquals(108, e.getErrorCode());
			assertTrue("timeOut2 sets the read timeout, also of the next connection", System.currentTimeMillis() - start < 2000);
		}
		finally
		{
			terminal.options.remove("mute");
			// Puts logging back on the example configuration, so later tests do not write into the
			// temporary log.
			org.apache.log4j.xml.DOMConfigurator.configure("example/log4j.xml");
		}
	}

	@Test(timeout = 30000)
	public void terminalErrorsClearScreenAndReset() throws Exception
	{
		// ClaimForm names the form the terminal shows once the device is claimed.
		ready("ClaimForm", "WELCOME.HTM");
		assertEquals("WELCOME.HTM", terminal.getCurrentForm());
		MessageHandler handler = pad.svc().getMessageHandler();
		handler.clearTerminalScreen();
		assertEquals("", terminal.getCurrentForm());
		try
		{
			pad.ext().directIO(2, 0x3B, "NOSUCHVAR");
			fail("read a missing variable");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
		}
		// The terminal's own error text is kept by the message handler after the failed read.
		assertEquals("0x106 No variable NOSUCHVAR", handler.getLastError());
		// After resetCommunication the link must still serve a health check.
		handler.resetCommunication(0);
		pad.checkHealth(1);
	}
}
