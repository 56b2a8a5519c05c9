/*
 * Holds the JSON result of a layer-object lookup in a lazily created singleton and derives counts,
 * layer lookups and display titles from it. mData maps each layer key to an object carrying a
 * "layerId" and a "features" array. setData must be called before the other accessors, which read
 * mData directly. A layer's metadata is fetched from the GROUPS_LAYERS store by its layerId, and
 * that metadata's fields decide which feature properties make up a title.
 */
package com.draralor.automap.network;

import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.layers.Field;
import com.draralor.automap.models.layers.Layer;
import com.draralor.automap.stores.GroupsLayers;
import com.draralor.automap.stores.StoreManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allow to handle layer objects and their JSON representation
 * Work's like singleton
 *
 */
public class LayersObjectsManager {

    /**
     * The whole lookup result, keyed by layer; it stays null until setData is called.
     */
    private JSONObject mData;
    private JSONArray mLayersNames;


    private LayersObjectsManager() {
    }

    /**
     * Initialization-on-demand holder: the instance is created on the first getInstance call, and
     * JVM class initialization makes that creation thread-safe.
     */
    private static class Holder {
        private static final LayersObjectsManager instance = new LayersObjectsManager();
    }

    public static LayersObjectsManager getInstance() {
        return Holder.instance;
    }

    public void setData(JSONObject data) {
        // The layer names are cached for getFirstLayerInfo. With org.json, names() is null for an
        // object with no keys, so an empty array stands in and getFirstLayerInfo throws a JSONException.
        mData = data;
        mLayersNames = data.names() != null ? data.names() : new JSONArray();
    }

    public JSONObject getData() {
        return mData;
    }

    /**
     * Adds up the lengths of every layer's "features" array; for example, layers with 3 and 5
     * features give 8. A value that is not a JSONObject throws ClassCastException, and a missing
     * "features" array throws JSONException.
     */
    public int getFoundedObjectsCount() throws JSONException {
        int objectsCount = 0;
        for (Iterator<String> iter = mData.keys(); iter.hasNext(); ) {
            String key = iter.next();
            JSONArray jsonFeatures = ((JSONObject) mData.get(key)).getJSONArray("features");
            objectsCount += jsonFeatures.length();
        }

        return objectsCount;
    }

    /**
     *
     * @return First info - info for first founded layer.
     * @throws JSONException
     */
    public JSONObject getFirstLayerInfo() throws JSONException {
        // Uses the first key in the order names() returned it when setData was called.
        return (JSONObject) mData.get(mLayersNames.get(0).toString());
    }

    /**
     * Scans every layer with no early exit, so if several layers share a layerId the last one
     * iterated is returned. Returns null when none match, and throws JSONException if a layer
     * lacks "layerId".
     */
    public JSONObject getLayerInfoByLayerId(Long layerId) throws JSONException {
        JSONObject foundedLayer = null;
        for (Iterator<String> iter = mData.keys(); iter.hasNext(); ) {
            String key = iter.next();
            JSONObject layerInfo = (JSONObject) mData.get(key);
            if (layerId.equals(layerInfo.getLong("layerId"))) {
                foundedLayer = layerInfo;
            }
        }
        return foundedLayer;
    }

    /**
     * Reads "layerId" from the given layer JSON and returns the Layer that the GROUPS_LAYERS store
     * holds for that id.
     */
    public Layer getLayerUsingJSONObject(JSONObject firstLayer) throws JSONException {
        Long layerId = firstLayer.getLong("layerId");

        GroupsLayers storeLayers = (GroupsLayers) StoreManager.getInstance().getStore(Stores.GROUPS_LAYERS);
        return storeLayers.getLayerById(layerId);
    }

    /**
     * Keeps the names of fields that are both title and view, in the layer's field order.
     * createTitle uses these names as the feature property keys.
     */
    public List<String> getLayerTitleNameFields(JSONObject jsonLayerInfo) throws JSONException {
        Layer layer = getLayerUsingJSONObject(jsonLayerInfo);
        List<String> titleNameList = new ArrayList<>();
        List<Field> fields = layer.getFields();
        for (Field field : fields) {
            if (field.isTitle() && field.isView()) {
                titleNameList.add(field.getName());
            }
        }

        return titleNameList;
    }

    /**
     * The counterpart of the title list: it maps each viewed non-title field's name to its
     * getNameRu value. If two fields share a name, the later one wins.
     */
    public Map<String, String> getNameFields(JSONObject jsonLayerInfo) throws JSONException {
        Layer layer = getLayerUsingJSONObject(jsonLayerInfo);
        Map<String, String> fieldsName = new HashMap<>();
        List<Field> fields = layer.getFields();
        for (Field field : fields) {
            if (!field.isTitle() && field.isView()) {
                fieldsName.put(field.getName(), field.getNameRu());
            }
        }

        return fieldsName;
    }

    /**
     * The index must lie within "features", or get throws JSONException. Despite the variable's
     * name, the feature at that index is used, not the first one.
     */
    public String getObjectTitle(JSONObject layer, int index) throws JSONException {
        JSONArray features = layer.getJSONArray("features");
        JSONObject firstFeature = (JSONObject) features.get(index);
        List<String> titleNameList = getLayerTitleNameFields(layer);
        return createTitle(firstFeature, titleNameList);
    }

    /**
     * The title field list is computed once and reused for every feature.
     */
    public ArrayList<String> getObjectsTitles(JSONObject layer) throws JSONException {
        JSONArray features = layer.getJSONArray("features");
        List<String> titleNameList = getLayerTitleNameFields(layer);
        ArrayList<String> objectsTitles = new ArrayList<>();
        for (int i = 0; i < features.length(); i++) {
            String title = createTitle(features.getJSONObject(i), titleNameList);
            objectsTitles.add(title);
        }

        return objectsTitles;
    }

    /**
     * Joins the values of the title fields that the feature has, separated by single spaces, and
     * skips the ones it lacks. For example, with titles [name, number], the feature {number: "12"}
     * gives "12", and a feature that has both values gives "<name> 12". If no title field is
     * present, the placeholder text is returned.
     */
    public String createTitle(JSONObject feature, List<String> titleNameList) throws JSONException {
        StringBuilder titleSb = new StringBuilder();
        int countOfTitle = 0;
        for (String titleName : titleNameList) {
            Boolean titleExist = feature.has(titleName);
            if (titleExist) {
                String title = feature.getString(titleName);
                String space;
                if (++countOfTitle > 1) space = " ";
                else space = "";
                titleSb.append(space).append(title);
            }
        }
        if (countOfTitle == 0) {
            titleSb.append("Нет названия");
        }

        return titleSb.toString();
    }
}
