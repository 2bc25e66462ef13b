package com.renralia.pie;

import com.renralia.fpe.FPEDomain;
import com.renralia.fpe.FPEValue;
import com.renralia.fpe.cipher.FPECipher;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Encrypts strings with the configured string key using FFX.
 *
 */
public final class PIEClient {
	private static char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7',
										 '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	// Base-62 alphabet
	private static String base62   = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	
	private SecretKeySpec mPANKey;
	private SecretKeySpec mStringKey;
	private byte const_Rb   = (byte)0x87;
	private int mLeading;
	private int mTrailing;
	private int mPhase;
	private long mKeyID;
	
	public PIEClient()
	{
	}
	
	public final void setPIESettings(PIESettings s)
	{
		mLeading = s.getLeadingDigits();
		mTrailing = s.getTrailingDigits();
		mPhase = s.getPhase();
		mKeyID = s.getKeyId();
		mPANKey = s.getPANEncryptionKey();
		mStringKey = s.getStringEncryptionKey();
	}
	
	public final String protectString(String s) throws PIEException
	{
		byte [] P;
		byte [] T;
		
		try {
			// Encode the string as UTF-8 bytes and use an empty tweak
			P = s.getBytes("UTF-8");
			// The bound applies to UTF-8 bytes, not characters, so one accented letter counts as
			// two.
			if (P.length < 2 || P.length > 256) throw new PIEException("Cannot protect strings less than 2 or more than 256 characters long");
			T = new byte[0];  // No tweak but the T still exists in FFX
		} catch (UnsupportedEncodingException e1) {
			throw new PIEException("Cannot parse UTF-8 strings.  This is a java configuration error", e1);
		}
		
		// The FPE engine to crypt with
		FPECipher ffx = FPECipher.getInstance("FFX");
		// setPIESettings must have run first to supply mStringKey.
		ffx.init(mStringKey);
		
		// Create the domain for the encryption (one byte-radix digit per byte of P)
		FPEDomain dom = new FPEDomain(P.length);
		
		// Create the value and convert to bignum
		byte[] resultBytes = ffx.doFinal(new FPEValue(dom, new BigInteger(1, P)), T).getValue().toByteArray();
		
		// Strip the leading 0
		if (resultBytes[0] == 0) {
			// This only drops the sign byte from toByteArray. A ciphertext below 256^(len-1) still
			// has fewer bytes than P, so the encoded length can vary.
			byte [] bs = Arrays.copyOfRange(resultBytes, 1, resultBytes.length);
			resultBytes = Arrays.copyOf(bs, bs.length);
		}
		
		return Base64.encode(resultBytes);
	}

}
