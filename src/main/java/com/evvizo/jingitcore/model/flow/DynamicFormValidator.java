package com.evvizo.jingitcore.model.flow;

import java.util.List;

/**
 * Checks data for validity with respect to a schema.
 */
public final class DynamicFormValidator {
    private List<FormDataField> data;

    public DynamicFormValidator(List<FormDataField> data) {
        this.data = data;
    }

    public final boolean validate() {
        boolean validated = true;
        for (FormDataField f : data) {
            // Uses &= and not &&, so validate() runs on every field even after one fails. An empty
            // list validates as true.
            validated &= f.validate();
        }

        return validated;
    }

}
