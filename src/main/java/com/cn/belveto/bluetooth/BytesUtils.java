package com.cn.belveto.bluetooth;

import com.cn.belveto.core.HexUtility;

/**
 * Hex text of received bytes for the logs.
 */
public class BytesUtils {

	/**
	 * {AA, F1, 32, 64, 00, BB} gives "AAF1326400BB"; null gives "".
	 */
	public static String BytesToString(byte[] bytes) {
		return HexUtility.printHEX(bytes);
	}
}
