package com.evvizo.jingitcore.model.flow;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evvizo.jingitcore.assets.DynamicFormAssetCatalog;

/**
 * Interface for components that go in a DynamicForm.
 */
public interface FormField {

    /**
     * Takes a DynamicFormAssetCatalog and applies it to your object (e.g. substitute the asset
     * URIs into your view's vals).  It's safe to call this method multiple times with different
     * asset catalogs (doing so will RE-map the asset URIs).
     */
    public void applyAssetCatalog(DynamicFormAssetCatalog catalog);

    /**
     * Build the View for this field, returning a native View which is ready to be inserted
     * into the form structure.
     */
    public View buildView(Activity c, ViewGroup container);

    /**
     * Gives you a machine-readable name for this field.  Generally used at lookup time (e.g. if
     * you're validating a bucket of data you can use this method to go find the corresponding
     * field in the range of models ... or the corresponding JSON element).
     */
    public String getKey();
}
