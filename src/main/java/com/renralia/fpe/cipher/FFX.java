package com.renralia.fpe.cipher;

import com.renralia.fpe.FPEValue;
import com.renralia.pie.PIEException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * FFX Feistel cipher over radix^n built on AES; init must be called before doFinal.
 */
final class FFX extends FPECipher {
	private int    m_mode;
	private Cipher m_cipher;

	/**
	 * Construct a FFX cipher object.
	 */
	public FFX() throws PIEException
	{
		try {
			m_cipher = Cipher.getInstance("AES/ECB/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			throw new PIEException("Unable to initialize cipher : AES/ECB/NoPadding", e);
		} catch (NoSuchPaddingException e) {
			throw new PIEException("Unable to initialize cipher with padding: AES/ECB/NoPadding", e);
		}
	}

	@Override
	public final void init(Key key) throws PIEException
	{
		m_mode = Cipher.ENCRYPT_MODE;
		try {
			// Both Feistel directions use only the AES forward direction, so the cipher is always
			// set to encrypt mode.
			m_cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (InvalidKeyException e) {
			throw new PIEException("Invalid key for FFX init", e);
		}
	}

	/**
	 * Compute the initial block used by the round function
	 * @param   n   The total number of digits
	 * @param   tweak  The tweak
	 * @param   radix  The digit radix (valid numbers a digit)
	 * @return  IV = AES(Key, P)
	 * @throws PIEException An unrecoverable error has occurred
	 * 
	 *                    P =  [1]1 || [1]2 || [1]1 || [3]Radix || [1]10 ||
	 *                          [1]floor(N / 2) || [4]N || [4]t
	 */
	private byte[] precompF(int n, byte[] tweak, int radix) throws PIEException
	{
		byte[] b;
		// P must be exactly 16 bytes, one AES block, because of NoPadding. Only the tweak length
		// enters here. Example: radix 256, n 5 and an empty tweak give 01 02 01 00 01 00 0A 02 00
		// 00 00 05 00 00 00 00.
		byte[] P = new byte[] { 1, 2, 1, 
								(byte) ((radix>>16) & 0xFF),
								(byte) ((radix>> 8) & 0xFF),
								(byte) ( radix      & 0xFF),
								10,
								(byte) ((n / 2)     & 0xFF),
								(byte) ((n >> 24) & 0xFF),
								(byte) ((n >> 16) & 0xFF),
								(byte) ((n >>  8) & 0xFF),
								(byte) ( n        & 0xFF),
								(byte) ((tweak.length >> 24) & 0xFF),
								(byte) ((tweak.length >> 16) & 0xFF),
								(byte) ((tweak.length >>  8) & 0xFF),
								(byte) ( tweak.length        & 0xFF) };
		try {
			b = m_cipher.doFinal(P);
		} catch (IllegalBlockSizeException e) {
			throw new PIEException("Illegal block size", e);
		} catch (BadPaddingException e) {
			throw new PIEException("Bad padding", e);
		}
		return b;
	}

	/**
	 * Compute a CBC-MAC over Q, starting from block P
	 * @param   P      The 128 bit initial F result
	 * @param   Q      The input data with tweak data (a multiple of 16 bytes)
	 * @return          16 byte CBCMAC final block
	 */
	private byte[] cbcmac(byte[] P, byte[] Q) throws PIEException
	{
		byte[] B1 = new byte[16];
		System.arraycopy(P, 0, B1, 0, 16);
		// Q must be a multiple of 16 bytes, or Q[i+j] runs past the end; roundFunction pads it to
		// that size.
		for (int i = 0; i < Q.length; i += 16) {
			for (int j = 0; j < 16; j++) {
				B1[j] = (byte)(B1[j] ^ Q[i+j]);
			}
			try {
				B1 = m_cipher.doFinal(B1);
			} catch (IllegalBlockSizeException e) {
				throw new PIEException("Illegal block size", e);
			} catch (BadPaddingException e) {
				throw new PIEException("Bad padding", e);
			}
		}
		return B1;
	}

	/**
	 * Compute the round function
	 * @param   round  The current round (0-9)
	 * @param   tweak  The tweak
	 * @param   val    The value
	 * @param   IV     16 byte IV
	 * @param   blockLen The number of bytes used for the value (b)
	 * @return  d bytes derived from CBCMAC(IV, tweak || pad || [1]round || [b]val)
	 * @throws PIEException An unrecoverable error has occurred
	 */
	private BigInteger roundFunction(byte round, byte[] tweak, BigInteger val, byte[] IV, int blockLen) throws PIEException
	{
		// d is four bytes more than b rounded up to a multiple of 4. For example, b 3 gives d 8
		// and b 16 gives d 20.
		int d = (((blockLen + 3) / 4) + 1) * 4;
		
		// Compute a Q for the plaintext input
		int fill = (tweak.length + blockLen + 1) & 0xF;
		if (fill > 0) fill = 16 - fill;
		// Layout is tweak || zero fill || round || val, with val right-aligned in the last
		// blockLen bytes. For example, an empty tweak and b 3 give fill 12 and a 16-byte Q.
		byte[] Q = new byte[tweak.length + fill + blockLen + 1];
		System.arraycopy(tweak, 0, Q, 0, tweak.length);
		Q[tweak.length+fill] = round;
		byte[] V = val.toByteArray();
		// toByteArray adds a leading zero when the top bit is set; skipping it keeps val in
		// blockLen bytes. val must be below 256^blockLen. A zero val copies nothing and leaves
		// zeros.
		if (V[0] == 0) { // Skip the sign byte
			System.arraycopy(V, 1, Q, Q.length-V.length+1, V.length-1);
		} else {
			System.arraycopy(V, 0, Q, Q.length-V.length, V.length);
		}
		
		// Compute the CBCMAC
		byte [] Y =  cbcmac(IV, Q);
		
		// compute the rest
		byte[] R = new byte[d];
		// The first min(d, 16) bytes come straight from the CBC-MAC output.
		if (R.length < Y.length) {
			System.arraycopy(Y, 0, R, 0, R.length);
		} else {
			// R is at least as long as Y: copy all of Y
			System.arraycopy(Y, 0, R, 0, Y.length);
		}
		
		// Put the orignal xor'ed value into the X
		byte [] X = Arrays.copyOf(Y, Y.length);
		     
		// we're looping if we need more than 128 bits output
        if (d > 16) {
            // ripple across multiple B and R blocks
            for (int i = 0; i < d; i++) {
            	// 16 byte boundary, recalculate B
                if (i > 0 && (i & 0xF) == 0) {
                	// block index from i as the mask
                    byte mask = (byte)((i >> 4) & 0xff);
                    // Each further 16-byte block k is AES of Y with every byte xored with k. For
                    // example, bytes 16 to 31 use Y xor 1.
                    byte[] toEnc = new byte[16];
                    // re-use X = Y and assign to toEnc
                	for (int j = 0; j < 16; j++) {
                		toEnc[j] = (byte) (X[j] ^ mask);
                	}
                    // Fval is new encrypt block
                	byte[] Fval;
					try {
						Fval = m_cipher.doFinal(toEnc);
					} catch (IllegalBlockSizeException e) {
						throw new PIEException("Illegal block size", e);
					} catch (BadPaddingException e) {
						throw new PIEException("Bad Padding", e);
					}
					// Copy into unloaded R
                    if (R.length - i > 16) {
                    	System.arraycopy(Fval, 0, R, i, 16);
                    } else {
                    	System.arraycopy(Fval, 0, R, i, R.length - i);
                    }
                }
            }
        }
		// Read as unsigned, so the result is in [0, 256^d); callers reduce it mod Lmod or Rmod.
		return new BigInteger(1, R);
	}

	/**
	 * Run the ten Feistel rounds over the value
	 * @param   plaintext  The value to transform
	 * @param   tweak      The tweak
	 * @throws PIEException An unrecoverable error has occurred
	 */
	@Override
	public final FPEValue doFinal(FPEValue plaintext, byte[] tweak) throws PIEException
	{
		// retrieve elements from the plaintext value
		// and break it into R and L and assign to Rmod and Lmod
		
		int n     = plaintext.getDomain().getDigitCount();
		int radix = plaintext.getDomain().getRadix();
		BigInteger radixBig = BigInteger.valueOf(radix);
		
		// The IV depends only on the key, n, radix and tweak length, so it is computed once per
		// call.
		byte[] IV = precompF(n, tweak, radix);

		// Compute b the number of bytes for the F round (full width)
		// by repeated multiplication: bytes needed for radix^ceil(n/2)
		int b     = 0;
		// b is the number of bytes needed for radix^ceil(n/2). For radix 256 and n 5, each of the
		// 3 steps reaches 256, giving b 3 with no partial byte.
		float space = 1.0f;
		for (int i = (n + 1) / 2; i > 0; i--) {
			space *= radix;
			if (space >= 256) {
				space = (float) (space / 256);
				b++;
			}
		}
		if (space > 1.0f) b++;	// partial byte is an extra

		// The left half gets floor(n/2) digits and the right half gets ceil(n/2). For example, n 5
		// gives 2 and 3.
		int leftLen = n / 2;
		int rightLen = n - leftLen;
		BigInteger Lmod = radixBig.pow(leftLen);
		BigInteger Rmod = radixBig.pow(rightLen);
		
		// value = L * radix^rightLen + R. L stays below Lmod only if the input is below radix^n.
		BigInteger R = plaintext.getValue().mod(Rmod);
		BigInteger L = plaintext.getValue().divide(Rmod);

		BigInteger Fout;
		if (m_mode == Cipher.DECRYPT_MODE) {
			
			// Rounds run 9 down to 0, undoing each encrypt pair in reverse: R first with L as
			// input, then L.
			for (byte r = 10; r > 0; ) {
				r--;
				Fout = roundFunction(r, tweak, L, IV, b);
				R = R.subtract(Fout).mod(Rmod);
				r--;
				Fout = roundFunction(r, tweak, R, IV, b);
				L = L.subtract(Fout).mod(Lmod);
			}
		} else {
			// Rounds 0 to 9. Even rounds update L from R and odd rounds update R from L. The mod
			// keeps each half in range, so the output stays in the domain.
			for (byte r = 0; r < 10; ) {
				Fout = roundFunction(r++, tweak, R, IV, b);
				L = L.add(Fout).mod(Lmod);
				Fout = roundFunction(r++, tweak, L, IV, b);
				R = R.add(Fout).mod(Rmod);
			}
		}
		// L * radix^rightLen + R
		return new FPEValue(plaintext.getDomain(), 
							L.multiply(Rmod).add(R));
	}
}
