/*
 * JUnit tests of the PIN pad's amount confirmation and its checkHealth levels, using the inherited
 * pad and terminal fields. terminal.set changes how the terminal answers, so each test first
 * checks the normal answer and then switches the terminal to force the failure path.
 */
package com.alnolix.jpos.services.telium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import jpos.JposException;
import jpos.events.DataEvent;

import org.junit.Assume;
import org.junit.Test;

public class AmountHealthTest extends PinPadTestBase
{
	@Test(timeout = 60000)
	public void verifyAmountReturnsTheCustomersAnswer() throws Exception
	{
		ready();
		pad.setAmount(12500);
		// The default answer confirms the amount and "no" gives false, but "fail" must raise 111
		// (JPOS_E_FAILURE) rather than return false.
		assertTrue(pad.ext().verifyAmount(1));
		terminal.set("amount", "no");
		assertFalse(pad.ext().verifyAmount(1));
		terminal.set("amount", "fail");
		try
		{
			pad.ext().verifyAmount(1);
			fail("answered although the keypad could not be read");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
		}
	}

	@Test(timeout = 60000)
	public void checkHealthLevels() throws Exception
	{
		ready("PINPadSystem", "M/S");
		pad.checkHealth(1);
		assertEquals("Internal Health Check Succeeded", pad.getCheckHealthText());
		pad.checkHealth(2);
		assertEquals("External Health Check Succeeded", pad.getCheckHealthText());
		pad.checkHealth(-1);
		assertEquals("Health Check Notify: terminal online", pad.getCheckHealthText());
		try
		{
			pad.checkHealth(7);
			fail("took level 7");
		}
		catch (JposException e)
		{
			// A level outside the accepted ones must be rejected with 106 rather than ignored.
			assertEquals(106, e.getErrorCode());
		}
		// With no keys set on the terminal, the external check must fail with 114 instead of
		// reporting success.
		terminal.set("keys", "");
		try
		{
			pad.checkHealth(2);
			fail("passed with no key");
		}
		catch (JposException e)
		{
			assertEquals(114, e.getErrorCode());
		}
	}

	/**
	 * Needs a display: .ci/run runs the tests under xvfb-run.
	 */
	@Test(timeout = 60000)
	public void interactiveCheckHealthShowsTheWindowAndRunsAPinEntry() throws Exception
	{
		// Skipped rather than failed when there is no display, because level 3 opens a Swing
		// window.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		ready("PINPadSystem", "M/S", "keyIndex", (byte) 1);
		pad.checkHealth(3);
		assertEquals("Interactive Health Check Completed", pad.getCheckHealthText());
		boolean shown = false;
		// Visibility is recorded before every window is disposed, and the assertion comes after
		// that, so a failure leaves no window open for later tests.
		for (Window window : Window.getWindows())
			shown |= window instanceof PINPadHealthCheck && window.isVisible();
		for (Window window : Window.getWindows())
			window.dispose();
		assertTrue(shown);
		// The PIN entry that level 3 runs must end in a DataEvent with status 1 and a 16-character
		// encrypted PIN.
		assertEquals(1, ((DataEvent) pad.nextEvent()).getStatus());
		assertEquals(16, pad.getEncryptedPIN().length());
	}
}
