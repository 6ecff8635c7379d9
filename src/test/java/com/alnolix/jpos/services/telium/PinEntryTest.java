package com.alnolix.jpos.services.telium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jpos.JposException;
import com.alnolix.jpos.UIAMessageMapper;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;

import org.junit.Test;

import standin.TerminalStandIn;

public class PinEntryTest extends PinPadTestBase
{
	/**
	 * The PIN and account number inside an ISO format 0 block, decrypted with the slot's key.
	 */
	static String clearBlock(byte[] key, String encryptedPin, String pan) throws Exception
	{
		// Triple DES in ECB mode without padding decrypts exactly one eight-byte block from the 16
		// hex digits of encryptedPin.
		Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
		byte[] block = des.doFinal(hex(encryptedPin));
		// The PAN field is the rightmost twelve digits without the check digit, and the twelve
		// leading zeros pad out shorter numbers. For 4111111111111111 the digits without the check
		// digit are 411111111111111, the last twelve are 111111111111, and the field becomes
		// 0000111111111111.
		String panDigits = "000000000000" + pan.substring(0, pan.length() - 1);
		byte[] panField = hex("0000" + panDigits.substring(panDigits.length() - 12));
		StringBuilder text = new StringBuilder();
		// XOR with the PAN field leaves the PIN field, for example 041234FFFFFFFFFF: format 0,
		// length 4, PIN 1234, then F fill.
		for (int i = 0; i < 8; i++)
			text.append(String.format("%02X", (block[i] ^ panField[i]) & 0xFF));
		return text.toString();
	}

	/**
	 * Reads two hex digits per byte. An odd last digit is dropped, and a non-hex pair throws
	 * NumberFormatException.
	 */
	static byte[] hex(String text)
	{
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private DataEvent pinEntry(String system, int slot, String pan) throws Exception
	{
		// Set again on every call, because JavaPOS clears DataEventEnabled once it delivers a
		// DataEvent.
		pad.setDataEventEnabled(true);
		pad.setAccountNumber(pan);
		pad.setAmount(1999);
		pad.beginEFTTransaction(system, slot);
		pad.enablePINEntry();
		// State is 3, busy, while the terminal waits for the PIN, and returns to 2, idle, once the
		// DataEvent arrives.
		assertEquals(3, pad.getState());
		Object event = pad.nextEvent();
		assertTrue(event.toString(), event instanceof DataEvent);
		assertEquals(2, pad.getState());
		return (DataEvent) event;
	}

	@Test(timeout = 60000)
	public void dukptPinEntryGivesTheBlockOfThePinAndAccount() throws Exception
	{
		terminal.set("pin", "4321");
		ready();
		String pan = "5413330089010012";
		assertEquals(1, pinEntry("DUKPT", 1, pan).getStatus());
		String ksn = pad.getAdditionalSecurityInformation();
		// The key serial number is 20 hex digits: a fixed prefix and five digits that may vary.
		assertTrue(ksn, ksn.matches("FFFF9876543210E[0-9A-F]{5}"));
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(
			(new String(TerminalStandIn.slotKey(1), StandardCharsets.ISO_8859_1) + ksn).getBytes(StandardCharsets.ISO_8859_1)), 24);
		assertEquals("044321FFFFFFFFFF", clearBlock(key, pad.getEncryptedPIN(), pan));
		pad.endEFTTransaction(0);
		// A second entry on the same slot must change the key serial number.
		assertEquals(1, pinEntry("DUKPT", 1, pan).getStatus());
		assertNotEquals("the key serial number moves", ksn, pad.getAdditionalSecurityInformation());
	}

	@Test(timeout = 60000)
	public void masterSessionAndRsaPinEntries() throws Exception
	{
		ready();
		String pan = "4111111111111111";
		// Master/session on slot 2 encrypts under the slot key itself and leaves
		// AdditionalSecurityInformation empty.
		assertEquals(1, pinEntry("M/S", 2, pan).getStatus());
		assertEquals("041234FFFFFFFFFF", clearBlock(TerminalStandIn.slotKey(2), pad.getEncryptedPIN(), pan));
		assertEquals("", pad.getAdditionalSecurityInformation());
		pad.endEFTTransaction(0);
		// RSA entry reports status 5 and gives the encrypted PIN as MIME Base64 of 256 bytes.
		assertEquals(5, pinEntry("RSA", 0, pan).getStatus());
		assertEquals(256, Base64.getMimeDecoder().decode(pad.getEncryptedPIN()).length);
		pad.endEFTTransaction(0);
		pad.clearInputProperties();
		assertEquals("", pad.getEncryptedPIN());
	}

	@Test(timeout = 60000)
	public void cancelGivesDataEvent2AndTimeoutErrorEvent112() throws Exception
	{
		// With outcome cancel, entry ends with DataEvent status 2 and no encrypted PIN.
		terminal.set("outcome", "cancel");
		ready();
		assertEquals(2, pinEntry("M/S", 0, "4111111111111111").getStatus());
		assertEquals("", pad.getEncryptedPIN());
		pad.endEFTTransaction(0);
		terminal.set("outcome", "timeout");
		pad.setDataEventEnabled(true);
		pad.setAccountNumber("4111111111111111");
		pad.beginEFTTransaction("M/S", 0);
		pad.enablePINEntry();
		// With outcome timeout, entry ends with an ErrorEvent 112 instead of a DataEvent. This
		// leaves state 4, error, with PIN entry off, until clearInput returns the service to idle.
		ErrorEvent error = (ErrorEvent) pad.nextEvent();
		assertEquals(112, error.getErrorCode());
		assertEquals(4, pad.getState());
		assertTrue(!pad.getPINEntryEnabled());
		pad.clearInput();
		assertEquals(2, pad.getState());
	}

	@Test(timeout = 60000)
	public void transactionRules() throws Exception
	{
		terminal.set("keys", "0");
		ready();
		pad.setAccountNumber("4111111111111111");
		try
		{
			pad.beginEFTTransaction("DUKPT", 5);
			fail("began with no key in the slot");
		}
		catch (JposException e)
		{
			assertEquals(114, e.getErrorCode());
			assertEquals(201, e.getErrorCodeExtended());
		}
		try
		{
			// A hyphen in the account number is refused by the setter itself with 106, before any
			// transaction starts.
			pad.setAccountNumber("4111-1111");
			fail("took a bad account number");
		}
		catch (JposException e)
		{
			assertEquals(106, e.getErrorCode());
		}
		pad.beginEFTTransaction("M/S", 0);
		pad.endEFTTransaction(0);
		// endEFTTransaction clears the account number, so the next begin fails with 106 until a
		// new number is set.
		try
		{
			pad.beginEFTTransaction("M/S", 0);
			fail("began with no account number");
		}
		catch (JposException e)
		{
			assertEquals(106, e.getErrorCode());
		}
		try
		{
			pad.enablePINEntry();
			fail("enabled PIN entry outside a transaction");
		}
		catch (JposException e)
		{
			assertEquals(105, e.getErrorCode());
		}
	}

	@Test(timeout = 60000)
	public void updateKeyAndMac() throws Exception
	{
		ready("mac", Boolean.TRUE);
		pad.setAccountNumber("4111111111111111");
		pad.beginEFTTransaction("M/S", 1);
		// Inside an M/S transaction, updateKey 3 writes the hex text to the terminal variable
		// PINSESSIONKEY. A key that is too short, or has a non-hex digit, fails with 106.
		pad.updateKey(3, "0123456789ABCDEF");
		assertEquals("0123456789ABCDEF", new String((byte[]) pad.ext().directIO(2, 0x3B, "PINSESSIONKEY").getSource()));
		for (String bad : new String[] { "0123", "0123456789ABCDEG" })
		{
			try
			{
				pad.updateKey(3, bad);
				fail("took the key " + bad);
			}
			catch (JposException e)
			{
				assertEquals(106, e.getErrorCode());
			}
		}
		String[] mac = new String[1];
		// computeMAC returns its 16-character result in the array's first element. The message
		// contains a non-ASCII character, and verifyMAC over the same text must accept the result.
		pad.computeMAC("Caf\u00e9 1250", mac);
		assertEquals(16, mac[0].length());
		assertTrue(pad.ext().verifyMAC(1, "Caf\u00e9 1250", mac[0]));
		try
		{
			// A MAC that does not match throws 111 with a message naming the mismatch, instead of
			// returning false.
			pad.ext().verifyMAC(1, "AMOUNT=2999", mac[0]);
			fail("verified the MAC of another message");
		}
		catch (JposException e)
		{
			assertEquals(111, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("MAC does not match"));
		}
		pad.endEFTTransaction(0);
		pad.beginEFTTransaction("MAC", 2);
		// In a MAC transaction, updateKey 4 accepts a 32-hex-digit key and records 4 in
		// MACKEYINDEX.
		pad.updateKey(4, "00112233445566778899AABBCCDDEEFF");
		assertEquals("4", new String((byte[]) pad.ext().directIO(2, 0x3B, "MACKEYINDEX").getSource()));
	}

	@Test(timeout = 60000)
	public void pinLengthGoesToTheTerminal() throws Exception
	{
		ready("PinPadMinDigitKey", 5, "PinPadMaxDigitKey", 8);
		// Outside a transaction, the minimum goes straight to PINMINKEY. Beginning a transaction
		// then resets both lengths to the entry's PinPadMinDigitKey 5 and PinPadMaxDigitKey 8.
		pad.setMinimumPINLength(6);
		assertEquals(6, pad.getMinimumPINLength());
		assertEquals("6", new String((byte[]) pad.ext().directIO(2, 0x3B, "PINMINKEY").getSource()));
		pad.setAccountNumber("4111111111111111");
		pad.beginEFTTransaction("M/S", 0);
		assertEquals(5, pad.getMinimumPINLength());
		assertEquals(8, pad.getMaximumPINLength());
		assertEquals("8", new String((byte[]) pad.ext().directIO(2, 0x3B, "PINMAXKEY").getSource()));
		// Nine typed digits against a maximum of 8 leave a block holding only 12345678, with
		// length 8.
		terminal.set("pin", "123456789");
		pad.setDataEventEnabled(true);
		pad.enablePINEntry();
		assertEquals(1, ((DataEvent) pad.nextEvent()).getStatus());
		assertEquals("0812345678FFFFFF", clearBlock(TerminalStandIn.slotKey(0), pad.getEncryptedPIN(), "4111111111111111"));
	}

	@Test(timeout = 60000)
	public void aMinimumAloneAndAShorterPinEndAsTimeout() throws Exception
	{
		// The minimum is 6, no maximum is given, and the default four-digit PIN is too short, so
		// entry ends as ErrorEvent 112 and not as a DataEvent.
		ready("PinPadMinDigitKey", 6);
		pad.setAccountNumber("4111111111111111");
		pad.beginEFTTransaction("M/S", 0);
		pad.enablePINEntry();
		assertEquals(112, ((ErrorEvent) pad.nextEvent()).getErrorCode());
	}

	@Test(timeout = 60000)
	public void keyExchangeEncryptsThePinPollAndDirectIO13() throws Exception
	{
		String transportKey = "00112233445566778899AABBCCDDEEFF";
		terminal.set("transport-key", transportKey);
		ready("keyExchange", Boolean.TRUE, "keyExchangeKey", transportKey, "terminalDataEncrypted", Boolean.TRUE);
		String pan = "4111111111111111";
		pad.setTerminalID("POS42");
		pad.setAccountNumber(pan);
		pad.beginEFTTransaction("M/S", 0);
		// directIO 13 answers with a DirectIOEvent whose packet data is TERMNUM=POS42;PIN=
		// followed by the encrypted PIN. That prefix is 18 characters long, so substring(18) is
		// the PIN hex, which decrypts under slot 0's key.
		pad.directIO(13, null, null);
		DirectIOEvent event = (DirectIOEvent) pad.nextEvent();
		String data = new String(UIAMessageMapper.parseUIAPacket((byte[]) event.getObject()).getData());
		assertTrue(data, data.startsWith("TERMNUM=POS42;PIN="));
		assertEquals("041234FFFFFFFFFF", clearBlock(TerminalStandIn.slotKey(0), data.substring(18), pan));
		pad.endEFTTransaction(0);
		// After the key exchange, a normal PIN entry still gives the same block under slot 0's
		// key.
		assertEquals(1, pinEntry("M/S", 0, pan).getStatus());
		assertEquals("041234FFFFFFFFFF", clearBlock(TerminalStandIn.slotKey(0), pad.getEncryptedPIN(), pan));
	}
}
