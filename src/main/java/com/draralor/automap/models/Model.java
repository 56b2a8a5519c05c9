package com.draralor.automap.models;

import com.google.gson.annotations.SerializedName;

/**
 * Base of every store item: an entity identified by the server's "id".
 */
public abstract class Model {
    @SerializedName("id")
    protected Long _id;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }
}
