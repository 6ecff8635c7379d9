package com.alnolix.jpos.services.telium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.Test;

/**
 * deviceBus HID through USBHIDDeviceStream, USBHIDDeviceEntity and USBHIDManager over the hidapi
 * stand-in, which reaches the terminal stand-in's HID link.
 */
public class HidTest extends PinPadTestBase
{
	private Pad readyHid() throws JposException
	{
		System.setProperty("hidapi.terminal", "127.0.0.1:" + terminal.getPort());
		open("deviceBus", "HID", "portName", "HIDX", "EnablePowerReporting", 2, "ipaddress", null, "port", null);
		pad.claim(1000);
		pad.setPowerNotify(1);
		pad.setDeviceEnabled(true);
		pad.setDataEventEnabled(true);
		return pad;
	}

	private int nextStatus() throws InterruptedException
	{
		return ((StatusUpdateEvent) pad.nextEvent()).getStatus();
	}

	/**
	 * One open throughout: the HID stream is kept per port name, with the device it found.
	 */
	@Test(timeout = 120000)
	public void pinEntryThenUnplugAndReplugThenATerminalThatNeverComesBack() throws Exception
	{
		readyHid();
		assertEquals(2001, nextStatus());
		pad.setAccountNumber("4111111111111111");
		pad.beginEFTTransaction("DUKPT", 0);
		pad.enablePINEntry();
		assertEquals(1, ((DataEvent) pad.nextEvent()).getStatus());
		assertEquals(20, pad.getAdditionalSecurityInformation().length());
		pad.endEFTTransaction(0);
		terminal.setHidPlugged(false);
		assertEquals(2003, nextStatus());
		terminal.setHidPlugged(true);
		assertEquals(2001, nextStatus());
		pad.checkHealth(1);
		assertEquals("Internal Health Check Succeeded", pad.getCheckHealthText());
		terminal.setHidPlugged(false);
		try
		{
			assertEquals(2003, nextStatus());
			pad.checkHealth(1);
			fail("an unplugged terminal answered");
		}
		catch (JposException e)
		{
			assertEquals(108, e.getErrorCode());
			assertEquals(11, e.getErrorCodeExtended());
		}
		finally
		{
			terminal.setHidPlugged(true);
		}
	}
}
