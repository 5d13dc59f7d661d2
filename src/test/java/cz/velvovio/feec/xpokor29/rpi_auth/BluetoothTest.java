/*
 * Runs Bluetooth_server against BlueCove's emulator through six exchanges. In hash mode it tries a
 * valid user, a wrong password, an unknown user and an expired entry, then repeats the valid and
 * wrong-password cases after switching to encryption. The emulator server runs once for the whole
 * class, and each phone gets its own emulated device.
 */
package cz.velvovio.feec.xpokor29.rpi_auth;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

import stubs.Phone;

/** Bluetooth authentication through Bluetooth_server, on BlueCove's emulator in this JVM. */
public class BluetoothTest {

	@BeforeClass
	public static void radio() {
		EmulatorTestsHelper.startInProcessServer();
	}

	@AfterClass
	public static void radioOff() {
		EmulatorTestsHelper.stopInProcessServer();
	}

	/**
	 * Starts the phone on a new emulator stack and lets the server handle it, returning what was
	 * printed meanwhile. The phone retries service discovery, so it may start before the server
	 * offers the service.
	 */
	private static String authenticate(Bluetooth_server server, Authentication auth, Phone phone) throws Exception {
		return Fixture.printed(() -> {
			EmulatorTestsHelper.runNewEmulatorStack(Fixture.unchecked(phone::bluetooth));
			server.transceive(auth);
		});
	}

	@Test(timeout = 120000)
	public void grantsValidUserInBothModesAndDeniesTheRest() throws Exception {
		Authentication auth = Fixture.freshAuthentication();
		String salt = Fixture.addUser(auth, "alice", "secret", "1.1.2099.12.0");
		// Its expiry date has already passed, so this user must be denied even with the right
		// password.
		String expiredSalt = Fixture.addUser(auth, "old", "secret", "1.1.2000.12.0");
		EmulatorTestsHelper.useThreadLocalEmulator();
		Bluetooth_server server = new Bluetooth_server();
		server.start();
		try {
			assertTrue(authenticate(server, auth, new Phone("alice", "secret", salt)).contains("PRISTUP POVOLEN"));
			assertTrue(authenticate(server, auth, new Phone("alice", "wrong", salt)).contains("PRISTUP ZAMITNUT"));
			assertTrue(authenticate(server, auth, new Phone("nobody", "secret", salt)).contains("PRISTUP ZAMITNUT"));
			assertTrue(authenticate(server, auth, new Phone("old", "secret", expiredSalt)).contains("PRISTUP ZAMITNUT"));
			// AuthType is static, so this switches the mode for the later exchanges;
			// Fixture.freshAuthentication resets it to Hash for other tests.
			Authentication.AuthType = Authentication.SecretKeyEncryption;
			assertTrue(authenticate(server, auth, new Phone("alice", "secret", salt)).contains("PRISTUP POVOLEN"));
			assertTrue(authenticate(server, auth, new Phone("alice", "wrong", salt)).contains("PRISTUP ZAMITNUT"));
		} finally {
			server.stop();
		}
	}
}
