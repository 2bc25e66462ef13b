package com.renralia.fpe;

/**
 * Domain of a fixed digit count in radix 256, so each digit is one byte.
 */
public final class FPEDomain {
	private int m_radix;
	private int m_digits;
	
	/**
	 * Allow a domain with a particular number of digits in byte radix
	 * @param digits   number of digits before encryption
	 */
	public FPEDomain(int digits)
	{
		m_radix = 0x100;
		m_digits = digits;
	}

	public final int getRadix() { return m_radix; }
	
	public final int getDigitCount() { return m_digits; }
}
