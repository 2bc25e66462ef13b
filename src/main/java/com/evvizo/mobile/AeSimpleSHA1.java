/*
 * Hashes text with SHA-1 and returns the digest as lowercase hex. SHA1 encodes the text as
 * ISO-8859-1, so each char becomes exactly one byte and text.length() is the byte count passed to
 * update.
 */
package com.evvizo.mobile;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AeSimpleSHA1 {

	public static String SHA1(String text)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA-1");
                byte[] sha1hash;
                md.update(text.getBytes("iso-8859-1"), 0, text.length());
                sha1hash = md.digest();
                return convertToHex(sha1hash);
	}

	/**
	 * Writes two hex digits per byte, high nibble first. For byte 0x3c: (0x3c >>> 4) & 0x0F = 3
	 * gives '3', then 0x3c & 0x0F = 12 gives 'a' + 2 = 'c', so "3c".
	 */
	private static String convertToHex(byte[] data) { 
	        StringBuilder buf = new StringBuilder();
	        for (byte aData : data) {
	            int halfbyte = (aData >>> 4) & 0x0F;
	            int two_halfs = 0;
	            do {
	                if ((0 <= halfbyte) && (halfbyte <= 9))
	                    buf.append((char) ('0' + halfbyte));
	                else
	                    buf.append((char) ('a' + (halfbyte - 10)));
	                halfbyte = aData & 0x0F;
	            } while(two_halfs++ < 1);
	        }
	        return buf.toString();
	}    
}
