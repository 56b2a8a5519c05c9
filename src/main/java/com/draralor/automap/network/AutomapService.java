/*
 * Declares the server's REST calls for a Retrofit 1 RestAdapter, which builds the implementation
 * at runtime. Methods with a return type are synchronous and do their network I/O on the calling
 * thread, so they belong off the Android main thread; getLayerEis instead takes a Callback and
 * returns at once. Calls that return Response hand back the raw HTTP response and leave the body
 * to the caller, while typed returns are converted from the JSON body by the adapter's converter.
 * Retrofit 1 requires any checked exception that its error handler returns to be declared on the
 * method, which is what these throws lists do.
 */
package com.draralor.automap.network;

import com.draralor.automap.adapters.LayersArrayAdapter;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.exceptions.UnauthorizedException;
import com.draralor.automap.exceptions.UnknownServerException;
import com.draralor.automap.models.Address;
import com.draralor.automap.models.CarHistory;
import com.draralor.automap.models.CarSingle;
import com.draralor.automap.models.Config;
import com.draralor.automap.models.CustomField;
import com.draralor.automap.models.Gauge;
import com.draralor.automap.models.GaugeCategory;
import com.draralor.automap.models.GaugeHistory;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.models.Profile;
import com.draralor.automap.models.Tag;
import com.draralor.automap.models.layers.EIS;
import com.draralor.automap.models.layers.GroupsWithLayers;
import com.draralor.automap.models.layers.LayerObjectsRequest;
import com.draralor.automap.models.reports.GraphicalReport;
import com.draralor.automap.models.reports.JReport;
import com.draralor.automap.models.reports.JReportExtern;
import com.draralor.automap.models.reports.JReportExternParam;
import com.draralor.automap.models.reports.JReportParam;
import com.draralor.automap.models.reports.JReportParameterValue;
import com.draralor.automap.models.storeModels.Car;
import com.draralor.automap.models.storeModels.CarMark;
import com.draralor.automap.models.storeModels.CarModel;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.models.storeModels.EventType;
import com.draralor.automap.models.storeModels.Group;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * API сервера мониторинга. Токен всегда передаётся параметром запроса "token": CustomInterceptor
 * подменяет только его.
 */
public interface AutomapService {

    /**
     * Login and refresh carry no token parameter, so they can be called before a token exists.
     * Only these two declare UnauthorizedException and UnknownServerException; an undeclared
     * checked exception thrown through the proxy surfaces as UndeclaredThrowableException instead.
     */
    @POST("/token/auth")
    Response login(@Body LoginData loginData, @Query("lang") String lang) throws NoHttpResponseException, UnauthorizedException, UnknownServerException, ResourcesNotFoundedException, NoConnectionException, AccessDeniedException;

    /**
     * The refresh token goes in its own query parameter, not as token.
     */
    @GET("/token/refresh")
    Response refreshToken(@Query("refreshToken") String refreshToken) throws NoHttpResponseException, UnauthorizedException, UnknownServerException, ResourcesNotFoundedException, NoConnectionException, AccessDeniedException;

    @GET("/profile")
    Profile getProfile(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/config")
    Config getConfig(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Plain lists are converted straight from the JSON array body; an empty array gives an empty
     * list.
     */
    @GET("/cars")
    List<Car> getCars(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/groups")
    List<Group> getAllGroups(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Organisations and icons come back as raw Responses, so the caller parses their bodies, not
     * the converter.
     */
    @GET("/organizations")
    Response getOrganizations(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/icons")
    Response getIcons(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Both path values are substituted into the URL; Retrofit 1 rejects a null path value with
     * IllegalArgumentException before any request is made.
     */
    @GET("/icons/{iconId}/{iconState}")
    Response getImageIcons(@Query("token") String token, @Path("iconId") Integer iconId, @Path("iconState") Integer iconState) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/marks")
    List<CarMark> getMarks(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/models")
    List<CarModel> getCarModels(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/tags")
    List<Tag> getTags(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * lang is an optional query: Retrofit 1 leaves a query parameter out of the URL when its value
     * is null, so a null language sends no lang at all.
     */
    @GET("/events")
    List<Event> getLastEvents(@Query("token") String token, @Query("lang") String lang) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/eventtypes")
    List<EventType> getEventTypes(@Query("token") String token, @Query("lang") String lang) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/gaugecategories")
    List<GaugeCategory> getGaugeCategories(@Query("token") String token, @Query("lang") String lang) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/layers")
    GroupsWithLayers getLayers(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * POST with a JSON body that the converter builds from the request object; the token still
     * travels in the query string.
     */
    @POST("/layers/objects")
    Response getLayerObjects(@Body LayerObjectsRequest request, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/layers/{layerId}")
    Response getLayer(@Query("token") String token, @Path("layerId") Long layerId) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Asynchronous: Retrofit 1 runs the request on its own executor and delivers the result to the
     * callback, on the main thread under Android's default executor. That is why this method
     * declares no exceptions; errors arrive as a RetrofitError in failure.
     */
    @GET("/layers/{layerId}/eis/{featureId}")
    void getLayerEis(@Path("layerId") Long layerId, @Path("featureId") Long featureId, @Query("token") String token, Callback<EIS> callback);

    /**
     * Bounding box of one layer, deserialized into the adapter's wrapper type.
     */
    @GET("/layers/{layerId}/bbox")
    LayersArrayAdapter.BoundingBoxWrapper getLayerBbox(@Query("token") String token, @Path("layerId") Long layerId) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/cars/{carId}")
    CarSingle getCar(@Path("carId") Long carId, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/customfields")
    List<CustomField> getCustomfields(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/cars/{carId}/drivers")
    Response getDrivers(@Path("carId") Long carId, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * lat and lon are boxed, so a null coordinate simply drops that parameter from the query.
     */
    @GET("/address")
    List<Address> getAddress(@Query("lat") Double lat, @Query("lon") Double lon, @Query("token") String token, @Query("lang") String lang) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/cars/{carId}/gauges")
    List<Gauge> getCarGauges(@Path("carId") Long carId, @Query("token") String token, @Query("lang") String lang) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * from and to are boxed Longs here and in getGaugeHistory, so either bound may be left null
     * and omitted from the URL. getCarHistory and getGraphicalReport take primitive longs and
     * always send both.
     */
    @GET("/history/speed")
    List<GaugeHistory> getSpeedHistory(@Query("glonassId") Long glonassId, @Query("from") Long tsFrom, @Query("to") Long tsTo, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * port and typeId pick the gauge: port goes in the path and must be non-null, while typeId is
     * a query value.
     */
    @GET("/cars/{carId}/gauges/{port}/history")
    List<GaugeHistory> getGaugeHistory(@Path("carId") Long carId, @Path("port") Integer port, @Query("typeId") Long typeId, @Query("from") Long tsFrom, @Query("to") Long tsTo, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/history/track")
    List<CarHistory> getCarHistory(@Query("glonassId") Long glonassId, @Query("from") long from, @Query("to") long to, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/reports/graphical")
    GraphicalReport getGraphicalReport(@Query("glonassId") Long glonassId, @Query("from") long tsFrom, @Query("to") long tsTo, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/jreports")
    List<JReport> getJReports(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/jreports/extern")
    List<JReportExtern> getJReportsExtern(@Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * Typed as ArrayList rather than List, so the converter produces that concrete class and
     * callers get an ArrayList without copying.
     */
    @GET("/jreports/{reportId}/params")
    ArrayList<JReportParam> getJReportParams(@Path("reportId") Long reportId, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/jreports/extern/{reportId}/params")
    ArrayList<JReportExternParam> getJReportExternParams(@Path("reportId") Long reportId, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * reportId is a primitive long here and in the extern variant, so it can never be null.
     * paramId is boxed but, as a path value, still must be non-null.
     */
    @GET("/jreports/{reportId}/params/{paramId}/values")
    List<JReportParameterValue.Value> getJReportParameterValues(@Path("reportId") long reportId, @Path("paramId") Long paramId, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    @GET("/jreports/extern/{reportId}/params/{paramId}/values")
    List<JReportParameterValue.Value> getJReportExternParameterValues(@Path("reportId") long reportId, @Path("paramId") Long paramId, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;

    /**
     * The caller reads the PDF bytes from the raw Response body.
     */
    @GET("/jreports/pdf/{name}")
    Response getJReportPDF(@Path("name") String pdfName, @Query("token") String token) throws NoConnectionException, NoHttpResponseException, AccessDeniedException, ResourcesNotFoundedException;
}
