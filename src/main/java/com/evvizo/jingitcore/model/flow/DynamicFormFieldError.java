/*
 * Gson-mapped list of per-field errors, each pairing an error code with the name of the field it
 * applies to.
 */
package com.evvizo.jingitcore.model.flow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DynamicFormFieldError implements Serializable {

    @SerializedName("fieldErrors")
    private List<FieldError> fieldErrors;

    /**
     * Returns null, not an empty list, when the response has no fieldErrors key.
     */
    public final List<FieldError> getFieldErrors() {
        return fieldErrors;
    }

    public class FieldError implements Serializable {
        @SerializedName("errorCode")
        private String errorCode;

        @SerializedName("fieldName")
        private String fieldName;

        public final String getErrorCode() {
            return errorCode;
        }

        public final String getFieldName() {
            return fieldName;
        }
    }
}
