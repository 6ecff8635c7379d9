/*
 * JUnit tests of sending forms and firmware to the PIN pad, using files written to a temporary
 * folder that the rule removes after each test. They cover a claim in RSA mode that sends a
 * missing capture form and its image, file-name checks and refused downloads, and a firmware
 * update during which another thread keeps sending commands.
 */
package com.alnolix.jpos.services.telium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import jpos.JposException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormsFirmwareTest extends PinPadTestBase
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 60000)
	public void claimRsaDownloadsAMissingFormAndItsImages() throws Exception
	{
		File image = folder.newFile("LOGO1.BMP");
		Files.write(image.toPath(), new byte[2500]);
		File form = folder.newFile("PCAN1.HTM");
		// The form names its image by full path, so the claim can find LOGO1.BMP and send it along
		// with the form; the 2500 zero bytes only give the image a size.
		Files.write(form.toPath(), ("<html><img src=\"" + image.getPath() + "\"/>Card number</html>").getBytes());
		Object[] rsa = { "PINPadSystem", "RSA", "PCANCAPTUREFORM", "PCAN1.HTM", "ConfigPath", folder.getRoot().getPath() + File.separator,
			"ClaimForm", "WELCOME.HTM" };
		open(rsa).claim(1000);
		assertTrue(terminal.hasFile("PCAN1.HTM") && terminal.hasFile("LOGO1.BMP"));
		assertEquals("WELCOME.HTM", terminal.getCurrentForm());
		pad.close();
		// The local files are deleted before the second claim, so that claim must succeed with
		// only the copies the terminal already holds.
		assertTrue(form.delete() && image.delete());
		open(rsa).claim(1000);
		assertTrue(pad.getClaimed());
	}

	@Test(timeout = 60000)
	public void fileNamesAndRefusedDownloads() throws Exception
	{
		ready();
		try
		{
			// A name longer than 8.3 is an error (111), while a valid name that the terminal lacks
			// only returns false.
			pad.ext().validateFile("LONGFORMNAME.HTM", false);
			fail("took a name longer than 8.3");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
		}
		assertFalse(pad.ext().validateFile("NOFORM.HTM", false));
		terminal.set("reject-downloads", "1");
		File form = folder.newFile("FORM2.HTM");
		try
		{
			pad.ext().downloadFile(form);
			fail("a refused download passed");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
		}
		// A refused download must throw and must leave no copy of the file on the terminal.
		assertFalse(terminal.hasFile("FORM2.HTM"));
	}

	@Test(timeout = 120000)
	public void updateFirmwareRestartsTheTerminal() throws Exception
	{
		ready("timeOut2", 1000);
		File firmware = folder.newFile("FW1.BIN");
		Files.write(firmware.toPath(), new byte[3000]);
		// The update runs on its own thread so that this thread can poll the terminal meanwhile; a
		// JposException there is rethrown unchecked and ends only that thread.
		Thread update = new Thread(() -> {
			try
			{
				pad.updateFirmware(firmware.getPath());
			}
			catch (JposException e)
			{
				throw new RuntimeException(e);
			}
		});
		update.start();
		boolean refused = false;
		// Polls every 50 ms until the update ends or a command is turned away with 108 and "Device
		// is rebooting"; commands are sent only while the service reports the terminal activated.
		while (update.isAlive() && !refused)
		{
			if (pad.svc().isTerminalActivated())
			{
				try
				{
					pad.ext().directIO(2, 0x3B, "PINMINKEY");
				}
				catch (JposException e)
				{
					refused = e.getErrorCode() == 108 && e.getMessage().equals("Device is rebooting");
				}
			}
			Thread.sleep(50);
		}
		update.join();
		assertTrue(refused);
		assertTrue(terminal.hasFile("FW1.BIN"));
		// After the restart the terminal must pass an internal health check again.
		pad.checkHealth(1);
		assertEquals("Internal Health Check Succeeded", pad.getCheckHealthText());
	}
}
