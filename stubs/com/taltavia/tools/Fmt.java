/*
 * Stand-in for com.taltavia.tools.Fmt, the application's number formatter (not available to this
 * build). Only the byte form that AppUtils.toHexString uses is here.
 */
package com.taltavia.tools;

/**
 * Fixed-width number formatting. The flags are bits: 1 pads with zeros instead of spaces, 4 writes
 * hexadecimal instead of decimal. AppUtils passes width 2 and flags 5 (zero padding,
 * hexadecimal), which gives two lower-case hex digits a byte.
 */
public class Fmt {
    private static final int ZERO_FILL = 1;
    private static final int HEX = 4;

    /**
     * Formats a byte, right-justified to minWidth. In hexadecimal the byte is taken as unsigned,
     * so -1 gives "ff" and 10 gives "0a" (width 2, flags 5).
     *
     * @param value the byte
     * @param minWidth the least number of characters written
     * @param flags formatting bits, see the class comment
     * @return the formatted number
     */
    public static String fmt(byte value, int minWidth, int flags) {
        String digits = (flags & HEX) != 0 ? Integer.toHexString(value & 0xFF) : Integer.toString(value);
        StringBuilder sb = new StringBuilder(Math.max(minWidth, digits.length()));
        if ((flags & ZERO_FILL) != 0 && digits.startsWith("-")) {
            sb.append('-');
            digits = digits.substring(1);
            minWidth--;
        }
        char pad = (flags & ZERO_FILL) != 0 ? '0' : ' ';
        for (int i = digits.length(); i < minWidth; i++) {
            sb.append(pad);
        }
        return sb.append(digits).toString();
    }
}
