package cz.velvovio.feec.xpokor29.rpi_auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Builds ISO 7816-4 command APDUs for the card applet.
 */
public class NFC_utils {

	static final byte AID[] = new byte[] {(byte)0xf0, (byte)0x6f, (byte)0x6b, (byte)0x61, (byte)0x61, (byte)0x04};
	
	static final byte INS_GENERATE_KEY = 0x08;
	static final byte INS_IDENTIFICATION = 0x10;
	static final byte INS_CHALLENGE_RESPONSE = 0x12;
	
	static final byte RESPONSE_OK[] = new byte[] {(byte)0x90, (byte)0x00};
	/**
	 * CLA 00, INS A4, P1 04 selects an application by its AID name, and P2 00 picks the first or
	 * only match.
	 */
	private static byte SELECT[] = new byte[] {(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00};
	
	private static byte CLA = (byte) 0x80;
	
	private static byte P2 = (byte) 0x00;

	/**
	 * Z přijatého AID vytvoří APDU příkaz Select jako pole bytů pro transmisi k NFC tagu.
	 * @param aid Pole bytů Application Identifier.
	 * @return Pole bytů APDU příkazu.
	 * @throws IOException Při neúspěchu operace zápisu bytu do pole.
	 */
	static byte[] CreateSelectAidApduCommand(byte[] aid) throws IOException {
	    ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
	    byteOutputStream.write(SELECT);
	    // Lc is the AID length, which is 6 here, giving an 11-byte SELECT.
	    byteOutputStream.write(aid.length);
	    byteOutputStream.write(aid);
	    return byteOutputStream.toByteArray();       
	}

	/**
	 * Sestaví APDU příkaz jako pole bytů pro transmisi k NFC tagu.
	 * @param ins Byte INS rozlišující významy a formáty dat. 
	 * @param data Pole bytů dat pro zakódování.
	 * @return Pole bytů APDU příkazu.
	 * @throws IOException Při neúspěchu operace zápisu bytu do pole.
	 */
	static byte[] CreateApduWithData(byte ins, byte[] data) throws IOException {
	    ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
	    byteOutputStream.write(CLA);
	    byteOutputStream.write(ins);
	    // P1 carries the current AuthType. BigInteger.valueOf(1).toByteArray() is the single byte
	    // 01, so P1 stays one byte for the values 1 and 2.
	    byteOutputStream.write(BigInteger.valueOf(Authentication.AuthType).toByteArray());
	    byteOutputStream.write(P2);
		
	    // With null data the command is 4 bytes, for example 80 10 01 00 for identification in
	    // Hash mode. A 64-byte challenge gives 80 12 01 00 40 plus the data, 69 bytes in all.
	    if (data != null) {
		    // write(int) keeps only the low byte, so data must stay at most 255 bytes.
		    byteOutputStream.write(data.length);
		    byteOutputStream.write(data);
	    }
	    
	    return byteOutputStream.toByteArray();
	}	
}
