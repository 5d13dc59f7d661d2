package cz.velvovio.feec.xpokor29.rpi_auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.smartcardio.CardException;

/**
 * Wires one Authentication instance to the console, Bluetooth, BLE and NFC threads.
 */
public class Main {

	//Textové řetězce načítané z vstupu konzole.
	private static volatile String con_input = "";
	
	public static void main(String[] args) {
		
		Security_utils secUtils = new Security_utils();
		Authentication auth = new Authentication(secUtils);
		Bluetooth_server bl_server = new Bluetooth_server();
		BLE_server ble_server = new BLE_server();
		NFC_reader nfc = new NFC_reader();
		//Nastavení výchozí autentizační metody
		Authentication.AuthType = Authentication.Hash;
		// Counted down by each interface thread once its start has succeeded or failed.
		CountDownLatch started = new CountDownLatch(3);
		
		/*Runnable implementace pro čekaní na vstup z konzole*/
		Runnable r_con_input = new Runnable() {
			
			BufferedReader in = Console_handler.in;
			public void run() {
				//Spuštění zpracování zadaného vstupu
				while (true) {
					try {
						// con_input is volatile so the main thread's wait loop sees each new line.
						con_input = in.readLine();
						// End of input quits like q, and nothing more is read.
						if (con_input == null) {con_input = "q"; return;}
						Console_handler.handle(con_input, auth);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		/*Runnable implementace pro instanci Bluetooth serveru*/
		Runnable r_bl_server = new Runnable() {
			public void run() {
				try {
					bl_server.start();
				} catch (IOException e) {
					//Bluetooth nezapnuto
					Thread.currentThread().interrupt();
				}
				started.countDown();
				// A failed start interrupts only its own thread, which prints the error and ends.
				// The other interfaces keep running.
				if (!Thread.currentThread().isInterrupted()) {
					//Výzvy a odpovědi přes Bluetooth
					while (true) bl_server.transceive(auth);
				}
				else System.out.println("Error. Bluetooth interface did not start properly. Restart the application.");
			}
		};
		
		/*Runnable implementace pro instanci BLE serveru*/
		Runnable r_ble_server = new Runnable() {
			public void run() {
				try {
					ble_server.start();
				} catch (IOException e) {
					//Bluetooth nezapnuto
					Thread.currentThread().interrupt();
				}
				started.countDown();
				if (!Thread.currentThread().isInterrupted()) {
					//Výzvy a odpovědi z BLE serveru
					while (true) ble_server.transceive(auth);
				}
				else System.out.println("Error. BLE interface did not start properly. Restart the application.");
			}
		};
		
		/*Runnable implementace pro instanci NFC čtečky*/
		Runnable r_nfc_reader = new Runnable() {
			public void run() {
				try {
					nfc.start();
				} catch (CardException e) {
					//NFC čtečka nenalezena
					Thread.currentThread().interrupt();
				}
				started.countDown();
				if (!Thread.currentThread().isInterrupted()) {
					//Výzvy a odpovědi z NFC komunikace
					while (true) nfc.transceive(auth);
				}
				else System.out.println("Error. NFC interface did not start properly. Restart the application.");
			}
		};
	
		//Inicializace vláken zachycujících vstupy zmíněných běhů.
		Thread t_con_input = new Thread(r_con_input);
		Thread t_bl_server = new Thread(r_bl_server);
		Thread t_ble_server = new Thread(r_ble_server);
		Thread t_nfc_reader = new Thread(r_nfc_reader);
			
		//Nastavení vláken jako démonů a jejich spuštění.
		t_con_input.setDaemon(true);
		// Daemon threads do not keep the JVM alive, so returning from main ends the program even
		// while they block on I/O.
		t_bl_server.setDaemon(true);
		t_ble_server.setDaemon(true);
		t_nfc_reader.setDaemon(true);
		// AuthType is already set to Hash here, so the first challenges and the BLE AuthType file
		// use that mode.
		t_con_input.start();
		t_bl_server.start();
		t_ble_server.start();
		t_nfc_reader.start();
		try {
			started.await();
		} catch (InterruptedException e) {}
		
		if (!t_bl_server.isInterrupted() && !t_ble_server.isInterrupted() && !t_nfc_reader.isInterrupted()) {
			System.out.println("Raspberry authentication terminal started successfully.");
		}
		
		
		//Čekání na quit
		while (!con_input.equalsIgnoreCase("q") && !con_input.equalsIgnoreCase("quit"));			
		
		//Ukončení služeb
		bl_server.stop();
		// Only the Bluetooth and BLE services are stopped explicitly. The NFC daemon thread ends
		// with the JVM.
		ble_server.stop();
		
	}
	
}
