package com.draralor.automap.models.layers;

import com.draralor.automap.models.storeModels.GroupLayers;

import java.util.List;

/**
 * Answer of the layers request: {"groups":[...]}. Gson fills the list as an ArrayList.
 */
public class GroupsWithLayers {
    private List<GroupLayers> groups;

    public List<GroupLayers> getGroups() {
        return groups;
    }
}
