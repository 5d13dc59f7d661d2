/*
 * Runs two BLE exchanges against one BLE_server: the right password must be granted and a wrong
 * one denied. It then stops the server and checks that the node helper process it started has
 * exited. Fixture.exchange runs the phone in its own thread while transceive prints the verdict.
 */
package cz.velvovio.feec.xpokor29.rpi_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;

import stubs.Phone;

/** BLE authentication through BLE_server and its node helper RPi_BLE/main.js, on the bleno stand-in. */
public class BleTest {

	@Test(timeout = 120000)
	public void validUserThenWrongPasswordAndStopLeavesNoHelper() throws Exception {
		Fixture.linkBleHelper(Paths.get(""));
		Authentication auth = Fixture.freshAuthentication();
		String salt = Fixture.addUser(auth, "alice", "secret", "1.1.2099.12.0");
		BLE_server server = new BLE_server();
		server.start();
		try {
			Phone phone = new Phone("alice", "secret", salt), wrong = new Phone("alice", "wrong", salt);
			assertTrue(Fixture.exchange(phone::ble, () -> server.transceive(auth)).contains("PRISTUP POVOLEN"));
			assertTrue(Fixture.exchange(wrong::ble, () -> server.transceive(auth)).contains("PRISTUP ZAMITNUT"));
		} finally {
			server.stop();
		}
		// Gives the helper process time to exit after stop before looking for it.
		Thread.sleep(1000);
		// pgrep exits with 1 when no process matches the command line, so 1 means no helper is
		// left.
		assertEquals(1, new ProcessBuilder("pgrep", "-f", "node RPi_BLE/main.js").start().waitFor());
	}
}
