/*
 * Maps each asset catalog type to its AssetCatalog subclass; each enum constructor calls addType,
 * so all constants are registered once the enum class initializes, and getInstance serves one
 * shared instance.
 */
package com.evvizo.jingitcore.assets;

import java.util.HashMap;
import java.util.Map;

public final class AssetCatalogTypeRegistry {

    private Map<AssetCatalog.AssetCatalogType, Class<? extends AssetCatalog>> mRegistry;

    private AssetCatalogTypeRegistry() {
        this.mRegistry = new HashMap<>();
    }

    public static AssetCatalogTypeRegistry getInstance() {
        return AssetCatalogTypeRegistryHolder.mInstance;
    }

    public final void addType(final AssetCatalog.AssetCatalogType aType, final Class<? extends AssetCatalog> aAssetCatalogClass) {
        this.mRegistry.put(aType, aAssetCatalogClass);
    }

    /**
     * Returns null for UNDEFINED, which registers a null class, and for any unregistered type.
     */
    public final Class<? extends AssetCatalog> getClassForType(final AssetCatalog.AssetCatalogType aType) {
        return this.mRegistry.get(aType);
    }

    static final class AssetCatalogTypeRegistryHolder {
        static AssetCatalogTypeRegistry mInstance = new AssetCatalogTypeRegistry();
    }
}
