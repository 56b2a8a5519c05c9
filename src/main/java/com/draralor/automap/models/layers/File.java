package com.draralor.automap.models.layers;

/**
 * File attached to a layer object; url is relative to the server's "/geoportal".
 */
public class File {
    private String url;
    private Type type;

    public String getUrl() {
        return url;
    }

    public Type getType() {
        return type;
    }

    /**
     * Kind of file; id 3 is an image.
     */
    public static class Type {
        private int id;

        public int getId() {
            return id;
        }
    }
}
