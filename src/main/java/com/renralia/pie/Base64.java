/*
 * Turns bytes into text with a 64-symbol alphabet ending in '-' and '_', with no padding: three
 * bytes give four characters, and a last group of one or two bytes gives two or three.
 */
package com.renralia.pie;

final class Base64 {
	
	/**
	 * Widens a signed byte to 0..255, so -1 becomes 255, before its bits are split into 6-bit
	 * indexes.
	 */
	private static int unsigned(byte b) {
		int i = b;
		if (i < 0) i += 256;
		return i;
	}

    public static String encode(byte s[]) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < s.length; i++) {
            int cp = unsigned(s[i]);
            r.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(cp >> 2));
            int cp2 = (cp & 0x3) << 4;
            i++;
            if (i < s.length) {
            	cp = unsigned(s[i]);
            	cp2 |= cp >> 4;
            }
            r.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(cp2));
            // Stops after the partial character, so one input byte yields exactly two characters.
            if (i >= s.length) {
            	break;
            }
            cp2 = (cp & 0xF) << 2;
            if (++i < s.length) {
            	cp = unsigned(s[i]);
            	cp2 |= cp >> 6;
            }
            r.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(cp2));
            if (i >= s.length) {
            	break;
            }
            r.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt(cp & 0x3f));
        }
        return r.toString();
    }
}
