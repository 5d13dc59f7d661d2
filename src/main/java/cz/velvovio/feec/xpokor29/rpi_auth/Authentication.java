package cz.velvovio.feec.xpokor29.rpi_auth;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the user database, keyed by user name. Each value is a list whose element 0 is the
 * validity Calendar and element 1 is the 24-byte salt. The other methods index into that order.
 */
public class Authentication {
	
	private Security_utils secUtils;
	/**
	 * Shared by all interface threads and read on every challenge and APDU. Value 1 selects Hash
	 * and 2 selects SecretKeyEncryption.
	 */
	static int AuthType;
	
	static final int Hash = 1, SecretKeyEncryption = 2;
	private Map<String, ArrayList<Object>> db;

	/**
	 * Nastaví správce spojený se zabezpečením programu a načte databázi uživatelů.
	 * @param secUtils Správce zabezpečení.
	 */
	Authentication(Security_utils secUtils) {
		this.secUtils = secUtils;
		
		//Pokus o načtení zabezpečené databáze uživatelů ze souboru.
		try {
			ObjectInputStream ois = secUtils.loadEncryptedDatabase(new FileInputStream("db.ser"));
			// Any exception here, including a missing db.ser, leaves the database as a new empty
			// map instead of stopping startup.
			db = (Map<String, ArrayList<Object>>) ois.readObject();
		} catch (Exception e) {
			//Vytvoření nové databáze, pokud se načtení nezdaří nebo soubor neexistuje.
			db = new ConcurrentHashMap<String, ArrayList<Object>>();
		}
	}
	
	/**
	 * Vypočte hash na vstupní data.
	 * @param array Vstupní data.
	 * @return Výstupní data algoritmu hashování.
	 */
	static byte[] digest(byte[] array) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(array);
		return md.digest();
	}
	
	/**
	 * Vygeneruje kryptográficky bezpečný náhodný řetězec bytů.
	 * @param length Délka řetězce v bytech.
	 * @return Vygenerovaný řetězec.
	 */
	static byte[] getRandomBytes(int length) {
		SecureRandom rand = new SecureRandom();
		byte[] randBytes = new byte[length];
		rand.nextBytes(randBytes);
		return randBytes;
	}
	
	/**
	 * Vygeneruje výzvu podle nastavené autentizační metody.
	 * @return Vygenerované data výzvy.
	 */
	static byte[] getChallenge() {
		// Hash mode uses a 64-byte challenge, the same size as a SHA-512 output. Every other
		// AuthType value gets 24 bytes.
		final int length = (AuthType == Hash)? 64 : 24;
		return getRandomBytes(length);
	}
		
	/**
	 * Vypíše platné uživatele s informacemi o časech platností a identifikačních údajích.
	 */
	void printDatabase() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		for (String uid : db.keySet()) {
			System.out.print(uid + "  ");
			ArrayList<Object> arrayList = db.get(uid);
			// Index 0 is printed as a date and every later index as hex, so entries must keep the
			// layout of the Calendar first and then byte arrays.
			for (int i = 0; i < arrayList.size(); i++) {
				if (i > 0) System.out.print(Formatter.toHexString((byte[])arrayList.get(i)) + "  ");
				else System.out.print(sdf.format(((Calendar) arrayList.get(i)).getTime()) + "  ");
			}
			System.out.print("\n");
		}
	}
	
	/**
	 * Vypíše časovou platnost zadaného uživatele.
	 * @param uid Uživatelské jméno.
	 */
	void printValidDate(String uid) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		try {
			// For an unknown user, get returns null and the resulting exception prints the
			// not-found message.
			System.out.print("Datum platnosti je " + sdf.format(((Calendar)db.get(uid).get(0)).getTime()) + ".\n");
		} catch (Exception e) {
			System.out.println("Zaznam nenalezen.");
		}
	}
	
	/**
	 * Přidá nebo upraví platnost uživatele a uloží změny.
	 * @param uid Uživatelské jméno.
	 * @param pass Heslo.
	 * @param date Datum platnosti.
	 * @param add Pokud je true, přidá nového uživatele, jinak upraví platnost stávajícího.
	 */
	void addEntry(String uid, String pass, String date, boolean add) {
			String[] parts = date.split("\\."); //Rozdělení použitím znaku '.' na pole
			Calendar cal = null;
			byte[] salt = null;
		
			// The existence checks run before the date is parsed, so choosing the wrong add or
			// adjust mode is reported first.
			if (!db.containsKey(uid) && !add) {System.out.println("Akce ukoncena. Zaznam nenalezen."); return;}
			if (db.containsKey(uid) && add) {System.out.println("Akce ukoncena. Zvolte jine uzivatelske jmeno."); return;}
			try {
				// The date must have five dot-separated numbers: day, month, year, hour, minute.
				// GregorianCalendar months are zero-based, so an input month of 3 becomes 2. Fewer
				// parts or a non-number returns without any change.
				cal = new GregorianCalendar(new Integer(parts[2]), new Integer(parts[1])-1, new Integer(parts[0]), new Integer(parts[3]), new Integer(parts[4]));
			} catch (Exception e) {
				System.out.println("Akce ukoncena. Nespravne zadane datum platnosti.");
				return;
			}
			
			if (!add) {
				//Pro úpravu existujícího záznamu za pomocí uloženého salt a jednorázového nového hašování pokud existuje klíč v úložišti
				//ověří správnost zadání.
				salt = (byte[]) db.get(uid).get(1);
				if (secUtils.getKeyEntry(uid) == null ||
						!secUtils.verify(uid, pass, salt)) {
					System.out.println("Akce ukoncena. Nespravne zadane identifikacni udaje.");
					return;
				}
			}
			//Pro nového uživatele generování náhodného salt a klíče pro šifrování údajů.
			else {
				// A new user gets a fresh 24-byte salt, and a secret key is stored under the user
				// name before the entry is written.
				salt = getRandomBytes(24);
				secUtils.generateSecretKey(uid, pass, salt);
			}
			//Přidání záznamu do databáze.
			ArrayList<Object> db_entry = new ArrayList<Object>();
			db_entry.add(cal);
			db_entry.add(salt);		
			db.put(uid, db_entry);
			if (add) System.out.println("Zaznam byl uspesne pridan do databaze.");
			else System.out.println("Zaznam v databazi byl uspesne upraven.");
			
			//Uložení změny databáze do souboru.
			try {
				// The whole map is rewritten on every change. If the write fails, the in-memory
				// change is kept.
				secUtils.storeAndEncryptDatabase(new FileOutputStream("db.ser"), db);
			} catch (Exception e) {
				System.out.println("Databazi se nepodarilo zapsat do souboru.");
			}
	}
	
	/**
	 * Odstraní uživatele z databáze a uloží změnu.
	 * @param uid Uživatelské jméno.
	 * @param pass Heslo.
	 */
	void removeEntry(String uid, String pass) {
		if (db.containsKey(uid)) {
			byte[] salt = (byte[]) db.get(uid).get(1);
			//Pokud existuje klíč v úložišti, tak ověří správnost zadaných identifikačních údajů.
			if (secUtils.getKeyEntry(uid) == null ||
					!secUtils.verify(uid, pass, salt)) {
				System.out.println("Akce ukoncena. Nespravne zadane identifikacni udaje.");
			}
			else {
				db.remove(uid);
				secUtils.deleteKeyEntry(uid);
				System.out.println("Zaznam uspesne odebran z databaze.");
			}
		}
		else {
			System.out.println("Zaznam nenalezen.");
		}
		
		//Uložení změny databáze do souboru.
		try {
			// This runs even when nothing was removed, so the file is rewritten on every call.
			secUtils.storeAndEncryptDatabase(new FileOutputStream("db.ser"), db);
		} catch (Exception e) {
			System.out.println("Databazi se nepodarilo zapsat do souboru.");
		}
	}
	
	/**
	 * Ověří správnost odpovědi dané výzvy.
	 * @param uid Identifikace uživatele.
	 * @param challenge Data výzvy.
	 * @param response Data odpovědi.
	 */
	synchronized void verify(String uid, byte[] challenge, byte[] response) {
		// The method is synchronized because the Bluetooth, BLE and NFC threads all call it on one
		// shared instance.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] proveData = null;
		byte[] verifiedData = null;
		Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
		
		// Unknown users, expired entries and wrong responses all print the same denial banner.
		if (uid == null || !db.containsKey(uid)) {
			System.out.println("====================");
			System.out.println("  PRISTUP ZAMITNUT");
			System.out.println("====================");
		}
		else if (((Calendar)db.get(uid).get(0)).after(rightNow)) {
			switch (AuthType) {
				case Hash:
					try {
						// In Hash mode the expected answer is SHA-512 of the stored key bytes
						// followed by the challenge, so the client must send exactly those 64
						// bytes.
						byteArrayOutputStream.write(secUtils.getKeyEntry(uid).getEncoded());
						byteArrayOutputStream.write(challenge);
					} catch (IOException e) {
						e.printStackTrace();
					}
					verifiedData = digest(byteArrayOutputStream.toByteArray());
					proveData = response;
					break;
				case SecretKeyEncryption:
					// In encryption mode the response must decrypt with the user's key back to the
					// original challenge.
					verifiedData = challenge;
					proveData = secUtils.decryptDataByAES(response, uid);
					break;
			}
			if (Arrays.equals(proveData, verifiedData)) {
				System.out.println("===================");
				System.out.println("  PRISTUP POVOLEN");
				System.out.println("===================");
			}
			else {
				System.out.println("====================");
				System.out.println("  PRISTUP ZAMITNUT");
				System.out.println("====================");
			}
		}
		else {
			System.out.println("====================");
			System.out.println("  PRISTUP ZAMITNUT");
			System.out.println("====================");
		}
	}
}
