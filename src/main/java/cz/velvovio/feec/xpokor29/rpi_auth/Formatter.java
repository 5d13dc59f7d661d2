package cz.velvovio.feec.xpokor29.rpi_auth;

import java.util.HexFormat;

/**
 * Převody mezi poli bytů a hexadecimálními řetězci.
 */
public class Formatter {

	/**
	 * @param bytes Pole bytů.
	 * @return Hexadecimální řetězec (malá písmena).
	 */
	static String toHexString(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * @param hex Hexadecimální řetězec, malými i velkými písmeny.
	 * @return Pole bytů.
	 */
	static byte[] toByteArray(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
