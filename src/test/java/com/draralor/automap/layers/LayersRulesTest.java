/*
 * Checks three layer rules in isolation. The first is the JSON body built for a tap on the map.
 * The second is how object titles and shown attribute rows come out of a layer's feature JSON. The
 * third is the projected bounding box written into each WMS tile URL. The first two tests start
 * the servers and log in; the tile test builds its source directly, and tearDown stops the servers
 * after every test.
 */
package com.draralor.automap.layers;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.draralor.automap.AppDriver;
import com.draralor.automap.models.layers.LayerObjectsRequest;
import com.draralor.automap.network.LayersObjectsManager;
import com.draralor.automap.osmdroid.Layers.WMSTileSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The rules the layer jobs rest on: what a tap sends, which fields make an object's title and its
 * table, and the extent each WMS tile asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class LayersRulesTest {

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    @Test
    public void tapSendsTheLayersTheShownExtentTheMapSizeAndThePoint() throws Exception {
        AppDriver.startServers();
        MapView map = AppDriver.login("demo", "demo").getMapFragment().mapView;
        long t = SystemClock.uptimeMillis();
        // The event is an up at pixel (100, 50). Its coordinates are floats, which is why the body
        // holds 100.0 and 50.0 while the map size stays whole numbers.
        LayerObjectsRequest request = new LayerObjectsRequest(Arrays.asList(1L, 3L), map,
                MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 50, 0));

        JsonObject body = new Gson().toJsonTree(request).getAsJsonObject();
        BoundingBoxE6 box = map.getBoundingBox();
        // Pins both the names and the order of the body's top-level keys.
        assertEquals("[\"layersId\",\"size\",\"extent\",\"point\"]", new Gson().toJson(body.keySet()));
        assertEquals("[1,3]", body.get("layersId").toString());
        assertEquals("{\"x\":" + map.getWidth() + ",\"y\":" + map.getHeight() + "}", body.get("size").toString());
        assertEquals("{\"x\":100.0,\"y\":50.0}", body.get("point").toString());
        JsonObject sw = body.getAsJsonObject("extent").getAsJsonObject("_southWest");
        JsonObject ne = body.getAsJsonObject("extent").getAsJsonObject("_northEast");
        // The extent is in plain degrees: each micro-degree bound of the shown box is divided by
        // 1E6, so 55826000 becomes 55.826, compared within 1E-9.
        assertEquals(box.getLatSouthE6() / 1E6, sw.get("lat").getAsDouble(), 1E-9);
        assertEquals(box.getLonWestE6() / 1E6, sw.get("lng").getAsDouble(), 1E-9);
        assertEquals(box.getLatNorthE6() / 1E6, ne.get("lat").getAsDouble(), 1E-9);
        assertEquals(box.getLonEastE6() / 1E6, ne.get("lng").getAsDouble(), 1E-9);
    }

    @Test
    public void titleFieldsMakeTheTitleAndShownOtherFieldsTheTable() throws Exception {
        AppDriver.startServers();
        AppDriver.login("demo", "demo");
        LayersObjectsManager manager = LayersObjectsManager.getInstance();
        // parkings (data.json): name and number are titles, capacity a shown field
        JSONObject parkings = new JSONObject("{\"layerId\":3,\"features\":[{\"fid\":8,\"name\":\"Депо\",\"number\":\"1\","
                + "\"capacity\":\"40\"},{\"fid\":10,\"number\":\"3\"},{\"fid\":12,\"capacity\":\"5\"}]}");
        JSONObject fuel = new JSONObject("{\"layerId\":1,\"features\":[{\"fid\":1,\"name\":\"АЗС №1\"}]}");

        // A title joins the title fields present with a space. A feature with only a number uses
        // the number alone, and one with neither gets the fallback text.
        assertEquals(Arrays.asList("Депо 1", "3", "Нет названия"), manager.getObjectsTitles(parkings));
        // The second argument indexes the features array, so 1 is the second feature, titled by
        // its number alone.
        assertEquals("3", manager.getObjectTitle(parkings, 1));
        Map<String, String> rows = new HashMap<>();
        rows.put("capacity", "Мест");
        // Maps each shown field to its label. The fuel feature holds none of its expected fields,
        // so the labels do not come from the feature JSON.
        assertEquals(rows, manager.getNameFields(parkings));
        // fuel stations: "code" is not shown, "name" is the title
        rows.clear();
        rows.put("brand", "Сеть");
        rows.put("hours", "Часы работы");
        rows.put("site", "Сайт");
        assertEquals(rows, manager.getNameFields(fuel));

        // The layers are keyed by name. The 4 objects are the 1 fuel feature plus the 3 parking
        // features, and the fuel layer, put first, is expected as the first layer.
        manager.setData(new JSONObject().put("automap:fuel_stations", fuel).put("automap:parkings", parkings));
        assertEquals(4, manager.getFoundedObjectsCount());
        assertEquals(fuel, manager.getFirstLayerInfo());
        assertEquals(parkings, manager.getLayerInfoByLayerId(3L));
    }

    @Test
    public void eachWmsTileAsksForItsOwnMercatorExtent() {
        // Tile size is 512, zooms run 1 to 20, and the bbox values are appended west, south, east,
        // north with six decimals. At zoom 2 each tile is 40075016.68 / 4 = 10018754.17 m wide. So
        // x = 2 starts at −20037508.34 + 2 × 10018754.17 = 0, and y = 1 spans from 10018754.17
        // down to 0.
        WMSTileSource source = new WMSTileSource("WmsLayers", 1, 20, 512, ".png", "http://h/wms?layers=a,b&bbox=");
        // zoom 2 has 4 x 4 tiles over ±20037508.34 m; tile x=2, y=1 is east of 0°, second row from the top
        assertEquals("http://h/wms?layers=a,b&bbox=0.000000,0.000000,10018754.171395,10018754.171395",
                source.getTileURLString(new MapTile(2, 2, 1)));
        // At zoom 0 a single tile covers the whole square, so its box is ±20037508.342789 on both
        // axes.
        assertEquals("http://h/wms?layers=a,b&bbox=-20037508.342789,-20037508.342789,20037508.342789,20037508.342789",
                source.getTileURLString(new MapTile(0, 0, 0)));
    }
}
