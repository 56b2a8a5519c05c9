/*
 * Store of layer groups, each holding group layers that wrap a Layer with a selected flag. fetch
 * records whether its request failed, and complete uses that record to mark the store not ready
 * after the base completion. The lookups and the selection helpers walk every group and every
 * layer inside it.
 */
package com.draralor.automap.stores;

import android.content.Context;

import com.draralor.automap.models.Token;
import com.draralor.automap.models.layers.GroupLayer;
import com.draralor.automap.models.layers.GroupsWithLayers;
import com.draralor.automap.models.layers.Layer;
import com.draralor.automap.models.storeModels.GroupLayers;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.ArrayList;
import java.util.List;

public class GroupsLayers extends Store<GroupLayers> {
    /**
     * Reflects only the most recent fetch.
     */
    private boolean hasFetchError = false;

    protected GroupsLayers(Context context) {
        super(context);
    }

    @Override
    public void fetch() {
        try {
            Token token = TokenManager.getToken();
            // Reset before the request, so a successful retry clears an earlier failure.
            hasFetchError = false;
            GroupsWithLayers response = Api.getService().getLayers(token.getValue());
            _list = response.getGroups();
        } catch (Exception e) {
            hasFetchError = true;
            e.printStackTrace();
        }
    }

    @Override
    public void complete() {
        super.complete();
        if (hasFetchError) {
            // Placed after super.complete(), so a failed fetch leaves the store marked not ready
            // whatever the base call set.
            setReady(false);
        }
    }

    public GroupLayers getGroupLayersById(String groupLayerId) {
        for (GroupLayers group : _list) {
            // The string id is parsed to Long on each comparison; a non-numeric id throws
            // NumberFormatException.
            if (group.getId().equals(Long.valueOf(groupLayerId))) {
                return group;
            }
        }
        return null;
    }

    public Layer getLayerById(Long layerId) {
        // Returns the first layer with the given id across all groups, or null.
        Layer layer = null;
        for (GroupLayers group : _list) {
            List<GroupLayer> groupLayers = group.getGroupLayers();
            for (GroupLayer groupLayer : groupLayers) {
                layer = groupLayer.getLayer();
                if (layer.getId().equals(layerId)) {
                    return layer;

                }
            }
        }
        return null;
    }

    public List<Layer> getSelectedLayers() {
        // Gathers selected layers from every group in store order.
        List<Layer> selectedLayers = new ArrayList<Layer>();
        for (GroupLayers group : _list) {
            List<GroupLayer> groupLayers = group.getGroupLayers();
            for (GroupLayer groupLayer : groupLayers) {
                Layer layer = groupLayer.getLayer();
                if (layer.isSelected()) {
                    selectedLayers.add(layer);
                }
            }
        }
        return selectedLayers;
    }

    public void setAllLayersUnselected() {
        // Unlike the other lookups, this one is a no-op when no list has been loaded.
        if(_list != null){
            for (GroupLayers group : _list) {
                List<GroupLayer> groupLayers = group.getGroupLayers();
                for (GroupLayer groupLayer : groupLayers) {
                    Layer layer = groupLayer.getLayer();
                    layer.setSelected(false);
                }
            }
        }
    }
}
