package com.evvizo.jingitcore.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class SimpleMoney implements Serializable, Comparable<SimpleMoney> {
	/**
	 * Sums raw amounts whatever their currency; an empty list gives 0. The result carries no
	 * currency.
	 */
	public static SimpleMoney getTotal(List<Money> amounts) {
		long balTotal = 0;
		Iterator<Money> iterator = amounts.iterator();
		while (iterator.hasNext()) {
			SimpleMoney amount = iterator.next();
			balTotal += amount.amount;
		}

		return new SimpleMoney(Long.valueOf(balTotal));
	}

	@SerializedName("amount")
	protected long amount;

	/**
	 * The Long is unboxed, so passing null throws.
	 */
	public SimpleMoney(Long amount) {
		this.amount = amount;
	}

	protected SimpleMoney() {
		// hide ctor for Gson
	}

	/** @return the raw amount (in thousandths of a cent) */
	public final long getAmount() {
		return amount;
	}

	/**
	 * Get the full displayable amount with two decimals
	 * @return the full amount, e.g., $1.23
	 */
	public final String getRawDisplayableAmount() {
		// Sub-cent thousandths are dropped. 1,234,567 gives 1,234 cents, shown as "$12.34".
		long iCents = amount / 1000L;
		long iDollars = iCents / 100L;
		iCents %= 100;
		return String.format("$%1$d.%2$02d", iDollars, iCents);
	}

	/**
	 * Get the displayable amount, truncated to the cent.
	 * Format: cents symbol below a dollar, otherwise dollar symbol with decimals only when cents are present
	 */
	public final String getDisplayableAmount() {

		// Examples: 50,000 gives "50¢", 999 gives "$0", 100,000 gives "$1", and 123,000 gives
		// "$1.23". Negative amounts under a dollar also show "$0".
		long iCents = amount / 1000L;
		long iDollars = iCents / 100L;
		iCents %= 100;
		String strResult;

		if (iDollars == 0) {
			// If amount is less than a dollar, use cents symbol
			if (iCents > 0) {
				strResult = String.format("%d\u00A2", iCents);
			} else {
				strResult = "$0";
			}
		} else if (iCents == 0) {
			// no cents, skip decimal value
			strResult = String.format("$%d", iDollars);
		} else {
			// cents trail decimal
			strResult = String.format("$%1$d.%2$02d", iDollars, iCents);
		}
		return strResult;
	}

	@Override
	public String toString() {
		return getDisplayableAmount();
	}

	@Override
	public final int compareTo(SimpleMoney o) {
		// A null argument sorts before this object (returns 1). Otherwise the order follows amount
		// ascending.
		return ((o != null) && ((amount - o.amount) <= 0)) ? ((amount == o.amount) ? 0 : -1) : 1;
	}
}
