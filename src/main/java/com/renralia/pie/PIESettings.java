/*
 * Holds the values PIEClient copies in setPIESettings: digit counts, phase, key id and the two AES
 * keys, plus a status and an error text.
 */
package com.renralia.pie;

import javax.crypto.spec.SecretKeySpec;

public final class PIESettings
{
	int leadingDigits;
	int trailingDigits;
	int phase;
	SecretKeySpec PANEncryptionKey;
	SecretKeySpec StringEncryptionKey;
	long keyId;
	int status;
	String error;
	
	public PIESettings()
	{
		// -1 and null mark each setting as not yet set.
		leadingDigits = -1;
		trailingDigits = -1;
		phase = -1;
		PANEncryptionKey = null;
		StringEncryptionKey = null;
		keyId = -1;
		status = -1;
		error = null;
	}
	
	public final int getLeadingDigits() { return leadingDigits; }
	public final void setLeadingDigits(int leadingDigits) { this.leadingDigits = leadingDigits; }
	public final int getTrailingDigits() { return trailingDigits; }
	public final void setTrailingDigits(int trailingDigits) { this.trailingDigits = trailingDigits; }
	public final int getPhase() { return phase; }
	public final void setPhase(int phase) { this.phase = phase; }
	public final SecretKeySpec getPANEncryptionKey() { return PANEncryptionKey; }
	/**
	 * SecretKeySpec copies the bytes, so the PAN key keeps the input and the string key differs
	 * only by bit value 2 of byte 15; the array needs at least 16 bytes and stays flipped
	 * afterwards.
	 */
	public final void setEncryptionKey(byte[] encryptionKey) {
		PANEncryptionKey = new SecretKeySpec(encryptionKey, "AES");
		encryptionKey[15] ^= 2;
		StringEncryptionKey = new SecretKeySpec(encryptionKey, "AES");
	}
	public final SecretKeySpec getStringEncryptionKey() { return StringEncryptionKey; }
	
	public final long getKeyId() { return keyId; }
	public final void setKeyId(long keyId) { this.keyId = keyId; }

	public final int getStatus() { return status; }
	public final void setStatus(int status) { this.status = status; }
	
	public final void setError(String error) { this.error = error; }
}
