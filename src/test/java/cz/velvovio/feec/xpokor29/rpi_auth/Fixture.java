package cz.velvovio.feec.xpokor29.rpi_auth;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A fresh user database in the tests' working directory, and what the program prints. */
final class Fixture {

	interface Action {
		void run() throws Exception;
	}

	static Authentication freshAuthentication() {
		new File("db.ser").delete();
		new File(Security_utils.KEYSTORE_FILE).delete();
		Authentication.AuthType = Authentication.Hash;
		return new Authentication(new Security_utils());
	}

	/** BLE_server starts RPi_BLE/main.js from its working directory (this one is target/work). */
	static void linkBleHelper(Path dir) throws IOException {
		Path link = dir.resolve("RPi_BLE");
		if (!Files.exists(link)) Files.createSymbolicLink(link, Paths.get("../../RPi_BLE").toAbsolutePath().normalize());
	}

	/** Adds a user as the add command does; returns the salt hex that showall prints for it. */
	static String addUser(Authentication auth, String uid, String pass, String date) throws Exception {
		String shown = printed(() -> {
			auth.addEntry(uid, pass, date, true);
			auth.printDatabase();
		});
		Matcher salt = Pattern.compile(uid + "  [\\d.]+ [\\d:]+  (\\p{XDigit}{48})").matcher(shown);
		assertTrue(shown, salt.find());
		return salt.group(1);
	}

	/** What the action printed on System.out, from any thread, while it ran. */
	static String printed(Action action) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(console);
		}
		console.print(buffer);
		return buffer.toString();
	}

	/** The action as a Runnable for a thread of its own; what it throws ends that thread. */
	static Runnable unchecked(Action action) {
		return () -> {
			try {
				action.run();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	/** Runs the phone's side of one exchange beside the terminal's; returns what the terminal printed. */
	static String exchange(Action phone, Action terminal) throws Exception {
		return printed(() -> {
			new Thread(unchecked(phone)).start();
			terminal.run();
		});
	}
}
