/*
 * Drives Main as an administrator would, in a separate JVM run under script so that
 * System.console() has a terminal. BlueCove's emulator server runs in another process, once for
 * the class. Terminal copies everything printed into a buffer from a reader thread, and expect
 * searches only past the previous match, so checks must follow output order. Each test clears its
 * own working directory first. The first test restarts the program to show that entries persist.
 */
package cz.velvovio.feec.xpokor29.rpi_auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The admin's console: Main run in a terminal (script gives it one, for System.console()). */
public class ConsoleTest {

	/** BlueCove's emulator as the Bluetooth radio, as stubs/here.sh start runs it (its RMI port is 8090). */
	private static Process radio;

	@BeforeClass
	public static void radioOn() throws Exception {
		radio = new ProcessBuilder("java", "-cp", new File("../lib").getAbsolutePath() + "/*", "com.intel.bluetooth.emu.EmuServer")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls the emulator's port every 200 ms until it accepts a connection; if the process has
		// died, the assertion fails instead of looping until the timeout.
		while (true) {
			try (Socket port = new Socket("localhost", 8090)) {
				return;
			} catch (ConnectException e) {
				assertTrue(radio.isAlive());
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void radioOff() {
		radio.destroy();
	}

	/** The program running in a pseudo-terminal in its own working directory. */
	static class Terminal {
		final Process process;
		/**
		 * A StringBuffer, because the reader thread appends while the test thread searches it.
		 */
		final StringBuffer screen = new StringBuffer();
		/**
		 * Index in screen up to which output has already been matched.
		 */
		int read;

		Terminal(Path dir) throws Exception {
			String classpath = new File("../classes").getAbsolutePath() + ":" + new File("../lib").getAbsolutePath() + "/*";
			// script's -q, -f, -e and -c run the command quietly, flush output at once and return
			// its exit code, with /dev/null as the typescript file. The quotes keep the shell from
			// expanding the '*' in the classpath.
			process = new ProcessBuilder("script", "-qfec", "java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -cp '" + classpath + "' " + Main.class.getName(), "/dev/null")
					.directory(dir.toFile()).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try (InputStream in = process.getInputStream()) {
					// Each byte becomes one char, so only ASCII output reads correctly; the texts
					// the tests check are unaccented.
					for (int c; (c = in.read()) != -1;) screen.append((char) c);
				} catch (IOException e) {}
			});
			reader.setDaemon(true);
			reader.start();
			// Blocks until the startup message, so nothing is typed before the program reads
			// input.
			expect("started successfully.");
		}

		/** Waits until the text is printed after what was already awaited; returns what came before it. */
		String expect(String text) throws InterruptedException {
			// Polls every 50 ms for up to 30 s. For example, with screen "abcXdef" and read 0,
			// expect("X") returns "abc" and sets read to 4.
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
				int at = screen.indexOf(text, read);
				if (at >= 0) {
					String before = screen.substring(read, at);
					read = at + text.length();
					return before;
				}
			}
			fail("Not printed: " + text + "\n" + screen);
			return null;
		}

		/** Types each line once the program asks for it. */
		void type(String command, String... answers) throws Exception {
			send(command);
			for (String answer : answers) {
				// Waits for the prompt and the end of its line before sending each answer, so
				// answers never run ahead of the questions.
				expect("Zadej");
				expect("\n");
				send(answer);
			}
		}

		private void send(String line) throws IOException {
			process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			process.getOutputStream().flush();
		}

		void quit(String command) throws Exception {
			send(command);
			assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		}
	}

	private static Path workingDirectory(String name) throws IOException {
		Path dir = Files.createDirectories(Paths.get(name).toAbsolutePath());
		// Removes the database, keystore and mode files so each test starts empty; the directory
		// and the helper link are kept.
		for (String file : new String[] {"db.ser", Security_utils.KEYSTORE_FILE, "AuthType"}) Files.deleteIfExists(dir.resolve(file));
		Fixture.linkBleHelper(dir);
		return dir;
	}

	@Test(timeout = 180000)
	public void addShowAndRestart() throws Exception {
		Path dir = workingDirectory("console-add");
		Terminal t = new Terminal(dir);
		t.type("help");
		t.expect("'showall'");
		// Answers are the user name, the password twice and an expiry date as
		// day.month.year.hour.minute, shown later as 01.01.2099 12:00.
		t.type("add", "alice", "secret", "secret", "1.1.2099.12.0");
		t.expect("Zaznam byl uspesne pridan do databaze.");
		t.type("add", "alice", "other", "other", "1.1.2099.12.0");
		t.expect("Akce ukoncena. Zvolte jine uzivatelske jmeno.");
		// Mismatched passwords end the command before the date is asked, so only three answers are
		// typed.
		t.type("add", "bob", "one", "two");
		t.expect("Chybne zadane heslo. Akce zrusena.");
		t.type("add", "bob", "secret", "secret", "1.1.x");
		t.expect("Akce ukoncena. Nespravne zadane datum platnosti.");
		t.type("showall");
		t.type("showmode");
		// The listing has no end marker, so showmode is typed after showall and the listing is
		// everything printed before the mode line.
		String listing = t.expect("Autentizacni metoda: Hasovani (SHA-512)");
		// Alice's row holds her name, expiry date and 48 hex digits (a 24-byte salt); (?s) lets .*
		// span lines.
		assertTrue(listing, listing.matches("(?s).*\\salice  01\\.01\\.2099 12:00  \\p{XDigit}{48}\\s.*"));
		assertFalse(listing, listing.contains("bob"));
		t.type("showdate", "bob");
		t.expect("Zaznam nenalezen.");
		t.type("showdate", "alice");
		t.expect("Datum platnosti je 01.01.2099 12:00.");
		t.quit("q");

		// A new program in the same directory must load the saved database and keystore.
		t = new Terminal(dir);
		t.type("showall");
		t.expect("alice  01.01.2099 12:00  ");
		t.quit("quit");
	}

	@Test(timeout = 180000)
	public void adjustDeleteAndMode() throws Exception {
		Path dir = workingDirectory("console-adj");
		Terminal t = new Terminal(dir);
		t.type("add", "alice", "secret", "secret", "1.1.2099.12.0");
		t.expect("Zaznam byl uspesne pridan do databaze.");
		t.type("adj", "alice", "wrong", "wrong", "2.2.2098.1.1");
		t.expect("Akce ukoncena. Nespravne zadane identifikacni udaje.");
		t.type("adj", "nobody", "secret", "secret", "2.2.2098.1.1");
		t.expect("Akce ukoncena. Zaznam nenalezen.");
		t.type("adj", "alice", "secret", "secret", "2.2");
		t.expect("Akce ukoncena. Nespravne zadane datum platnosti.");
		t.type("adj", "alice", "secret", "secret", "2.2.2098.1.1");
		t.expect("Zaznam v databazi byl uspesne upraven.");
		t.type("showdate", "alice");
		t.expect("Datum platnosti je 02.02.2098 01:01.");
		t.type("del", "alice", "wrong", "wrong");
		t.expect("Akce ukoncena. Nespravne zadane identifikacni udaje.");
		t.type("del", "alice", "secret", "secret");
		t.expect("Zaznam uspesne odebran z databaze.");
		t.type("showdate", "alice");
		t.expect("Zaznam nenalezen.");

		// Mode 2 is saved as the single byte 2 in AuthType; 3 is out of range and x is not a
		// number.
		t.type("mode", "2");
		t.expect("Zmena uspesne provedena.");
		assertArrayEquals(new byte[] {2}, Files.readAllBytes(dir.resolve("AuthType")));
		t.type("mode", "3");
		t.expect("Zmena neuspesna. Volba mimo rozsah.");
		t.type("mode", "x");
		t.expect("Zmena neuspesna. Nespravny format.");
		t.type("showmode");
		t.expect("Autentizacni metoda: Sifrovani (AES-GCM)");
		t.quit("q");
	}
}
