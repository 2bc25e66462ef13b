/*
 * Builds bracketed copy keys from a field key and reads them from the inherited catalog, returning
 * an empty string when the copy is missing or empty, and null when a field has no image asset.
 */
package com.evvizo.jingitcore.assets;

public class DynamicFormAssetCatalog extends AssetCatalog {

    public static String ERROR_REQUIRED = "required";
    public static String ERROR_MIN_LENGTH = "minLength";
    public static String ERROR_MAX_LENGTH = "maxLength";
    public static String ERROR_CHECKSUM = "checksum";
    public static String ERROR_PATTERN = "pattern";
    public static String ERROR_VERIFY_FIELD = "verifyField";

    public final String getFieldName(String fieldKey) {
        return getCopyAsset(fieldKey + "[fieldName]", "");
    }

    public final String getFieldEnumValue(String fieldKey, String enumValueKey) {
        // For example, field key "zip" and option "US" produce the key zip[fieldOptions][US].
        return getCopyAsset(fieldKey + "[fieldOptions]" + "[" + enumValueKey + "]", "");
    }

    public final String getFieldError(String fieldKey, String errorKey) {
        return getCopyAsset(fieldKey + "[error]" + "[" + errorKey + "]", "");
    }

    public final ImageAssetVariant getImageFieldImage(String fieldKey) {
        ImageAssetVariant rc = null;
        try {
            // Only a missing field key yields null here; a field key with no "retina" variant
            // still throws RuntimeException from getImageAsset.
            rc = getImageAsset(fieldKey, "retina");
        } catch (NoSuchAssetException e) {
            // no image for this field, null is returned
        }
        return rc;
    }
}
