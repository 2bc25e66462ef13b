/*
 * Gson-mapped node of a JSON-Schema-like form schema: type, length limits, pattern, required
 * names, enum choices and nested properties, each itself a node. The key and order number carry no
 * schema name of their own and are set through setKey and setOrderNum. The order number drives
 * compareTo. Equality and hashing look only at the two lengths, the properties, the type and the
 * pattern.
 */
package com.evvizo.jingitcore.model.flow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DynamicFormSchemaModel implements Serializable, Comparable {

    public enum JSONSchemaType {
        @SerializedName("object")
        OBJECT,
        @SerializedName("string")
        STRING,
        @SerializedName("array")
        ARRAY,
        @SerializedName("null")
        NULL
    }

    /**
     * Both limits read as 0 when the schema gives none.
     */
    @SerializedName("maxLength")
    private int mMaxLength;

    @SerializedName("minLength")
    private int mMinLength;

    @SerializedName("pattern")
    private String pattern;

    @SerializedName("properties")
    private Map<String, DynamicFormSchemaModel> mProperties;

    /**
     * Starts as an empty list so getRequiredAttributes has a list to wrap when the schema has no
     * "required" key.
     */
    @SerializedName("required")
    private List<String> mRequiredAttributes = new ArrayList<>();

    @SerializedName("type")
    private JSONSchemaType mType;

    @SerializedName("items")
    private ItemList mItemsList;

    /**
     * A non-null list here marks the field as limited to these choices; see isInputRestricted.
     */
    @SerializedName("enum")
    private List<String> mEnumerableOptions;

    private String mKey;

    private int orderNum;

    /**
     * Throws ClassCastException for any argument that is not a DynamicFormSchemaModel, because it
     * implements the raw Comparable type.
     */
    @Override
    public int compareTo(Object o) {
        DynamicFormSchemaModel otherModel = (DynamicFormSchemaModel) o;
        // Nodes with a negative orderNum are placed after the others and tie among themselves;
        // otherwise the difference decides, e.g. 2 against 5 gives -3, so 2 comes first.
        if (this.orderNum < 0 || otherModel.orderNum < 0) {
            return Boolean.compare(this.orderNum < 0, otherModel.orderNum < 0);
        }
        return this.orderNum - otherModel.orderNum;
    }

    /**
     * Holds the allowed values for array items, read from the "enum" key inside "items".
     */
    public class ItemList implements Serializable {
        @SerializedName("enum")
        private List<String> items;

        public final List<String> getItems() {
            return this.items;
        }
    }

    public final JSONSchemaType getType() {
        return mType;
    }

    public final int getMaxLength() {
        return mMaxLength;
    }

    public final int getMinLength() {
        return mMinLength;
    }

    public final String getPattern() {
        return pattern;
    }

    public final Map<String, DynamicFormSchemaModel> getAllProperties()
    {
        // Read-only view; the map itself stays with this schema. Without a "properties" key the
        // node has none, so the view is empty.
        return mProperties == null ? Collections.<String, DynamicFormSchemaModel>emptyMap()
                : Collections.unmodifiableMap(mProperties);
    }

    public final List<String> getEnumerableOptions()
    {
        return mEnumerableOptions;
    }

    /**
     * True as soon as an enum list exists, even an empty one.
     */
    public final boolean isInputRestricted()
    {
        return mEnumerableOptions != null;
    }

    public final List<String> getRequiredAttributes()
    {
        return Collections.unmodifiableList(mRequiredAttributes);
    }

    public final String getKey()
    {
        return mKey;
    }

    public final void setKey(String aKey)
    {
        mKey = aKey;
    }

    /**
     * Uses the same five fields as equals and leaves out the key, order number, required names,
     * enum choices and items, so nodes that differ only in those collide and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mMaxLength;
        result = prime * result + mMinLength;

        result = prime * result
                + ((mProperties == null) ? 0 : mProperties.hashCode());

        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());

        return result;
    }

    /**
     * Starts true and only ever clears the flag, so any one mismatch among max length, min length,
     * properties, type and pattern makes the result false; e.g. two STRING nodes with maxLength 10
     * and no pattern stay equal even if their enum choices differ.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        }
        else
        {
            DynamicFormSchemaModel other = (DynamicFormSchemaModel) obj;

            if (mMaxLength != other.mMaxLength) {
                result = false;
            } else if (mMinLength != other.mMinLength) {
                result = false;
            } else {
                if (mProperties == null) {
                    if (other.mProperties != null) {
                        result = false;
                    }
                } else if (!mProperties.equals(other.mProperties)) {
                    result = false;
                }

                if (mType != other.mType) {
                    result = false;
                } else {
                    if (pattern == null) {
                        if (other.pattern != null) {
                            result = false;
                        }
                    } else if (!pattern.equals(other.pattern)) {
                        result = false;
                    }
                }
            }

        }

        return result;

    }

    public final void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public final ItemList getItemsList() {
        return mItemsList;
    }
}
