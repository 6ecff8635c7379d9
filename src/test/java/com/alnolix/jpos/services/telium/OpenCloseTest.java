package com.alnolix.jpos.services.telium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import jpos.JposException;
import jpos.events.StatusUpdateEvent;

import org.junit.Test;

public class OpenCloseTest extends PinPadTestBase
{
	@Test(timeout = 30000)
	public void openClaimEnableReleaseClose() throws Exception
	{
		open("EnablePowerReporting", 2, "currentPromptLanguage", "es,US", "toneVolume", 7);
		assertEquals("Ingenico iSC250 PINPad JPOS Service Driver", pad.getDeviceServiceDescription());
		assertEquals("Ingenico iSC250", pad.getPhysicalDeviceName());
		assertEquals(1013000, pad.getDeviceServiceVersion());
		assertEquals(2, pad.getState());
		assertEquals(2, pad.getCapPowerReporting());
		pad.claim(1000);
		assertTrue(pad.getClaimed());
		assertEquals(2, workerThreads());
		assertEquals("es,US", pad.getPromptLanguage());
		pad.setPowerNotify(1);
		pad.setDeviceEnabled(true);
		assertTrue(pad.getDeviceEnabled());
		assertEquals("7", new String((byte[]) pad.ext().directIO(2, 0x3B, "TONEVOLUME").getSource()));
		assertEquals(2001, ((StatusUpdateEvent) pad.nextEvent()).getStatus());
		assertEquals(2001, pad.getPowerState());
		pad.setDeviceEnabled(false);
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

	private static long workerThreads()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("TAG_INGENICO_PINPad") && t.isAlive()).count();
	}

	@Test(timeout = 30000)
	public void openFailsWhenTheTerminalIsStopped() throws Exception
	{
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
}
