/*
 * Amount plus currency, currency block and asset catalog reference, built by Gson or by mimic.
 * Equality and hashing look only at currency and amount.
 */
package com.evvizo.jingitcore.model;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.assets.AssetCatalogReference;

import java.io.Serializable;

public class Money extends SimpleMoney implements Serializable {
	@SerializedName("currency")
	private String currency;

	@SerializedName("currencyBlock")
	private String currencyBlock;

	@SerializedName("assetCatalog")
	private AssetCatalogReference assetCatalogReference;

	private Money() {
		super();
	}

	private Money(Long amount, String currency, String currencyBlock, AssetCatalogReference reference) {
		super(amount);

		this.currency = currency;
		this.currencyBlock = currencyBlock;
		assetCatalogReference = reference;
	}

	public final String getCurrency() {
		return currency;
	}

	@Override
	public boolean equals(Object aOther) {
		if (aOther instanceof Money) {
			Money moneyOther = (Money) aOther;
			// currencyBlock and the asset catalog reference are ignored, so two values with the
			// same currency and amount are equal.
			if (currency.equals(moneyOther.currency) && getAmount() == moneyOther.getAmount()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal values hash alike; any zero amount hashes
		// to 0 whatever the currency.
		return Long.valueOf(amount).hashCode() * currency.hashCode();
	}

	/**
	 * Copies the currency, block and catalog reference and swaps only the amount.
	 */
	public final Money mimic(long amount) {
		return new Money(Long.valueOf(amount), currency, currencyBlock, assetCatalogReference);
	}

	public final AssetCatalogReference getAssetCatalogReference() {
		return assetCatalogReference;
	}
}
