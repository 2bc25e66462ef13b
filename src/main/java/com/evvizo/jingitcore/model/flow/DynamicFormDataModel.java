package com.evvizo.jingitcore.model.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A DynamicFormDataModel is a thin wrapper around a {@code List<FormDataField>}, which
 * is the data associated with a DynamicForm. It keeps a DynamicFormValidator handy for
 * that List, and offers the ability to dump all data to a JSON representation.
 */
public class DynamicFormDataModel implements Serializable {
    private DynamicFormValidator mValidator;
    private List<FormDataField> mDataList = new LinkedList<FormDataField>();

    /**
     * The validator is rebuilt around the same list, so both always refer to the data passed in
     * here.
     */
    public final void setData(List<FormDataField> data) {
        mDataList = data;
        mValidator = new DynamicFormValidator(mDataList);
    }

    /**
     * Builds a JSON dump of the data in this Data Model.
     */
    public final String getJSON() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // A LinkedHashMap keeps keys in field order; with a repeated key the later value replaces
        // the earlier one at its first position.
        Map<String, Object> jsonMap = new LinkedHashMap<String, Object>();

        for (FormDataField field : mDataList) {
            // Fields whose data is null are left out of the JSON entirely.
            if (field.getData() != null) {
                jsonMap.put(field.getKey(), field.getData());
            }
        }

        return gson.toJson(jsonMap);
    }

    @Override
    public String toString() {
        // Prints the pretty-printed JSON of the field data.
        return getJSON();
    }

}
