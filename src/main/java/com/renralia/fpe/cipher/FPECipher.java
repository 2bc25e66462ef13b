package com.renralia.fpe.cipher;

import com.renralia.fpe.FPEValue;
import com.renralia.pie.PIEException;

import java.security.Key;

/**
 * Base for format-preserving ciphers. Obtain one with getInstance, then call init with a key
 * before doFinal.
 */
public abstract class FPECipher {
	
	/**
	 * Create a cipher for the named algorithm
	 * @param   transformation  Name of the algorithm; only "FFX" is supported
	 */
	public static FPECipher getInstance(String transformation) throws PIEException
	{
		if ("FFX".equals(transformation)) {
			return new FFX();
		}
		// Any other name, including null, is rejected.
		throw new PIEException("No such algorithm: " + transformation);
	}
	
	/** 
	 * set key for cipher
	 * @param key  Key necessary for this instance of FPE 
	 * @throws PIEException  An unrecoverable error has occurred
	 */
	abstract public void init(Key key) throws PIEException;
	
	/**
	 * Transforms the value with the given tweak
	 * @return the FPE ciphertext value
	 * @throws PIEException An unrecoverable error has occurred
	 */
	abstract public FPEValue doFinal(FPEValue plaintextValue, byte[] tweak) throws PIEException;
}
