package com.cn.belveto.core;

/**
 * Hex text of bytes, as the command frames are written: {AA, 0F, 01, 0B, BB} <-> "AA0F010BBB".
 */
public class HexUtility {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case digits per byte, no separators. Null gives an empty string.
     */
    public static String printHEX(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Parses hex text (spaces allowed, either case). Returns null for an odd number of digits or
     * a character that is not a hex digit.
     */
    public static byte[] toBytes(String hex) {
        if (hex == null) {
            return null;
        }
        String digits = hex.replace(" ", "");
        if (digits.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
