package cz.velvovio.feec.xpokor29.rpi_auth;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class NFC_reader {
	
	private CardTerminal terminal;

	/**
	 * Připojí instanci první nalezené NFC čtečka a uloží ji do proměnné.
	 * @throws CardException Nepodaří-li se  přiřadit NFC čtečku.
	 */
	void start() throws CardException {
        	 TerminalFactory factory = TerminalFactory.getDefault();
	        // Only the first listed terminal is used; any others are ignored.
	        List<CardTerminal> terminals = factory.terminals().list();
	        // Without a PC/SC daemon the default factory lists no terminal at all.
	        if (terminals.isEmpty()) throw new CardException("NFC ctecka nenalezena.");
        	//Připojení první detekované NFC čtečky
        	terminal = terminals.get(0);
	}
	
	/**
	 * Čeká na přiblížení NFC karty, po kterém je čtečkou volán APDU příkaz Select.
	 * Následně probíhá transmise s NFC kartou podle Challenge-response AUTHx protokolu.
	 * @param auth Instance autentizace.
	 */
	void transceive(Authentication auth) {
		Card card = null;
		ResponseAPDU response = null;
		byte[] responseStatus, challenge;
		String uid = null;
	       	try {

        		// A timeout of 0 waits with no limit for a card.
        		terminal.waitForCardPresent(0);
        		// "*" accepts any protocol the card offers.
        		card = terminal.connect("*");
        		CardChannel channel = card.getBasicChannel();
        		
        		//Adresace AID pomocí APDU příkazu
                response = channel.transmit(new CommandAPDU(NFC_utils.CreateSelectAidApduCommand(NFC_utils.AID)));
    	        responseStatus = getResponseStatus(response);
                
			// A card that does not answer SELECT with 90 00 is dropped, and the reader waits for
			// its removal before the next round.
			if (!Arrays.equals(responseStatus, NFC_utils.RESPONSE_OK)) {
				 card.disconnect(false); 
			     terminal.waitForCardAbsent(0); 
			     return;
			}
		
		//Protokol AUTHx
		
		//Přijetí identifikátoru uživatele
		response = channel.transmit(new CommandAPDU(
				NFC_utils.CreateApduWithData(NFC_utils.INS_IDENTIFICATION, null)));
		responseStatus = getResponseStatus(response);
		// The user name is the response data decoded with the platform charset. An empty name ends
		// the round.
		uid = new String(response.getData());
		if (uid.isEmpty()) {card.disconnect(false); terminal.waitForCardAbsent(0); return;}
		//Vygenerování výzvy
		challenge = Authentication.getChallenge();
		if (!Arrays.equals(responseStatus, NFC_utils.RESPONSE_OK)) {
			card.disconnect(false); 
     		terminal.waitForCardAbsent(0); 
            return;
		}	
		//Odeslání výzvy a přijetí odpovědi
		response = channel.transmit(new CommandAPDU(
				NFC_utils.CreateApduWithData(NFC_utils.INS_CHALLENGE_RESPONSE, challenge)));
		// The challenge goes in the data field of an INS_CHALLENGE_RESPONSE command, and the
		// card's reply data is what verify checks.
		responseStatus = getResponseStatus(response);
		//Ověření správnosti odpovědi na výzvu
		if (Arrays.equals(responseStatus, NFC_utils.RESPONSE_OK)) {
			auth.verify(uid,challenge, response.getData());
			card.disconnect(false); 
		    terminal.waitForCardAbsent(0); 
            return;
		}
		// Every path waits for removal, so one card tap gives one authentication.
		card.disconnect(false);
        terminal.waitForCardAbsent(0);
		} catch (CardException | IOException | IllegalArgumentException e) {
			// A card that leaves mid-exchange may also give an answer too short for ResponseAPDU.
			System.out.println("Akce ukoncena. Karta byla odebrana.");
			try {
				if (card != null) card.disconnect(false);
			} catch (CardException e1) {}
		}
    }        
	
	/**
	 * Vyfiltruje návratový stav z pole bytů přijatých z NFC tagu.
	 * @param response Pole bytů přijaté z NFC tagu.
	 * @return Návratový stav poslední transmise z NFC.
	 */
	byte[] getResponseStatus(ResponseAPDU response) {
		// The last two bytes of every response APDU are SW1 and SW2, for example 90 00 for
		// success.
		return Arrays.copyOfRange(response.getBytes(),response.getBytes().length-2, response.getBytes().length);
	}
}
