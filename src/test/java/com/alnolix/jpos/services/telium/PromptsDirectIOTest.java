/*
 * Checks prompt texts, prompt languages and the raw directIO path. In that path the terminal's
 * framed reply comes back as a DirectIOEvent whose object UIAMessageMapper parses into a response
 * code and data. Prompt texts come from the terminal's prompts file unless an entry property named
 * PPAD_MSG_ plus the prompt's name, with or without a language suffix, replaces one. Terminal-side
 * errors arrive as JposException 111 carrying the terminal's text.
 */
package com.alnolix.jpos.services.telium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnolix.jpos.UIAMessageMapper;

import jpos.JposException;
import jpos.events.DirectIOEvent;

import org.junit.Test;

public class PromptsDirectIOTest extends PinPadTestBase
{
	@Test(timeout = 60000)
	public void promptsAndLanguagesComeFromThePromptsFile() throws Exception
	{
		// The _ESUS suffix applies a text to language es,US. Prompt 5 picks up the APPROVED entry
		// in both languages, while prompts 1 and 6 keep the file's text.
		ready("PPAD_MSG_APPROVED", "Approved, thank you", "PPAD_MSG_APPROVED_ESUS", "Aprobado");
		assertEquals("1,2,3", pad.getAvailablePromptsList());
		assertEquals("en,US;es,US;fr,CA", pad.getAvailableLanguagesList());
		pad.setPrompt(1);
		assertEquals("Please enter your PIN", pad.svc().getPINPrompt());
		pad.setPrompt(5);
		assertEquals("Approved, thank you", pad.svc().getPINPrompt());
		pad.setPrompt(6);
		assertEquals("Request declined by EFT host.", pad.svc().getPINPrompt());
		pad.setPromptLanguage("es,US");
		pad.setPrompt(1);
		assertEquals("Introduzca su PIN", pad.svc().getPINPrompt());
		pad.setPrompt(5);
		assertEquals("Aprobado", pad.svc().getPINPrompt());
		try
		{
			pad.setPromptLanguage("de,DE");
			fail("took a language the terminal does not have");
		}
		catch (JposException e)
		{
			assertEquals(106, e.getErrorCode());
		}
	}

	@Test(timeout = 60000)
	public void thePromptListVariableWins() throws Exception
	{
		// A prompt-list variable on the terminal replaces the list from the prompts file, which is
		// 1,2,3 otherwise.
		terminal.set("prompt-list-var", "1,2,3,4,5,6,7");
		ready();
		assertEquals("1,2,3,4,5,6,7", pad.getAvailablePromptsList());
	}

	@Test(timeout = 60000)
	public void rawDirectIOReplyComesAsDirectIOEvent() throws Exception
	{
		ready();
		pad.setAccountNumber("4111111111111111");
		pad.beginEFTTransaction("M/S", 0);
		// While events are frozen the reply is held, not dropped: nothing arrives for a second,
		// then the event comes once events are thawed.
		pad.setFreezeEvents(true);
		pad.directIO(0x3B, null, "CURRENTLANGUAGE");
		Thread.sleep(1000);
		assertTrue("no event while frozen", pad.events.isEmpty());
		pad.setFreezeEvents(false);
		DirectIOEvent first = (DirectIOEvent) pad.nextEvent();
		UIAMessageMapper reply = UIAMessageMapper.parseUIAPacket((byte[]) first.getObject());
		assertEquals(0, reply.getResponseCode());
		assertEquals("1", new String(reply.getData()));
		// The event's data field holds the length of the raw packet in its object.
		assertEquals(((byte[]) first.getObject()).length, first.getData());
		// A DirectIOEvent also waits for DataEventEnabled, which the previous delivery cleared;
		// setting it again releases the held event.
		pad.directIO(0x3B, null, "CURRENTLANGUAGE");
		Thread.sleep(1000);
		assertTrue(pad.events.isEmpty());
		pad.setDataEventEnabled(true);
		assertTrue(pad.nextEvent() instanceof DirectIOEvent);
		pad.setDataEventEnabled(true);
		pad.directIO(0x31, null, null);
		reply = UIAMessageMapper.parseUIAPacket((byte[]) ((DirectIOEvent) pad.nextEvent()).getObject());
		assertEquals(0, reply.getResponseCode());
		assertEquals(0, reply.getData().length);
	}

	@Test(timeout = 60000)
	public void aReplyWithABadLrcFails() throws Exception
	{
		ready();
		terminal.set("bad-lrc", "1");
		try
		{
			pad.directIO(0x29, null, null);
			fail("took a reply with a bad LRC");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
			assertEquals("Invalid LRC", e.getMessage());
		}
		try
		{
			// Reading a file the terminal lacks fails with 111 and the terminal's text naming the
			// file.
			pad.directIO(148, null, "NOFILE.XML");
			fail("read a file the terminal does not have");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("No file NOFILE.XML"));
		}
	}

	@Test(timeout = 60000)
	public void onGuardReadsTheCardAfterDirectIO161() throws Exception
	{
		terminal.set("onguard", "1");
		ready();
		pad.setAccountNumber("5413330089010012");
		pad.beginEFTTransaction("M/S", 0);
		pad.directIO(161, null, "PAN");
		assertTrue(pad.nextEvent() instanceof DirectIOEvent);
		// The track data replaces the account digits with zeros and keeps the rest of the track.
		assertEquals("OnGuard masks the account number", "%B0000000000000000^STAND-IN/CARD^2912101?", new String(pad.getTrack1Data()));
		assertEquals(";0000000000000000=2912101?", new String(pad.getTrack2Data()));
		pad.endEFTTransaction(0);
		// After clearInput, the account number holds the masked number taken from the card.
		pad.clearInput();
		assertEquals("0000000000000000", pad.getAccountNumber());
	}
}
