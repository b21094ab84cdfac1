package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util;

/**
 * ISO-8859-1 (Latin-1) conversions. Its 256 codes are the first 256 Unicode characters; a
 * character beyond them becomes '?'.
 */
public class EncodingConversions {

    public static byte[] unicodeToISO8859Bytes(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = s.charAt(i);
            bytes[i] = (byte) (c > 0xFF ? '?' : c);
        }
        return bytes;
    }

    /**
     * Latin-1 codes held in chars are already their Unicode characters, so they are copied as
     * they are.
     */
    public static char[] iso8859ToUnicode(char[] chars) {
        return chars.clone();
    }

    public static char[] iso8859ToUnicode(byte[] bytes, int offset, int length) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (bytes[offset + i] & 0xFF);
        }
        return result;
    }
}
