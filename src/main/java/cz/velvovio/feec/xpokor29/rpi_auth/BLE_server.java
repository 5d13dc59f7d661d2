package cz.velvovio.feec.xpokor29.rpi_auth;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Drives a Node.js BLE helper as a child process. It reads the helper's standard output and passes
 * data back through the files AuthType and rnd.
 */
public class BLE_server {

	private Process process;
	private BufferedReader stdInput;
	
	/**
	 * Zavolá skript Node.js a zkontroluje správný stav Bluetooth serveru.
	 * @throws IOException Pokud se nepodaří startovat server.
	 */
	void start() throws IOException {
		String command = "sudo node RPi_BLE/main.js";
		process = new ProcessBuilder("bash", "-c", command).start();
		stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = null;
		// Only the first output line is treated as the adapter state. Any value other than the
		// listed failure states, including poweredOn, lets start continue.
		if ((line = stdInput.readLine()) != null) {
			//Kontrola stavu serveru
			switch (line) {
				case "unknown":
				case "resetting":  
				case "unsupported": 
				case "unauthorized":
				case "poweredOff":
					throw new IOException();//Bluetooth nezapnuto, nezutilizovatelne...
				case "poweredOn": 
				default:
			}
		}
		// No line at all: the helper ended without a state, for example when node or bleno is missing.
		else throw new IOException();
		//Zapsaní aktuální metody do souboru.
		FileOutputStream fileOutputStream = new FileOutputStream("AuthType");
		// write(int) stores only the low byte, so the helper gets the mode as a single byte, 1 or
		// 2.
		fileOutputStream.write(Authentication.AuthType);
		fileOutputStream.close();
				
	}
	
	/**
	 * Výstup z konzole Node.js  obsahuje odeslaná data od klienta, která jsou postupně zpracovávána.
	 * Nejprve je jako uživatelské jméno zpracován první paket od klienta. Při obdržení tohoto paketu
	 * je vygenerována výzva a zapsaná do souboru. Po obdržení paketu od klienta na základu výzvy je 
	 * zavolána metoda ověření správnosti odpovědi a poté je proces ukončen.
	 * @param auth Instance autentizace.
	 */
	void transceive(Authentication auth) {
		byte[] challenge = null;
		byte[] response, typeOfResponseByteArray;
		char typeOfResponse;
		String uid = null;
		String line = null;
		try {
			typeOfResponse = ' ';
			
			//Čekaní na výstup programu Node.js
			while ((line = stdInput.readLine()) != null) {
				// Each line is hex. Its last byte is the packet type and the bytes before it are
				// the payload. For example, the hex of "abc" followed by 10 gives the uid "abc"
				// with type INS_IDENTIFICATION.
				response = Arrays.copyOfRange(Formatter.toByteArray(line), 0, Formatter.toByteArray(line).length-1);
				typeOfResponseByteArray = Arrays.copyOfRange(Formatter.toByteArray(line), Formatter.toByteArray(line).length-1, Formatter.toByteArray(line).length);
				typeOfResponse = (char)typeOfResponseByteArray[0];
				switch (typeOfResponse) {
					//Identifikační paket obsahující uživatelské jméno
					case NFC_utils.INS_IDENTIFICATION: 
						uid = new String(response);
						challenge = Authentication.getChallenge();
						// The challenge reaches the client through the file rnd, which the helper
						// reads.
						FileOutputStream fileOutputStream = new FileOutputStream("rnd");
						fileOutputStream.write(challenge);
						fileOutputStream.close();
						break;
					//Paket odpovědi na výzvu
					case NFC_utils.INS_CHALLENGE_RESPONSE: 
						// This reuses the challenge from the identification packet. Returning ends
						// the exchange, and the caller's loop starts the next one.
						auth.verify(uid, challenge, response);
						return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ukončení procesu Node.js.
	 */
	void stop() {
        // The process is matched by the full command line used in start.
        String command = "sudo kill $(pgrep -f 'sudo node RPi_BLE/main.js')";
		try {
			new ProcessBuilder("bash", "-c", command).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
