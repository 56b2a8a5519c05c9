/*
 * Tests of the app's HTTP service against the test server. In setUp the app logs in as demo, and
 * each call then reuses the token from that login. everyMethodIsServedAndParsed calls each service
 * method once and checks one field of the answer, read through the app's models or as raw JSON
 * when the method returns a bare Response. The other tests check that refusals and network
 * failures arrive as the app's own exception types, and that a service built for another host on
 * the login screen leaves the cached service in use.
 */
package com.draralor.automap.network;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.view.MotionEvent;

import com.draralor.automap.AppDriver;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.exceptions.UnauthorizedException;
import com.draralor.automap.exceptions.UnknownServerException;
import com.draralor.automap.models.CarSingle;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.models.layers.EIS;
import com.draralor.automap.models.layers.GroupsWithLayers;
import com.draralor.automap.models.layers.LayerObjectsRequest;
import com.draralor.automap.models.reports.JReport;
import com.draralor.automap.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.EOFException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Every AutomapService method against the stand-in server, read through the app's models. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * The main screen from login; it supplies a map view and the system connectivity service.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
        mMain = AppDriver.login("demo", "demo");
    }

    @After
    public void tearDown() {
        AppDriver.stopServers();
    }

    private static String body(Response r) throws Exception {
        // For methods that return a bare Response, the body is read whole into a string for JSON
        // parsing.
        return Utils.convertStreamToString(r.getBody().in());
    }

    @Test
    public void everyMethodIsServedAndParsed() throws Exception {
        AutomapService api = Api.getService();
        String t = TokenManager.getToken().getValue();
        // The history window runs from 86400000 ms (24 hours) before now up to now.
        long to = System.currentTimeMillis(), from = to - 86400000L;

        // A second login provides a refresh token, so refreshToken can be checked without touching
        // the app's stored token.
        String refresh = new JSONObject(body(api.login(new LoginData("demo", "demo"), "en"))).getString("refreshToken");
        assertTrue(new JSONObject(body(api.refreshToken(refresh))).getInt("ttl") > 0);
        assertEquals("55.86,55.72,49.25,48.98", api.getProfile(t).getRight().getOrganization().getMapExtent());
        assertEquals(15, api.getConfig(t).getMonitor().getStayActive());
        assertEquals(Long.valueOf(860001), api.getCars(t).get(0).getGlonassId());
        assertEquals(Long.valueOf(1), api.getAllGroups(t).get(0).getOrganizationId());
        assertEquals("Delivery Service", new JSONArray(body(api.getOrganizations(t))).getJSONObject(1).getString("name"));
        assertEquals(4, new JSONArray(body(api.getIcons(t))).length());
        assertNotNull(BitmapFactory.decodeStream(api.getImageIcons(t, 3, 2).getBody().in()));
        assertEquals("ЛиАЗ", api.getMarks(t).get(2).getName());
        assertEquals("Logan", api.getCarModels(t).get(4).getName());
        assertEquals("Night shift", api.getTags(t).get(1).getName());
        assertEquals("Panic button pressed", api.getLastEvents(t, "en").get(0).getInfo());
        assertEquals("/eventicons/alarm.png", api.getEventTypes(t, "en").get(1).getIconList());
        assertEquals("analog", api.getGaugeCategories(t, "en").get(1).getShortName());
        GroupsWithLayers layers = api.getLayers(t);
        assertEquals("automap:fuel_stations", layers.getGroups().get(0).getGroupLayers().get(0).getLayer().getInfo().getTypeName());
        // A synthetic ACTION_UP at (10, 10); together with the map view it gives the request a tap
        // position.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
        LayerObjectsRequest request = new LayerObjectsRequest(Collections.singletonList(1L), mMain.getMapFragment().mapView, tap);
        assertTrue(new JSONObject(body(api.getLayerObjects(request, t))).has("data"));
        assertTrue(new JSONObject(body(api.getLayer(t, 1L))).getJSONObject("layer").getJSONObject("layer")
                .getJSONObject("info").getJSONObject("eisInfo").getBoolean("hasEis"));
        final AtomicReference<EIS> eis = new AtomicReference<>();
        // The only asynchronous method here: the callback runs on another thread and hands its
        // result over through the AtomicReference.
        api.getLayerEis(1L, 1L, t, new Callback<EIS>() {
            public void success(EIS e, Response response) {
                eis.set(e);
            }

            public void failure(RetrofitError error) {
                // Only a failure answer reaches this point, and it fails the test.
                fail(error.toString());
            }
        });
        // Polls until the callback has stored its result.
        AppDriver.waitFor(() -> eis.get() != null);
        assertEquals(3, eis.get().getFiles().get(0).getType().getId());
        assertEquals(49.069, Double.parseDouble(api.getLayerBbox(t, 3L).getBoundingBox().getMinx()), 0.01);
        CarSingle car = api.getCar(1L, t);
        assertEquals("5292", car.getCarInfo().getModel().getName());
        assertEquals("Петров И. И.", car.getCarInfo().getCustomFields().get("Ответственный").getValue());
        assertEquals("date", api.getCustomfields(t).get(0).getFormat());
        assertTrue(new JSONArray(body(api.getDrivers(1L, t))).getJSONObject(1).getBoolean("active"));
        assertEquals("12 Central St.", api.getAddress(55.7961, 49.1064, t, "en").get(0).getLabel());
        assertEquals("Fuel level", api.getCarGauges(1L, t, "en").get(1).getName());
        assertFalse(api.getSpeedHistory(860001L, from, to, t).isEmpty());
        assertNotNull(api.getGaugeHistory(1L, 1, 2L, from, to, t).get(0).getValue());
        assertNotNull(api.getCarHistory(860001L, from, to, t).get(0).getLat());
        assertEquals("Speed 78 km/h", api.getGraphicalReport(860001L, from, to, t).getEvents().get(0).getInfo());
        assertEquals(99, ((JReport) api.getJReports(t).get(4)).getType());
        assertEquals("Waybills", api.getJReportsExtern(t).get(0).getName());
        assertEquals(3, api.getJReportParams(1L, t).get(3).getOrder());
        assertEquals("select id, name from drivers", api.getJReportExternParams(1L, t).get(2).getSourceQuery());
        assertEquals("Special vehicles", api.getJReportParameterValues(3L, 31L, t).get(1).getName());
        assertEquals("Козлов А.", api.getJReportExternParameterValues(1L, 103L, t).get(2).getName());
        // A PDF the server does not have must arrive as ResourcesNotFoundedException, not as a raw
        // error.
        try {
            api.getJReportPDF("none.pdf", t);
            fail();
        } catch (ResourcesNotFoundedException expected) {
        }
    }

    @Test
    public void serverRefusalsBecomeTheAppsExceptions() throws Exception {
        // A wrong password maps to UnauthorizedException, and an unknown car id maps to
        // ResourcesNotFoundedException.
        try {
            Api.getService().login(new LoginData("demo", "wrong"), "en");
            fail();
        } catch (UnauthorizedException expected) {
        }
        try {
            Api.getService().getCar(99L, TokenManager.getToken().getValue());
            fail();
        } catch (ResourcesNotFoundedException expected) {
        }
    }

    @Test
    public void aTestedServerIsAskedAndNotKept() throws Exception {
        // The login screen tests another server while the service for the current one is cached.
        try {
            // The .invalid top-level domain never resolves, so the host cannot be reached and the
            // failure maps to UnknownServerException.
            Api.getServiceForLogin("http://nohost.invalid").login(new LoginData("demo", "demo"), "en");
            fail();
        } catch (UnknownServerException expected) {
        }
        // The cached service for the real server still answers, with all 8 cars.
        assertEquals(8, Api.getService().getCars(TokenManager.getToken().getValue()).size());
        // A network error without a message, such as an end of stream, is handed back unmapped.
        RetrofitError eof = RetrofitError.networkError(AppDriver.SERVER + "/cars", new EOFException());
        // The handler returns the very same error object rather than an app exception.
        assertEquals(eof, new AutomapErrorHandler().handleError(eof));
    }

    @Test
    public void networkFailuresBecomeTheAppsExceptions() throws Exception {
        // The token is read first, because the final call still needs it.
        String t = TokenManager.getToken().getValue();
        Api.deleteService();
        try {
            Api.getServiceForLogin("http://nohost.invalid").login(new LoginData("demo", "demo"), "en");
            fail();
        } catch (UnknownServerException expected) {
        }
        Api.deleteService();
        AppDriver.server.stop();
        ConnectivityManager cm = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the failure must map to NoConnectionException.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            Api.getService().getCars(t);
            fail();
        } catch (NoConnectionException expected) {
        }
    }
}
