/*
 * Declares the remote HTTP API the app calls, as a Retrofit interface whose methods each map onto
 * one GET or POST request. The annotation gives the path and any fixed query flags, and each
 * @Query, @Path or @Body parameter adds a query pair, fills a path segment, or becomes the
 * serialized request body. Almost every method is asynchronous: it returns void and delivers the
 * parsed result or the error to its Callback. The Settings-returning updateSettings is the one
 * blocking call. Many endpoints come in pairs that differ only in a fixed flag, such as approved=1
 * against reviewed=1 for the _Sandbox variants, or in which query keys are passed.
 */
package mobi.zallenex.services;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.models.AppSettings;
import mobi.zallenex.models.PersonnelResponse;
import mobi.zallenex.models.PersonnelResponseStatus;
import mobi.zallenex.models.PulsePointLocation;
import mobi.zallenex.models.Settings;
import mobi.zallenex.models.SupportTicket;
import mobi.zallenex.models.Survey;
import mobi.zallenex.models.UnitLegend;
import mobi.zallenex.models.agency.ShapeAgency;
import mobi.zallenex.models.incident.IncidentWithDetails;
import mobi.zallenex.models.survey.SurveyPage;
import mobi.zallenex.models.verifiedresponder.VRUser;
import mobi.zallenex.services.models.AEDList;
import mobi.zallenex.services.models.AEDList_Legacy;
import mobi.zallenex.services.models.AgencyShape;
import mobi.zallenex.services.models.AgencyShapeList;
import mobi.zallenex.services.models.AppStatusRequestData;
import mobi.zallenex.services.models.AppStatusResponseData;
import mobi.zallenex.services.models.CPRIncidentList;
import mobi.zallenex.services.models.CPRIncidentResponse;
import mobi.zallenex.services.models.FlickrAlbumList;
import mobi.zallenex.services.models.FlickrGalleryList;
import mobi.zallenex.services.models.FlickrUser;
import mobi.zallenex.services.models.GenericResponse;
import mobi.zallenex.services.models.GooglePlacesResponse;
import mobi.zallenex.services.models.IncidentsList;
import mobi.zallenex.services.models.KnownResponderRegistration;
import mobi.zallenex.services.models.LocationalStringsAPICall;
import mobi.zallenex.services.models.MapLayerAvailabilityResponse;
import mobi.zallenex.services.models.MapLayerDataResponse;
import mobi.zallenex.services.models.RoamingAgencyList;
import mobi.zallenex.services.models.SearchAgencyList;
import mobi.zallenex.services.models.StationDataResponse;
import mobi.zallenex.services.models.StreetViewResponse;
import mobi.zallenex.services.models.SupportTicketRequestData;
import mobi.zallenex.services.models.SupportTicketResponseData;
import mobi.zallenex.services.models.SupportTicketWithPhotoResponseData;
import mobi.zallenex.services.models.SurveyRequestData;
import mobi.zallenex.services.models.TestNotificationResponse;
import mobi.zallenex.services.models.UnitGroupResponse;
import mobi.zallenex.services.models.UnitGroupSubscription;
import mobi.zallenex.services.models.VRProfileImage;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Callers never implement this; a proxy generated by a RestAdapter does. The paths belong to
 * different hosts (the app's own server, Google Maps web APIs, Flickr), so each instance only
 * serves the methods whose paths exist on the endpoint it was built with.
 */
public interface PulsePointService {

    /*** CAD INCIDENT LAYERS ***/
    @GET("/map_layers")
    void getMapLayerData(@Query("vrid") String token, @Query("viewport") String viewport, @Query("layers") String layers, Callback<MapLayerDataResponse> layerDataCallback);

    /**
     * Because layers=stations is fixed in the path, the caller supplies no layers value. Retrofit
     * appends the declared pairs after it, giving
     * /map_layers?layers=stations&vrid=...&agencyid=...
     */
    @GET("/map_layers?layers=stations")
    void getStationsForAgency(@Query("vrid") String token, @Query("agencyid") String agencyId, Callback<StationDataResponse> layerDataCallback);

    /**
     * Same request as getMapLayerData, with an added incidentid pair.
     */
    @GET("/map_layers")
    void getIncidentMapLayerData(@Query("vrid") String token, @Query("viewport") String viewport, @Query("layers") String layers, @Query("incidentid") String incidentId, Callback<MapLayerDataResponse> layerDataCallback);

    /**
     * The token goes out under the key vrid, as in the other map-layer calls.
     */
    @GET("/available_map_layers")
    void getAvailableMapLayers(@Query("vrid") String token, @Query("layersversion") String layersVersion, Callback<MapLayerAvailabilityResponse> layerAvailPageCallback);

    @GET("/survey")
    void getSurvey(@Query("deviceid") String deviceId, Callback<Survey> surveyCallback);

    /**
     * Same path as getSurvey; the fixed complete=1 flag is the only difference in the request.
     */
    @GET("/survey?complete=1")
    void clearSurvey(@Query("deviceid") String deviceId, Callback<Survey> surveyCallback);

    /*** INCIDENTS / SURVEY ***/
    @GET("/incidents?both=1")
    void getIncidents(@Query("agencyid") String agencyId, Callback<IncidentsList> incidentListCallback);

    /**
     * Same URL as getIncidents with an extra vrid pair; both keep both=1 fixed in the path.
     */
    @GET("/incidents?both=1")
    void getVRIncidents(@Query("agencyid") String agencyId, @Query("vrid") String vrid, Callback<IncidentsList> incidentListCallback);

    /**
     * Sends no agencyid: the onduty=1 flag and vrid are the only selectors.
     */
    @GET("/incidents?onduty=1&both=1")
    void getVROnDutyIncidents(@Query("vrid") String vrid, Callback<IncidentsList> incidentListCallback);

    /**
     * id fills the {id} segment, so id "123" requests /incidents/123, with agencyid and vrid
     * appended as query pairs.
     */
    @GET("/incidents/{id}")
    void getIncidentDetail(@Path("id") String id, @Query("agencyid") String agencyId, @Query("vrid") String vrid, Callback<IncidentWithDetails> callback);

    /**
     * These three methods and their _Sandbox twins share one URL and differ only in which key is
     * sent: deviceid, agencyid or vrid alone. agencyid takes one String, so any set of ids travels
     * as a single value.
     */
    @GET("/agencies?approved=1&geojson=1")
    void getSelectedAgencies(@Query("deviceid") String deviceId, @Query("vrid") String vrid, Callback<AgencyShapeList> agencyShapeListCallback); //agencyShapes

    @GET("/agencies?approved=1&geojson=1")
    void getAgenciesByAgencyID(@Query("agencyid") String agencyIds, @Query("vrid") String vrid, Callback<AgencyShapeList> agencyShapeListCallback); //agencyShapes

    @GET("/agencies?approved=1&geojson=1")
    void getAllAgencies(@Query("vrid") String vrid, Callback<AgencyShapeList> agencyShapeListCallback); //agencyShapes

    /**
     * The fixed flags list=1, geojson=1 and approved=1 follow the path segment; getAgency_Sandbox
     * differs only in reviewed=1.
     */
    @GET("/agencies/{id}?list=1&geojson=1&approved=1")
    void getAgency(@Path("id") String id, @Query("vrid") String vrid, Callback<ShapeAgency> callback);

    /**
     * Here the geojson flag is a caller-supplied value, whereas the agencies calls fix it at 1.
     */
    @GET("/agencyshape/{ogr_fid}")
    void getAgencyShape(@Path("ogr_fid") String id, @Query("geojson") String geoJson, Callback<AgencyShape> agencyShapeCallback);

    /*** AGENCY START UP ***/
    @GET("/agencies/?all=1&approved=1")
    void getRoamingAgency(@Query("coordinate") String coordinate, @Query("vrid") String token, Callback<RoamingAgencyList> agencyCallback);

    /**
     * Each _Sandbox method repeats its approved=1 counterpart with reviewed=1 instead, so
     * switching between them changes only that flag.
     */
    @GET("/agencies/?all=1&reviewed=1")
    void getRoamingAgency_Sandbox(@Query("coordinate") String coordinate, @Query("vrid") String token, Callback<RoamingAgencyList> agencyCallback);

    @GET("/searchagencies?allagencies=1&approved=1")
    void listAgencies(Callback<SearchAgencyList> listAgencyCallback);

    @GET("/searchagencies?allagencies=1&reviewed=1")
    void listAgencies_Sandbox(Callback<SearchAgencyList> listAgencyCallback);

    /**
     * The caller's value goes out under the key token, not vrid.
     */
    @GET("/searchagencies?approved=1")
    void searchAgency(@Query("token") String token, Callback<SearchAgencyList> searchListCallback);

    @GET("/searchagencies?reviewed=1")
    void searchAgency_Sandbox(@Query("token") String token, Callback<SearchAgencyList> searchListCallback);

    @GET("/agencies/{id}?list=1&geojson=1&reviewed=1")
    void getAgency_Sandbox(@Path("id") String id, @Query("vrid") String vrid, Callback<ShapeAgency> callback);

    @GET("/agencies?reviewed=1&geojson=1")
    void getSelectedAgencies_Sandbox(@Query("deviceid") String deviceId, @Query("vrid") String vrid, Callback<AgencyShapeList> agencyShapeListCallback); //agencyShapes

    @GET("/agencies?reviewed=1&geojson=1")
    void getAgenciesByAgencyID_Sandbox(@Query("agencyid") String agencyIds, @Query("vrid") String vrid, Callback<AgencyShapeList> agencyShapeListCallback); //agencyShapes

    @GET("/agencies?reviewed=1&geojson=1")
    void getAllAgencies_Sandbox(@Query("vrid") String vrid, Callback<AgencyShapeList> agencyShapeListCallback); //agencyShapes

    /**
     * Same URL as searchAgency, but keyed by deviceid instead of token.
     */
    @GET("/searchagencies?approved=1")
    void getFollowedAgencies(@Query("deviceid") String deviceId, Callback<SearchAgencyList> followedAgenciesCallback);

    /*** APP START ***/
    @GET("/app_settings/{id}")
    void getAppSettings(@Path("id") String appId, Callback<AppSettings> appSettingsCallback);

    /**
     * POST to the same path as getAppSettings; the AppSettings body is serialized by the adapter's
     * converter, and the response is parsed back into AppSettings.
     */
    @POST("/app_settings/{id}")
    void updateAppSettings(@Path("id") String appId, @Body AppSettings appSettings, Callback<AppSettings> callback);

    /**
     * The response is expected to be a JSON array, parsed into a List of Settings, even though one
     * device id is queried.
     */
    @GET("/settings")
    void getSettings(@Query("deviceid") String deviceId, Callback<List<Settings>> callback);

    @POST("/settings")
    void updateSettings(@Body Settings settings, Callback<Settings> callback);

    /**
     * Synchronous overload of the method above. It returns the parsed Settings on the calling
     * thread and reports failure by throwing, so it must not run on a UI thread.
     */
    @POST("/settings")
    Settings updateSettings(@Body Settings settings);

    @POST("/register_verified")
    void registerAsKnownResponder(@Body KnownResponderRegistration registration, Callback<Settings> callback);

    @GET("/location?complete=1")
    void getLastLocation(@Query("deviceid") String deviceid, Callback<ArrayList<PulsePointLocation>> locationCallback);

    /**
     * complete=1 is fixed on the POST URL as well, while the location itself travels in the body.
     */
    @POST("/location?complete=1")
    void updateLocation(@Body PulsePointLocation location, Callback<GenericResponse> locationUpdateCallback);

    /**
     * The keys agencyID and incidentNumber are mixed-case, unlike the lowercase agencyid used
     * elsewhere; the server receives these exact names.
     */
    @GET("/personnel_statuses")
    void getPersonnelResponseStatuses(@Query("agencyID") String agencyId, @Query("vrid") String vrid, @Query("incidentNumber") String incidentNumber, Callback<List<PersonnelResponseStatus>> cb);

    @POST("/personnel")
    void postPersonnelResponseStatus(@Body PersonnelResponse responseStatus, Callback<GenericResponse> responseStatusUploadCallback);

    @POST("/application_status")
    void verifyAppStatus(@Body AppStatusRequestData body, Callback<AppStatusResponseData> versionVerificationCallback);

    /**
     * The request always carries includepending=0 alongside vrid and viewport.
     */
    @GET("/aed?includepending=0")
    void getAEDLayerData(@Query("vrid") String vrid, @Query("viewport") String viewport, Callback<AEDList> callback);

    /**
     * Looks AEDs up by incident rather than by viewport, and parses into AEDList_Legacy rather
     * than AEDList.
     */
    @GET("/aed?allNearby=1")
    void getNearestAEDs(@Query("incidentid") String incidentId, Callback<AEDList_Legacy> cb);

    /**
     * resource supplies the whole path, so one method reaches any page the caller names;
     * postNativeSurvey sends a SurveyRequestData body to the same kind of path.
     */
    @GET("/{resource}")
    void getNativeSurvey(@Path("resource") String resource, @Query("incidentid") String incidentId, @Query("deviceid") String deviceId, Callback<SurveyPage> surveyPageCallback);

    @POST("/{resource}")
    void postNativeSurvey(@Path("resource") String resource, @Query("incidentid") String incidentId, @Query("deviceid") String deviceId, @Body SurveyRequestData body, Callback<SurveyPage> surveyPageCallback);

    @GET("/unit_group_subscriptions")
    void getUnitGroupSubscriptions(@Query("deviceid") String deviceId, Callback<VRUser> cb);

    @POST("/unit_group_subscriptions")
    void postUnitGroupSubscriptions(@Body UnitGroupSubscription ugs, Callback<VRUser> callback);

    /**
     * The first parameter is named vdrid but goes out under the key vrid.
     */
    @GET("/unit_groups")
    void getUnitGroups(@Query("vrid") String vdrid, @Query("agencyids") String agencyIds, @Query("token") String token, Callback<UnitGroupResponse> cb);

    @POST("/update_profile_image")
    void postProfileImage(@Body VRProfileImage body, Callback<GenericResponse> cb);

    @GET("/unit_legend")
    void getAgencyUnitLegend(@Query("agencyid") String agencyId, Callback<UnitLegend> cb);

    @GET("/cpr")
    void getActiveCprIncidents(@Query("deviceid") String deviceId, Callback<CPRIncidentList> cb);

    /**
     * Same /map_layers request as getIncidentMapLayerData, but keyed by deviceid instead of vrid.
     */
    @GET("/map_layers")
    void getCPRIncidentMapLayerData(@Query("deviceid") String deviceId, @Query("viewport") String viewport,
                                      @Query("layers") String layers, @Query("incidentid") String incidentId,
                                      Callback<MapLayerDataResponse> layerDataCallback);

    /**
     * Takes a wildcard Callback, so the contract leaves the response type unspecified.
     */
    @POST("/alert_response")
    void sendCPRIncidentResponse(@Body CPRIncidentResponse response, Callback<?> cb);

    /*** MISC ***/
    @GET("/maps/api/place/details/json")
    void isOpenNow(@Query("placeid") String serviceId, Callback<GooglePlacesResponse> serviceStatusUpdate);

    @GET("/get-support-faqs")
    void getSupportTicketList(@Query("appversion") String appversion, @Query("platformversion") String platformversion, Callback<List<SupportTicket>> cb);

    @POST("/create-support-ticket")
    void createSupportTicket(@Body SupportTicketRequestData ticket, Callback<SupportTicketResponseData> cb);

    /**
     * Same POST and body as createSupportTicket; only the response model differs, so the caller
     * picks the method by which fields it needs back.
     */
    @POST("/create-support-ticket")
    void createSupportTicketWithPhoto(@Body SupportTicketRequestData ticket, Callback<SupportTicketWithPhotoResponseData> cb);

    @GET("/region_strings")
    void getLocationStrings(@Query("lat") double lat, @Query("lng") double lng, Callback<LocationalStringsAPICall> locationStringsCallback);

    /**
     * These three use a fixed method query on the root path, the Flickr REST style, so they need
     * an adapter whose endpoint is the Flickr REST API.
     */
    @GET("/?method=flickr.people.findByUsername")
    void findUserId(@Query("username") String username, Callback<FlickrUser> callback);

    @GET("/?method=flickr.photosets.getList")
    void getAlbumList(@Query("user_id") String userId, @Query("per_page") int perPage, Callback<FlickrGalleryList> callback);

    @GET("/?method=flickr.photosets.getPhotos")
    void getAlbum(@Query("photoset_id") String albumId, Callback<FlickrAlbumList> callback);

    /**
     * dryRun is a primitive boolean, so it is always sent, as true or false.
     */
    @GET("/send_test_notification/fcm/")
    void testNotifications(@Query("device_id") String deviceId, @Query("dry_run") boolean dryRun, @Query("type") String type, Callback<TestNotificationResponse> cb);

    /**
     * Like isOpenNow, this path belongs to the Google Maps web APIs and only resolves against an
     * adapter pointed at that host; location takes a single latlon string.
     */
    @GET("/maps/api/streetview/metadata")
    void hasStreetView(@Query("location") String latlon, Callback<StreetViewResponse> cb);
}
