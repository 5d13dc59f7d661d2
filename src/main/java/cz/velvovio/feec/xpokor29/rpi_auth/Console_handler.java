/*
 * Reads administrator commands typed on standard input and carries each one out. The add, adj and
 * del commands ask for a user name, the password twice and, for add and adj, a validity date, then
 * pass these to Authentication's addEntry or removeEntry. The mode command changes the shared
 * static AuthType that every interface reads, and also stores it in the file "AuthType". The
 * remaining commands only print. Main's console thread reads each command line through the same
 * static reader and hands it to handle.
 */
package cz.velvovio.feec.xpokor29.rpi_auth;

import java.io.BufferedReader;
import java.io.Console;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class Console_handler {
	
	// One reader of standard input for Main and every command, so no line it read ahead is lost.
	static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	
	/**
	 * Pokusí se načíst vstupní heslo 2x a porovná je
	 * @return Zadané heslo nebo null, pokud zhoda selže.
	 */
	private static String doublepass() throws IOException {
		// readPassword does not echo the typed characters and reads from the terminal rather than
		// from the shared reader.
		Console console = System.console();
		System.out.println("Zadejte heslo.");
		char passwordArray1[] = console.readPassword();
		System.out.println("Zadejte heslo znovu pro overeni.");
		char passwordArray2[] = console.readPassword();
		
		// Arrays.equals compares the contents, so "abc" against "abd" returns null, and the
		// calling command then does nothing.
		if (!Arrays.equals(passwordArray1, passwordArray2)){
			System.out.println("Chybne zadane heslo. Akce zrusena.");
			return null;
		}	
		return new String (passwordArray1);
	}

	private static void print_help() {
		System.out.println("**********************");
		System.out.println("*** SEZNAM PRIKAZU ***");
		System.out.println("**********************");
		System.out.println("'add'        pridani zaznamu do databaze");
		System.out.println("'adj'        zmena platnosti zaznamu v databazi");
		System.out.println("'del'        odstraneni zaznamu z databaze");
		System.out.println("'mode'       zmena autentizacni metody");
		System.out.println();
		System.out.println("'showmode'   vypis aktualniho modu");
		System.out.println("'showdate    vypis platnosti pro dany zaznam");
		System.out.println("'showall'    vypis databaze uzivatelu");
		System.out.println();
		System.out.println("'q','quit'   ukonceni aplikace.");
	}
	
	/**
	 * Zpracuje zadaný vstup z konzole.
	 * @param con_input Vstup z konzole.
	 */
	static void handle(String con_input, Authentication auth) throws IOException {
		String uid, pass, date;
		
		// Main turns end of input into "q" before calling, so the switch never gets null.
		switch (con_input) {
		case "add":
			System.out.println("Zadejte uzivatelske jmeno.");
			uid = in.readLine();
			if ((pass = doublepass()) != null) {
				// addEntry splits the answer on dots into day, month, year, hour and minute, and
				// rejects anything with fewer than five parts.
				System.out.println("Zadejte datum platnosti ve formatu 'd.m.rrrr.h.m'.");
				date = in.readLine();
				auth.addEntry(uid, pass, date, true);
			}
			break;
		case "adj":
			System.out.println("Zadejte uzivatelske jmeno.");
			uid = in.readLine();
			if ((pass = doublepass()) != null) {
				System.out.println("Zadejte datum platnosti ve formatu 'd.m.rrrr.h.m'.");
				date = in.readLine();
				// With false, only an existing user gets a new date, and only if the password
				// checks out against the stored salt.
				auth.addEntry(uid, pass, date, false);
			}
			break;
		case "del":
			System.out.println("Zadejte uzivatelske jmeno.");
			uid = in.readLine();
			if ((pass = doublepass()) != null) {
				auth.removeEntry(uid, pass);
			}
			break;
		case "mode":
			System.out.println("Zadejte cislo autentizacni metody:");
			System.out.println("1: Hasovani (SHA-512)");
			System.out.println("2: Sifrovani (AES-GCM)");
			try {
				// parseInt also throws NumberFormatException on a null line, so end of input lands
				// in the same message.
				int i = Integer.parseInt(in.readLine());
				if (i != Authentication.Hash && i != Authentication.SecretKeyEncryption) {
					System.out.println("Zmena neuspesna. Volba mimo rozsah.");
					break;
				}
				Authentication.AuthType = i;
				//Zapsaní aktuální metody do souboru.
				FileOutputStream fileOutputStream = new FileOutputStream("AuthType");
				// write(int) stores only the low byte, so the file holds the single byte 1 or 2.
				fileOutputStream.write(Authentication.AuthType);
				fileOutputStream.close();
				System.out.println("Zmena uspesne provedena.");
			} catch (NumberFormatException e) {
				System.out.println("Zmena neuspesna. Nespravny format.");
			}
			break;
		case "showmode":
			// Any value other than Hash is shown as the encryption method.
			String methodName = (Authentication.AuthType == Authentication.Hash)? "Hasovani (SHA-512)" : "Sifrovani (AES-GCM)";
			System.out.println("Autentizacni metoda: " + methodName);
			break;
		case "showdate":
			System.out.println("Zadejte uzivatelske jmeno.");
			uid = in.readLine();
			auth.printValidDate(uid);
			break;
		case "showall":
			auth.printDatabase();
			break;
		case "help":
			print_help();
			break;
		default:
			// q and quit do nothing here; Main's loop sees them in con_input and stops the
			// servers.
			if (!con_input.equalsIgnoreCase("q") && !con_input.equalsIgnoreCase("quit")) System.out.println("Prikaz nenalezen. Pro seznam prikazu napiste 'help'.");
		}
	}
}
