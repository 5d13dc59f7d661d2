package cz.velvovio.feec.xpokor29.rpi_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.Phone;

/** NFC authentication through NFC_reader on pcscd's virtual reader (vsmartcard-vpcd). */
public class NfcTest {

	@Test(timeout = 120000)
	public void tapsOfValidAndWrongPasswordAndRefusedSelect() throws Exception {
		Authentication auth = Fixture.freshAuthentication();
		String salt = Fixture.addUser(auth, "alice", "secret", "1.1.2099.12.0");
		NFC_reader reader = new NFC_reader();
		reader.start();
		Authentication.AuthType = Authentication.SecretKeyEncryption;
		Phone phone = new Phone("alice", "secret", salt), wrong = new Phone("alice", "wrong", salt);
		assertTrue(Fixture.exchange(phone::nfc, () -> reader.transceive(auth)).contains("PRISTUP POVOLEN"));
		assertTrue(Fixture.exchange(wrong::nfc, () -> reader.transceive(auth)).contains("PRISTUP ZAMITNUT"));
		// A phone without the applet answers SELECT with 6A 82 and leaves: the reader asks nothing more
		// (the card being gone would print its removal) and gives no verdict.
		assertEquals("", Fixture.exchange(() -> Phone.tap(apdu -> new byte[] {0x6A, (byte) 0x82}), () -> reader.transceive(auth)));
	}
}
