package com.draralor.automap.models;

/**
 * Definition of a user-defined car field. format is "date", "bool" or any other value for text.
 */
public class CustomField {
    private Long id;
    private String name;
    private Boolean visible;
    private String format;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getVisible() {
        return visible;
    }

    public String getFormat() {
        return format;
    }
}
