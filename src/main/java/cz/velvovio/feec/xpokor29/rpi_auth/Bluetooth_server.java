package cz.velvovio.feec.xpokor29.rpi_auth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class Bluetooth_server {
	
	private StreamConnectionNotifier streamConnNotifier;

	/**
	 * Nastaví Bluetooth rádio jako zjistitelné a vytvoří instanci připojovacího servera.
	 * @throws IOException Pokud se nepodaří startovat server.
	 */
	void start() throws IOException {
		// The short UUID 0x1101 is the Serial Port Profile class, so clients see an RFCOMM serial
		// service.
		UUID uuid = new UUID("1101", true);
		String connectionString = "btspp://localhost:" + uuid + ";name=BluetoothAuthentication";
		streamConnNotifier = (StreamConnectionNotifier) Connector.open(connectionString);
	}
	
	/**
	 * Naváže spojení, po kterém odešle klientovi zvolenou autentizační metodu.
	 * Přijme paket obsahující uživatelské jméno a vygenerovanou výzvu odešle jako
	 * paket klientovi. Přijímá odpověď na výzvu a ověřuje správnost klienta pomocí 
	 * metody verify.
	 * @param auth Instance autentizace.
	 */
	void transceive(Authentication auth) {
		StreamConnection streamConn = null;
		DataInputStream in;
		DataOutputStream out;
		byte[] response = null, challenge;
		String uid = null;
		try {
			// This blocks until a client connects. Each connection serves exactly one
			// authentication.
			streamConn = streamConnNotifier.acceptAndOpen();
			in = new DataInputStream(streamConn.openInputStream());
			// The order is fixed: the client reads the mode int, then sends the user name, then
			// answers the challenge.
			out = new DataOutputStream(streamConn.openOutputStream());
			
			//Odeslání Authentication.AuthType klientovi
			out.writeInt(Authentication.AuthType);
			//Přijetí uživatelského jména
			uid = in.readUTF();
			//Odeslání vygenerované výzvy klientovi
			challenge = Authentication.getChallenge();
			// The challenge travels as a hex string in writeUTF, and the response is expected back
			// as hex as well.
			out.writeUTF(Formatter.toHexString(challenge));
			//Přijetí odpovědi na výzvu
			response = Formatter.toByteArray(in.readUTF());
			//Ověření klienta
			auth.verify(uid, challenge, response);
			
			streamConn.close();
		} catch (IOException | IllegalArgumentException e) {
			// A client that left or sent a response that is not hex ends its exchange here.
			if (streamConn != null) {
				System.out.println("Akce ukoncena. Spojeni bylo preruseno.");
				try {
					streamConn.close();
				} catch (IOException e1) {}
			}
		}
	}

	/**
	 * Ukončení Bluetooth služby.
	 */
	void stop() {
		try {
			streamConnNotifier.close();
		} catch (Exception e) {}
	}
}
