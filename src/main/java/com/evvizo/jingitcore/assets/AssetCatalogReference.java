package com.evvizo.jingitcore.assets;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Asset Catalog reference class representing uri and list of supported languages.
 */
public class AssetCatalogReference implements Serializable {

    /**
     * Location of the asset catalog
     */
    @SerializedName("url")
    private String mUriString;

    /**
     * Supported languages of the asset catalog file
     */
    @SerializedName("lang")
    private List<String> mSupportedLanguages;

    /**
     * No-arg constructor for Gson deserialization.
     */
    private AssetCatalogReference() {
    }

    /**
     * If a URI is set, aSupportedLanguages must hold at least one entry. getDefinitionFileURI
     * appends element 0, e.g. ["en"] gives ".../en.json".
     */
    public AssetCatalogReference(String aUriString, List<String> aSupportedLanguages) {

        this.mUriString = aUriString;
        this.mSupportedLanguages = aSupportedLanguages;
    }

    /**
     * Returns the uri of the json file based on the first supported language
     * <p/>
     * <p/>
     * EXAMPLE: "https://{domain}/path/to/assetcatalog/{uuid}/{language}.json"
     *
     * @return uri of asset catalog json file, null if no url is set
     */
    public final Uri getDefinitionFileURI() {
        // uri represents the location for the catalog files, object file suffix is language.json
        return (mUriString == null) ? null : Uri.withAppendedPath(Uri.parse(mUriString), mSupportedLanguages.get(0) + ".json");
    }

    @Override
    public String toString() {
        // Shows the URI only; languages are omitted.
        return ("assetCatalog: " + this.mUriString);
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the URI strings and the language lists match, list order included. A null
        // field equals only null.
        boolean result = true;

        if (this != o) {

            if (o == null || getClass() != o.getClass()) {
                result = false;

            } else {
                AssetCatalogReference that = (AssetCatalogReference) o;

                if (mUriString != null ? !mUriString.equals(that.mUriString) : that.mUriString != null) {
                    result = false;

                } else if (mSupportedLanguages != null ? !mSupportedLanguages.equals(that.mSupportedLanguages) : that.mSupportedLanguages != null) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. Change both together.
        int result = mUriString != null ? mUriString.hashCode() : 0;
        result = 31 * result + (mSupportedLanguages != null ? mSupportedLanguages.hashCode() : 0);
        return result;
    }
}
