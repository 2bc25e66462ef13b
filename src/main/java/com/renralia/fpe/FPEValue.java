package com.renralia.fpe;

import java.math.BigInteger;

/**
 * Holds the value and its domain as given; nothing checks that the value is below radix^digits.
 */
public final class FPEValue {
	private BigInteger m_value;
	private FPEDomain  m_domain;

	/**
	 * Generate a Bignumber for some value and domain
	 * @param dom    The domain that the value is in
	 * @param val    The value within the domain
	 */
	public FPEValue(FPEDomain dom, BigInteger val)
	{
		m_value = val;
		m_domain = dom;
	}

	public final FPEDomain getDomain()  { return m_domain; }
	
	public final BigInteger getValue()  { return m_value; }
}
