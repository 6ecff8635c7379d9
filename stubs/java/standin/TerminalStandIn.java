/*
 * The terminal stand-in: a plain stand-in of the payment terminal, not the terminal's software.
 * It answers the service's frames (request 0x05, length, command, data, LRC; reply 0x06, length,
 * command, status, data, LRC) over TCP on 127.0.0.1, over a serial device (one end of a socat pty
 * pair) and over the HID link (on the TCP port: "HID\n", then 32-byte reports). Its answers are
 * computed from what it is sent and from its options:
 *   --port N          TCP port (0: any free one)       --serial PATH   serial device to serve
 *   --pin DIGITS      the PIN the customer types (the keypad takes at most PINMAXKEY digits, and
 *                     with fewer than PINMINKEY the entry ends as a timeout)
 *   --outcome pin|cancel|timeout
 *   --amount yes|no|fail   the customer's answer to the amount check (fail: reading it fails)
 *   --keys 0,1,2      key slots that hold keys           --typing-polls N   polls answered 0x80 first
 *   --product-id N    --serial-number S   --app-version N   --build N   --reboot-ms N
 *   --prompt-list-var TEXT   the terminal has the ro_PINPROMPTLIST variable with this value
 *   --reject-downloads 1     refuse file downloads          --transport-key HEX   key exchange key
 *   --bad-lrc 1              spoil the LRC of the next reply    --mute 1   answer nothing
 *   --chunk N                write frame replies N bytes at a time, 60 ms apart
 *   --report-gap MS          write the HID link's reports MS ms apart
 *   --onguard 1              the terminal reports OnGuard on
 */
package standin;

import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.util.IngenicoUtility;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TerminalStandIn implements IngenicoConst
{
	private static final String PROMPTS = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<prompts>\n"
		+ " <lang1><pin><prompt id=\"1\" message=\"Please enter your PIN\"/><prompt id=\"2\" message=\"Please wait\"/><prompt id=\"3\" message=\"Wrong PIN, again\"/></pin></lang1>\n"
		+ " <lang2><pin><prompt id=\"1\" message=\"Introduzca su PIN\"/><prompt id=\"2\" message=\"Espere\"/></pin></lang2>\n"
		+ " <lang3><pin><prompt id=\"1\" message=\"Entrez votre NIP\"/></pin></lang3>\n</prompts>\n";

	public final Map<String, String> options = new HashMap<String, String>();
	public final Map<String, String> vars = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, ByteArrayOutputStream> downloads = new HashMap<String, ByteArrayOutputStream>();
	private final List<Socket> hidLinks = new CopyOnWriteArrayList<Socket>();
	private final List<Socket> links = new CopyOnWriteArrayList<Socket>();
	private final Set<Integer> keySlots = new HashSet<Integer>();
	private ServerSocket server;
	private String currentForm = "";
	private int pinPolls;
	private int dukptCounter;
	private byte[] lastError;
	private Boolean amountAnswer;
	private long rebootUntil;
	private volatile boolean hidPlugged = true;
	private KeyPair rsaKeys;
	private byte[] sessionKey;

	public TerminalStandIn(String... args)
	{
		String[][] defaults = { { "pin", "1234" }, { "outcome", "pin" }, { "amount", "yes" }, { "keys", "0,1,2,3" },
			{ "typing-polls", "2" }, { "product-id", "116" }, { "serial-number", "SN0001" }, { "app-version", "301" },
			{ "build", "17" }, { "reboot-ms", "2000" }, { "port", "0" } };
		for (String[] option : defaults)
			options.put(option[0], option[1]);
		for (int i = 0; i + 1 < args.length; i += 2)
			options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		for (String slot : options.get("keys").split(","))
			if (slot.trim().length() > 0)
				keySlots.add(Integer.parseInt(slot.trim()));
		files.put("securprompt.xml", PROMPTS.getBytes(StandardCharsets.ISO_8859_1));
		files.put("GENERIC_T.PEM", "stand-in RSA key".getBytes(StandardCharsets.ISO_8859_1));
	}

	public static void main(String[] args) throws Exception
	{
		TerminalStandIn terminal = new TerminalStandIn(args);
		terminal.start();
		System.out.println("terminal stand-in listening on 127.0.0.1:" + terminal.getPort()
			+ (terminal.options.containsKey("serial") ? " and " + terminal.options.get("serial") : ""));
		Thread.sleep(Long.MAX_VALUE);
	}

	public void start() throws IOException
	{
		server = new ServerSocket(Integer.parseInt(options.get("port")), 50, InetAddress.getByName("127.0.0.1"));
		options.put("port", String.valueOf(server.getLocalPort()));
		hidPlugged = true;
		daemon(() -> {
			while (!server.isClosed())
			{
				try
				{
					Socket socket = server.accept();
					socket.setTcpNoDelay(true);
					links.add(socket);
					daemon(() -> serveSocket(socket));
				}
				catch (IOException e)
				{
					return;
				}
			}
		});
		if (options.containsKey("serial"))
		{
			InputStream in = new FileInputStream(options.get("serial"));
			OutputStream out = new FileOutputStream(options.get("serial"));
			daemon(() -> serveFrames(new DataInputStream(in), out));
		}
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/**
	 * Stops serving and drops every link; start() serves again on the same port.
	 */
	public void stop() throws IOException
	{
		server.close();
		setHidPlugged(false);
		for (Socket socket : links)
			close(socket);
	}

	public synchronized void set(String option, String value)
	{
		options.put(option, value);
		if (option.equals("keys"))
		{
			keySlots.clear();
			for (String slot : value.split(","))
				if (slot.trim().length() > 0)
					keySlots.add(Integer.parseInt(slot.trim()));
		}
	}

	public synchronized String getCurrentForm()
	{
		return currentForm;
	}

	public synchronized boolean hasFile(String name)
	{
		return files.containsKey(name);
	}

	/**
	 * Unplugs the HID link (its connections close and no handshake is answered) or plugs it back.
	 */
	public void setHidPlugged(boolean plugged)
	{
		hidPlugged = plugged;
		if (!plugged)
			for (Socket socket : hidLinks)
				close(socket);
	}

	private static void daemon(Runnable body)
	{
		Thread thread = new Thread(body, "terminal-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private static void close(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	private void serveSocket(Socket socket)
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			int first = in.read();
			if (first == 'H')
				serveHid(socket, in, out);
			else if (first == 5)
				serveFrames(in, out, first);
		}
		catch (IOException e)
		{
			// the link went
		}
		finally
		{
			links.remove(socket);
			close(socket);
		}
	}

	private void serveFrames(DataInputStream in, OutputStream out)
	{
		try
		{
			while (true)
				serveFrames(in, out, in.read());
		}
		catch (IOException e)
		{
			// the link went
		}
	}

	private void serveFrames(DataInputStream in, OutputStream out, int first) throws IOException
	{
		while (true)
		{
			if (first < 0)
				throw new EOFException();
			if (first == 5)
			{
				byte[] reply = answer(readFrame(in));
				int chunk = Integer.parseInt(options.getOrDefault("chunk", "100000"));
				for (int offset = 0; reply != null && offset < reply.length; offset += chunk)
				{
					out.write(reply, offset, Math.min(chunk, reply.length - offset));
					out.flush();
					if (offset + chunk < reply.length)
						pause(60);
				}
			}
			first = in.read();
		}
	}

	/**
	 * The rest of a request after its start byte.
	 */
	private static byte[] readFrame(DataInputStream in) throws IOException
	{
		int length = in.readUnsignedByte();
		int header = 2;
		byte[] lengthBytes = new byte[2];
		if (length == 0)
		{
			in.readFully(lengthBytes);
			length = (lengthBytes[0] & 0xFF) | ((lengthBytes[1] & 0xFF) << 8);
			header = 4;
		}
		byte[] frame = new byte[length];
		frame[0] = 5;
		frame[1] = (byte) (header == 2 ? length : 0);
		System.arraycopy(lengthBytes, 0, frame, 2, header - 2);
		in.readFully(frame, header, length - header);
		return frame;
	}

	private void serveHid(Socket socket, DataInputStream in, OutputStream out) throws IOException
	{
		while (in.read() != '\n')
			;
		if (!hidPlugged)
			return;
		out.write((2816 + " " + options.get("product-id") + " " + options.get("serial-number") + "\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		hidLinks.add(socket);
		try
		{
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			byte[] report = new byte[32];
			while (hidPlugged)
			{
				in.readFully(report);
				request.write(report, 2, Math.min(30, report[1] & 0xFF));
				byte[] bytes = request.toByteArray();
				if (bytes.length < 4 || bytes.length < frameLength(bytes))
					continue;
				request.reset();
				byte[] reply = answer(Arrays.copyOf(bytes, frameLength(bytes)));
				for (int offset = 0; reply != null && offset < reply.length; offset += 30)
				{
					byte[] out32 = new byte[32];
					out32[0] = 1;
					out32[1] = (byte) Math.min(30, reply.length - offset);
					System.arraycopy(reply, offset, out32, 2, out32[1]);
					if (offset > 0 && options.containsKey("report-gap"))
						pause(Long.parseLong(options.get("report-gap")));
					out.write(out32);
				}
				out.flush();
			}
		}
		finally
		{
			hidLinks.remove(socket);
		}
	}

	private static int frameLength(byte[] frame)
	{
		return frame[1] != 0 ? frame[1] & 0xFF : (frame[2] & 0xFF) | ((frame[3] & 0xFF) << 8);
	}

	private static byte[] reply(int command, int status, byte[] data)
	{
		return UIAMessageMapper.generateUIAMessage((byte) command, (byte) status, data);
	}

	private byte[] fail(int command, int status, int code, String description)
	{
		byte[] error = new byte[2 + description.length()];
		error[0] = (byte) code;
		error[1] = (byte) (code >> 8);
		System.arraycopy(description.getBytes(StandardCharsets.ISO_8859_1), 0, error, 2, description.length());
		lastError = error;
		return reply(command, status, null);
	}

	/**
	 * One request frame in, one reply frame out (none while the terminal restarts).
	 */
	synchronized byte[] answer(byte[] frame)
	{
		int header = frame[1] != 0 ? 2 : 4;
		int command = frame[header] & 0xFF;
		byte[] data = Arrays.copyOfRange(frame, header + 1, frame.length - 1);
		if (System.currentTimeMillis() < rebootUntil || options.containsKey("mute"))
			return null;
		if (IngenicoUtility.calcCRC(frame, frame.length - 1) != frame[frame.length - 1])
			return fail(command, 0xFF, 0x0002, "Bad LRC");
		try
		{
			byte[] reply = answer(command, data);
			if (options.remove("bad-lrc") != null)
				reply[reply.length - 1] ^= 0x55;
			return reply;
		}
		catch (Exception e)
		{
			return fail(command, 0xFF, 0x0003, "Terminal error: " + e);
		}
	}

	private byte[] answer(int command, byte[] data) throws Exception
	{
		String text = new String(data, StandardCharsets.ISO_8859_1);
		switch (command)
		{
		case 0x71:
		case 161:
			return reply(command, 0, null);
		case 0x72:
			sessionKey = null;
			return reply(command, 0, ("MODEL=Telium stand-in\nPRODUCTID=" + options.get("product-id") + "\nSERIAL=" + options.get("serial-number")
				+ "\nAPPVERSION=" + options.get("app-version") + "\nBUILD=" + options.get("build") + "\nONGUARD=" + options.getOrDefault("onguard", "0")
				+ "\nMAC=1\nCODESIGN=0").getBytes());
		case 0x31:
		case 97:
		case 98:
			currentForm = "";
			return reply(command, 0, null);
		case 0x81:
			return lastError == null ? reply(command, 0xF0, null) : reply(command, 0, lastError);
		case 0x95:
			return reply(command, files.containsKey(text.substring(1)) ? 0 : 0xF6, null);
		case 0x91:
			return download(command, data);
		case 0x94:
			return files.containsKey(text) ? reply(command, 0, files.get(text)) : fail(command, 0xF6, 0x0104, "No file " + text);
		case 0x92:
			if (!files.containsKey(text))
				return fail(command, 0xF6, 0x0104, "No firmware file " + text);
			rebootUntil = System.currentTimeMillis() + Long.parseLong(options.get("reboot-ms"));
			return reply(command, 0, null);
		case 0xA3:
			return keySlots.contains((int) data[0]) ? reply(command, 0, null) : fail(command, 0xF7, 0x0105, "No key in slot " + data[0]);
		case 0x3A:
			return setVariables(command, text);
		case 0x3B:
			if (text.equals("ro_PINPROMPTLIST") && options.containsKey("prompt-list-var"))
				return reply(command, 0, options.get("prompt-list-var").getBytes());
			return vars.containsKey(text) ? reply(command, 0, vars.get(text).getBytes()) : fail(command, 0xF6, 0x0106, "No variable " + text);
		case 0x24:
			currentForm = text;
			pinPolls = 0;
			return reply(command, 0, null);
		case 22:
			return pinPoll(command, crypt(Cipher.DECRYPT_MODE, data));
		case 26:
		case 27:
			return mac(command, data);
		case 28:
			amountAnswer = options.get("amount").equalsIgnoreCase("yes");
			return reply(command, 0, null);
		case 0x17:
			if (amountAnswer == null)
				return reply(command, 0xF0, null);
			if (options.get("amount").equalsIgnoreCase("fail"))
				return fail(command, 0xFF, 0x0108, "Keypad read failed");
			byte answer = (byte) (amountAnswer ? 1 : 0);
			amountAnswer = null;
			return reply(command, 0, new byte[] { answer });
		case 0x29:
			String pan = vars.containsKey("CARDNUMBER") ? vars.get("CARDNUMBER") : "4111111111111111";
			return reply(command, 0, ("%B" + pan + "^STAND-IN/CARD^2912101?\034;" + pan + "=2912101?\034").getBytes());
		case 0x1E:
			sessionKey = crypt(hex(options.get("transport-key")), Cipher.DECRYPT_MODE, data);
			return reply(command, 0, null);
		case 13:
		case 167:
			byte[] card = ("TERMNUM=" + options.get("serial-number") + ";PIN=" + new String(pinBlock(0), StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
			return reply(command, 0, command == 13 ? crypt(Cipher.ENCRYPT_MODE, card) : card);
		default:
			return fail(command, 0xFF, 0x0001, "Unknown command " + command);
		}
	}

	/**
	 * A chunk is the name, 0xFF, then data; the packet with no data closes the file.
	 */
	private byte[] download(int command, byte[] data)
	{
		int separator = 0;
		while (separator < data.length && data[separator] != (byte) 0xFF)
			separator++;
		String name = new String(data, 0, separator, StandardCharsets.ISO_8859_1);
		if (options.containsKey("reject-downloads"))
			return fail(command, 0xFF, 0x0107, "Download refused: " + name);
		ByteArrayOutputStream file = downloads.computeIfAbsent(name, n -> new ByteArrayOutputStream());
		if (separator + 1 < data.length)
			file.write(data, separator + 1, data.length - separator - 1);
		else
			files.put(name, downloads.remove(name).toByteArray());
		return reply(command, 0, null);
	}

	private byte[] setVariables(int command, String text)
	{
		for (String line : text.split("\n"))
		{
			if (line.isEmpty())
				continue;
			int equals = line.indexOf('=');
			if (equals < 0)
				return fail(command, 0xFF, 0x0108, "Bad variable line " + line);
			String name = line.substring(0, equals);
			String value = line.substring(equals + 1);
			if (name.startsWith("ro_"))
				return fail(command, 0xFF, 0x0109, "Read-only variable " + name);
			if (name.equals("RSA_KEY") && !files.containsKey(value))
				return fail(command, 0xFF, 0x010A, "No RSA key file " + value);
			vars.put(name, value);
		}
		return reply(command, 0, null);
	}

	/**
	 * The poll names the form on screen after 0x1C. While the customer types: 0x80; then the
	 * outcome.
	 */
	private byte[] pinPoll(int command, byte[] data)
	{
		String form = new String(data, StandardCharsets.ISO_8859_1).replaceFirst("^\034", "");
		if (!form.equals(currentForm))
			return reply(command, 0xFE, null);
		if (pinPolls++ < Integer.parseInt(options.get("typing-polls")))
			return reply(command, 0x80, null);
		String outcome = options.get("outcome");
		if (outcome.equals("cancel"))
			return reply(command, 0, crypt(Cipher.ENCRYPT_MODE, new byte[] { 59 }));
		if (outcome.equals("timeout") || typedPin().length() < Integer.parseInt(vars.getOrDefault("PINMINKEY", "0")))
			return reply(command, 0xF2, null);
		int system = Integer.parseInt(vars.containsKey("PINENCRYPTION") ? vars.get("PINENCRYPTION") : "0");
		return reply(command, 0, crypt(Cipher.ENCRYPT_MODE, pinBlock(system)));
	}

	/**
	 * The ISO 9564 format 0 block of the PIN and the account number, under the key of KEYINDEX:
	 * 3DES in hex for M/S, 3DES under a key derived from the counter plus the 20-character key
	 * serial number for DUKPT, and RSA bytes for RSA.
	 */
	private byte[] pinBlock(int system) throws RuntimeException
	{
		try
		{
			String pin = typedPin();
			String pan = vars.containsKey("CARDNUMBER") ? vars.get("CARDNUMBER") : "0";
			String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFFFF").substring(0, 16);
			String panDigits = ("000000000000" + pan.substring(0, Math.max(0, pan.length() - 1)));
			String panField = "0000" + panDigits.substring(panDigits.length() - 12);
			byte[] block = hex(pinField);
			byte[] panBytes = hex(panField);
			for (int i = 0; i < 8; i++)
				block[i] ^= panBytes[i];
			int slot = Integer.parseInt(vars.containsKey("KEYINDEX") ? vars.get("KEYINDEX") : "0");
			if (system == 2)
			{
				if (rsaKeys == null)
					rsaKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.ENCRYPT_MODE, rsaKeys.getPublic());
				return rsa.doFinal(block);
			}
			byte[] key = slotKey(slot);
			String ksn = "";
			if (system == 1)
			{
				ksn = String.format("FFFF9876543210E%05X", ++dukptCounter);
				key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest((new String(key, StandardCharsets.ISO_8859_1) + ksn).getBytes(StandardCharsets.ISO_8859_1)), 24);
			}
			Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			return (hexText(des.doFinal(block)) + ksn).getBytes(StandardCharsets.US_ASCII);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private String typedPin()
	{
		String pin = options.get("pin");
		return pin.substring(0, Math.min(pin.length(), Integer.parseInt(vars.getOrDefault("PINMAXKEY", "99"))));
	}

	/**
	 * The 24-byte key the stand-in holds in a slot.
	 */
	public static byte[] slotKey(int slot) throws Exception
	{
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(("stand-in key slot " + slot).getBytes(StandardCharsets.US_ASCII)), 24);
	}

	/**
	 * 26: the MAC of the message; 27: the MAC before the 0xFF separator checked against the
	 * message after it. A MAC is the first 8 bytes of HMAC-SHA256 with the slot's key, in hex.
	 */
	private byte[] mac(int command, byte[] data) throws Exception
	{
		int slot = data[1] & 0xFF;
		if (!keySlots.contains(slot))
			return fail(command, 0xF7, 0x0105, "No key in slot " + slot);
		byte[] message = Arrays.copyOfRange(data, 2, data.length);
		if (command == 26)
			return reply(command, 0, macOf(slot, message).getBytes(StandardCharsets.US_ASCII));
		int end = 0;
		while (end < message.length && message[end] != (byte) 0xFF)
			end++;
		String given = new String(message, 0, end, StandardCharsets.US_ASCII);
		byte[] body = Arrays.copyOfRange(message, Math.min(end + 1, message.length), message.length);
		return macOf(slot, body).equalsIgnoreCase(given) ? reply(command, 0, null) : fail(command, 0xFF, 0x010B, "MAC does not match");
	}

	private static String macOf(int slot, byte[] message) throws Exception
	{
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(slotKey(slot), "HmacSHA256"));
		return hexText(Arrays.copyOf(hmac.doFinal(message), 8));
	}

	/**
	 * With a key exchange session, data both ways is AES-encrypted under its session key.
	 */
	private byte[] crypt(int mode, byte[] data) throws RuntimeException
	{
		return sessionKey == null ? data : crypt(sessionKey, mode, data);
	}

	private static byte[] crypt(byte[] key, int mode, byte[] data) throws RuntimeException
	{
		try
		{
			Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
			aes.init(mode, new SecretKeySpec(key, "AES"));
			return aes.doFinal(data);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static byte[] hex(String text)
	{
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static String hexText(byte[] bytes)
	{
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02X", b & 0xFF));
		return text.toString();
	}
}
