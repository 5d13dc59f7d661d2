package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.UnaryOperator;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * STAND-IN for the user's phone (not part of the terminal): it answers the terminal's challenge
 * once, from the user name, the password and the salt hex that showall prints.
 * Usage: Phone bt|ble|nfc USER PASSWORD SALT_HEX
 * bt: over BlueCove (here its emulator: -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost);
 * ble: as a central of the bleno stand-in in stubs/bleno, on loopback;
 * nfc: as the card of the vsmartcard virtual reader (vpcd) of pcscd.
 */
public class Phone {

	static final int BLENO_STUB_PORT = 45536, VPCD_PORT = 0x8C7B;
	static final String MODE_UUID = "a0e1f06f6b6161040000000000000001",
			CHALLENGE_UUID = "a0e1f06f6b6161040000000000000002", PACKET_UUID = "a0e1f06f6b6161040000000000000003";
	static final byte INS_IDENTIFICATION = 0x10, INS_CHALLENGE_RESPONSE = 0x12;
	static final byte[] AID = HexFormat.of().parseHex("f06f6b616104"), OK = {(byte) 0x90, 0x00},
			ATR = HexFormat.of().parseHex("3b80800101");
	private static final HexFormat HEX = HexFormat.of();

	private final String uid;
	private final byte[] key;

	public Phone(String uid, String pass, String saltHex) throws GeneralSecurityException {
		this.uid = uid;
		PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), HEX.parseHex(saltHex), 65536, 256);
		key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
	}

	public static void main(String[] args) throws Exception {
		Phone phone = new Phone(args[1], args[2], args[3]);
		switch (args[0]) {
			case "bt": phone.bluetooth(); break;
			case "ble": phone.ble(); break;
			case "nfc": phone.nfc(); break;
			default: throw new IllegalArgumentException("transport: bt, ble or nfc");
		}
		System.out.println("Odpoved odeslana.");
	}

	/** Mode 1: SHA-512(key || challenge); mode 2: 12-byte IV || AES-GCM(challenge) under the key. */
	byte[] respond(int mode, byte[] challenge) throws GeneralSecurityException {
		if (mode == 1) {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(key);
			return md.digest(challenge);
		}
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(challenge);
		byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return out;
	}

	/** RFCOMM: mode int in, user name out, hex challenge in, hex response out. */
	public void bluetooth() throws Exception {
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		String url = null;
		// The terminal offers the service again only once it waits for the next phone.
		for (int attempt = 0; url == null && attempt < 20; attempt++, Thread.sleep(500)) {
			url = agent.selectService(new UUID("1101", true), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}
		if (url == null) throw new IOException("Sluzba 0x1101 nenalezena.");
		StreamConnection conn = (StreamConnection) Connector.open(url);
		try (DataInputStream in = conn.openDataInputStream(); DataOutputStream out = conn.openDataOutputStream()) {
			int mode = in.readInt();
			out.writeUTF(uid);
			byte[] challenge = HEX.parseHex(in.readUTF());
			out.writeUTF(HEX.formatHex(respond(mode, challenge)));
			out.flush();
		} finally {
			conn.close();
		}
	}

	/** BLE central: reads the mode, writes the user name + 0x10, waits for a new challenge, writes the response + 0x12. */
	public void ble() throws Exception {
		try (Socket socket = new Socket("localhost", BLENO_STUB_PORT)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintStream out = new PrintStream(socket.getOutputStream(), true);
			UnaryOperator<String> gatt = request -> {
				out.println(request);
				try {
					String[] answer = in.readLine().split(" ", -1);
					if (!answer[0].equals("0")) throw new IOException("ATT error " + answer[0]);
					return answer.length > 1 ? answer[1] : "";
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			};
			int mode = HEX.parseHex(gatt.apply("read " + MODE_UUID))[0];
			String old = gatt.apply("read " + CHALLENGE_UUID), challenge = old;
			gatt.apply("write " + PACKET_UUID + " " + HEX.formatHex(uid.getBytes(StandardCharsets.UTF_8)) + "10");
			for (long end = System.currentTimeMillis() + 10000; challenge.isEmpty() || challenge.equals(old); Thread.sleep(100)) {
				if (System.currentTimeMillis() > end) throw new IOException("Vyzva neprisla.");
				challenge = gatt.apply("read " + CHALLENGE_UUID);
			}
			gatt.apply("write " + PACKET_UUID + " " + HEX.formatHex(respond(mode, HEX.parseHex(challenge))) + "12");
		}
	}

	/** The phone's card side for one tap: SELECT of the AID, identification, challenge-response. */
	public void nfc() throws IOException {
		tap(apdu -> {
			try {
				if (apdu[1] == (byte) 0xA4) return Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + apdu[4]), AID) ? OK : new byte[] {0x6A, (byte) 0x82};
				if (apdu[1] == INS_IDENTIFICATION) return withOk(uid.getBytes(StandardCharsets.UTF_8));
				if (apdu[1] == INS_CHALLENGE_RESPONSE) return withOk(respond(apdu[2], Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff))));
				return new byte[] {0x6D, 0x00};
			} catch (GeneralSecurityException e) {
				return new byte[] {0x6F, 0x00};
			}
		});
	}

	private static byte[] withOk(byte[] data) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		System.arraycopy(OK, 0, out, data.length, 2);
		return out;
	}

	/**
	 * Puts a card on the virtual reader: vpcd sends 2-byte length-prefixed messages, one-byte
	 * control messages (4 asks for the ATR) or APDUs that the card answers. The card leaves after
	 * it answered the challenge or refused a command.
	 */
	public static void tap(UnaryOperator<byte[]> card) throws IOException {
		try (Socket socket = new Socket("localhost", VPCD_PORT)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] message = in.readNBytes(in.readUnsignedShort());
				if (message.length == 1 && message[0] != 4) continue;
				byte[] answer = message.length == 1 ? ATR : card.apply(message);
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
				boolean refused = !Arrays.equals(Arrays.copyOfRange(answer, answer.length - 2, answer.length), OK);
				if (message.length > 1 && (message[1] == INS_CHALLENGE_RESPONSE || refused)) return;
			}
		}
	}
}
