/*
 * Reads a "thresholdRestriction" JSON object holding ok and cancel URLs and an asset catalog
 * reference. The getters are null-safe and return null when a part is missing.
 */
package com.evvizo.jingitcore.model;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.assets.AssetCatalogReference;

import java.io.Serializable;

/**
 * Simple class to contain a basic server annotation
 */
public class ServerAnnotation implements Serializable {
	private class UrlHolder implements Serializable {
		@SerializedName("url")
		private String url;
	}

	/**
	 * The nested classes are Serializable as well, so the whole object graph can be serialized
	 * along with the outer object.
	 */
	private class Annotation implements Serializable {
		@SerializedName("ok")
		private UrlHolder ok;

		@SerializedName("cancel")
		private UrlHolder cancel;

		@SerializedName("assetCatalog")
		private AssetCatalogReference assetCatalog;
	}

	@SerializedName("thresholdRestriction")
	private Annotation annotation;

	public final boolean isValidAnnotation() {
		// Valid only when an ok URL is present and non-empty; the cancel URL plays no part.
		return (annotation != null) && (annotation.ok != null) && (annotation.ok.url != null) && !annotation.ok.url.isEmpty();
	}

	public final String getOkUrl() {
		return isValidAnnotation() ? annotation.ok.url : null;
	}

	public final String getCancelUrl() {
		// Returns null when cancel is missing or its URL is empty; a null URL also comes back as
		// null.
		return (annotation != null) && (annotation.cancel != null) && !"".equals(annotation.cancel.url) ? annotation.cancel.url : null;
	}

	public final AssetCatalogReference getAssetCatalogReference() {
		return (annotation != null) ? annotation.assetCatalog : null;
	}
}
