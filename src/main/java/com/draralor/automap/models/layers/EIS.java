package com.draralor.automap.models.layers;

import java.util.List;

/**
 * Files attached to a layer object.
 */
public class EIS {
    private List<File> files;

    public List<File> getFiles() {
        return files;
    }
}
