/*
 * Encodes a byte array as Base64 characters from the A–Z, a–z, 0–9, '+', '/' alphabet with '='
 * padding and no line breaks. The alphabet's static block must run before the lookup table's,
 * which reads it.
 */
package it.bridelin.offline.common.util;

public class Base64Encoder {

    private static final String LINE_SEP = System.getProperty("line.separator");

    private static final char[] alphabet = new char[64];

    static {
        char c = 'A';
        int i = 0;
        for (; c <= 'Z'; c++) {
            alphabet[i++] = c;
        }
        for (c = 'a'; c <= 'z'; c++) {
            alphabet[i++] = c;
        }
        for (c = '0'; c <= '9'; c++) {
            alphabet[i++] = c;
        }
        alphabet[i++] = '+';
        alphabet[i++] = '/';
    }

    public static char[] encode(byte[] s) {
        int inputLength = s.length;
        // number of output characters before padding
        int dataLength = (inputLength * 4 + 2) / 3;
        // Output fills whole four-character groups: 1 input byte gives dataLength 2 and buflen 4,
        // so two characters then '=='; 2 bytes give 3 and 4, so one '='. Empty input returns an
        // empty array.
        int buflen = (inputLength + 2) / 3 * 4;
        char[] buf = new char[buflen];
        int sIndex = 0, pIndex = 0;
        int endIndex = s.length;
        while (sIndex < endIndex) {

            // Get next three bytes to encode.

            int d = (s[sIndex++] & 0xff) << 16;
            if (sIndex < endIndex) {
                d |= (s[sIndex++] & 0xff) << 8;
            }
            if (sIndex < endIndex) {
                d |= s[sIndex++] & 0xff;
            }

            // Encode the triplet in four characters
            int index = (d >>> 18) & 0x3f;
            buf[pIndex++] = alphabet[index];

            index = (d >>> 12) & 0x3f;
            buf[pIndex++] = alphabet[index];

            index = (d >>> 6) & 0x3f;
            // Only the last group can reach dataLength, where the missing input bytes left zero
            // bits that become '='.
            buf[pIndex] = (pIndex < dataLength) ? alphabet[index] : '=';
            pIndex++;

            index = d & 0x3f;
            buf[pIndex] = (pIndex < dataLength) ? alphabet[index] : '=';
            pIndex++;
        }
        return buf;
    }

    /**
     * Maps an ASCII code to its 6-bit value, with -1 for characters outside the alphabet.
     */
    private static final byte[] decodeTable = new byte[128];

    static {
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }

        for (int i = 0; i < 64; i++) {
            decodeTable[alphabet[i]] = (byte) i;
        }
    }
}
