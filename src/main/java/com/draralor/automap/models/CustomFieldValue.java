package com.draralor.automap.models;

/**
 * Value of a custom field of a car. Gson gives a Double for numbers (dates are epoch ms), a
 * Boolean or a String.
 */
public class CustomFieldValue {
    private Long fieldId;
    private Object value;

    public CustomFieldValue(Long fieldId, Object value) {
        this.fieldId = fieldId;
        this.value = value;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public Object getValue() {
        return value;
    }
}
