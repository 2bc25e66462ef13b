package com.evvizo.jingitcore.model.flow;

import android.view.View;

/**
 * DynamicFormDataModel writes getData() under getKey() and skips null data, so data is only sent
 * once it is set.
 */
public interface FormDataField<T> extends FormField {
    public View getView();

    /**
     * Give the field data.  This is a JSON schema, so we want to use native JSON
     * types where possible as "data hooks".
     */
    public T getData();

    /**
     * Set the field data.  This generally only applies when setting initial data (e.g. clobbering
     * the YAML definition with server-side data).
     */
    public void setData(T data);

    /**
     * Tells the field that it should display an error indicator (generally an "X" and a message).
     * Calling this method will cause the field to display an error and clear the current data,
     * making validation fail.
     */
    public void setError(String message);

    /**
     * Validate this field's data.
     */
    public boolean validate();
}
