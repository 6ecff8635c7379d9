package com.alnolix.jpos.services.telium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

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
	/**
	 * The properties given as name, value pairs add to or replace the HIDX entry's.
	 */
	private Pad readyHid(Object... props) throws JposException
	{
		System.setProperty("hidapi.terminal", "127.0.0.1:" + terminal.getPort());
		Object[] all = Arrays.copyOf(new Object[] { "deviceBus", "HID", "portName", "HIDX", "EnablePowerReporting", 2, "ipaddress", null, "port", null }, 10 + props.length);
		System.arraycopy(props, 0, all, 10, props.length);
		open(all);
		pad.claim(1000);
		pad.setPowerNotify(1);
		pad.setDeviceEnabled(true);
		pad.setDataEventEnabled(true);
		return pad;
	}

	private static int nextStatus(Pad pad) throws InterruptedException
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
		assertEquals(2001, nextStatus(pad));
		pad.setAccountNumber("4111111111111111");
		pad.beginEFTTransaction("DUKPT", 0);
		pad.enablePINEntry();
		assertEquals(1, ((DataEvent) pad.nextEvent()).getStatus());
		assertEquals(20, pad.getAdditionalSecurityInformation().length());
		pad.endEFTTransaction(0);
		terminal.setHidPlugged(false);
		assertEquals(2003, nextStatus(pad));
		terminal.setHidPlugged(true);
		assertEquals(2001, nextStatus(pad));
		pad.checkHealth(1);
		assertEquals("Internal Health Check Succeeded", pad.getCheckHealthText());
		terminal.setHidPlugged(false);
		try
		{
			assertEquals(2003, nextStatus(pad));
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
		assertEquals(2001, nextStatus(pad));
	}

	/**
	 * Two entries of one terminal, one without portName and named for another product id: both
	 * follow an unplug and a replug, and one closes while the other stays open.
	 */
	@Test(timeout = 120000)
	public void twoEntriesOfOneTerminalFollowUnplugAndReplug() throws Exception
	{
		Pad named = readyHid("portName", null, "productName", "Ingenico iSC350");
		assertEquals(2001, nextStatus(named));
		Pad second = readyHid("portName", "HID2");
		pad = named;
		try
		{
			assertEquals(2001, nextStatus(second));
			terminal.setHidPlugged(false);
			assertEquals(2003, nextStatus(named));
			assertEquals(2003, nextStatus(second));
			terminal.setHidPlugged(true);
			assertEquals(2001, nextStatus(named));
			assertEquals(2001, nextStatus(second));
		}
		finally
		{
			terminal.setHidPlugged(true);
			second.close();
		}
	}

	@Test(timeout = 60000)
	public void aReplyCutShortByTheReportTimeoutFails() throws Exception
	{
		readyHid("portName", "HID5", "timeOut2", 500);
		terminal.vars.put("NOTE", "a value too long for one report");
		terminal.set("report-gap", "1500");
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
			terminal.options.remove("report-gap");
		}
	}
}
