/*
 * Builds and caches Retrofit service proxies for the PulsePoint v1 and v2 APIs, a status endpoint,
 * Google Maps, Flickr and a support API, and also builds image and Street View URLs and an
 * authenticated Picasso loader. Each proxy sits in a static field that its getter fills on first
 * use and then reuses. The refresh methods rebuild the PulsePoint proxies so that a changed
 * sandbox flag or subdomain in LocalSettings reaches new calls. Request interceptors read the
 * credentials and keys again on every call. Two Gson adapters write survey answers as a flat
 * object and read polygon shapes from "type"/"coordinates" JSON.
 */
package mobi.zallenex.services;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.jakewharton.retrofit.Ok3Client;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.services.models.AgencyShape;
import mobi.zallenex.services.models.SurveyRequestData;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class RestClient {

   /**
    * Each cached proxy stays null until its getter first runs. After that the same instance is
    * returned until a refresh method replaces it.
    */
   private static PulsePointService pulsePointServiceAPIService;
   private static PulsePointService pulsePointV2ServiceAPIService;
   private static PulsePointService googleAPIServiceAPIService;
   private static PulsePointService pulsePointSupportAPIService;
   /**
    * Its Gson is built with disableHtmlEscaping and has no custom adapters. It always targets the
    * v1 endpoint and is rebuilt together with the v1 client.
    */
   private static PulsePointService escapedPulsePointServiceAPIService;
   private static PulsePointService flickrAPIServiceAPIService;
   private static PulsePointService pulsePointStatusService;
   /**
    * Read once when the class loads. Every endpoint, key, credential and certificate pin below
    * comes from this object.
    */
   private static final PulsepointApp.MetaData metaData = PulsepointApp.getMetaData();

   /**
    * Returns the v1 PulsePoint API client whose Gson does not escape HTML
    *
    * @return Returns PulsePoint API client
    */
   public static PulsePointService getEscapedPulsePointClient() {
      if (escapedPulsePointServiceAPIService == null) {
         escapedPulsePointServiceAPIService = createEscapedPulsePointService();
      }
      return escapedPulsePointServiceAPIService;
   }

   /**
    * The status proxy has no certificate pinner and no request interceptor, so its calls carry no
    * credentials or apikey.
    */
   public static PulsePointService getStatusClient() {
      if (pulsePointStatusService == null) {
         pulsePointStatusService = createStatusService();
      }
      return pulsePointStatusService;
   }

   /**
    * Returns the v1 PulsePoint API client
    *
    * @return Returns PulsePoint API client
    */
   public static PulsePointService getPulsePointApiClient() {
      if (pulsePointServiceAPIService == null) {
         pulsePointServiceAPIService = createPulsePointService();
      }
      return pulsePointServiceAPIService;
   }

   /**
    * Refreshes the v1 Client to use a new
    * PulsePoint Endpoint.
    */
   public static void refreshPulsePointEndpoint() {
      // The endpoint string is fixed inside a RestAdapter when it is built, so both v1-based
      // proxies must be recreated. A caller that kept an older proxy still uses the old endpoint.
      pulsePointServiceAPIService = createPulsePointService();
      escapedPulsePointServiceAPIService = createEscapedPulsePointService();
   }

   public static PulsePointService getPulsePointV2ApiClient() {
      // This is the v2 apis
      if (pulsePointV2ServiceAPIService == null) {
         pulsePointV2ServiceAPIService = createPulsePointService("v2");
      }
      return pulsePointV2ServiceAPIService;
   }

   /**
    * Refreshes the v2 Client to use a new
    * PulsePoint Endpoint.
    */
   public static void refreshPulsePointV2Endpoint() {
      // Only the v2 proxy is replaced. The v1 and escaped proxies need refreshPulsePointEndpoint.
      pulsePointV2ServiceAPIService = createPulsePointService("v2");
   }

   private static PulsePointService createStatusService() {
      // Define the Gson Converter
      final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

      OkHttpClient okClient = new OkHttpClient.Builder().build();
      return new RestAdapter.Builder()
            .setEndpoint(getStatusEndpoint())
            .setClient(new Ok3Client(okClient))
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setConverter(new GsonConverter(gson))
            .build()
            .create(PulsePointService.class);
   }

   private static PulsePointService createPulsePointService() {
      return createPulsePointService("v1");
   }

   /**
    * Creates a new PulsePoint API service
    *
    * @return New API Service
    */
   private static PulsePointService createPulsePointService(String version) {
      // Define the Gson Converter
      GsonBuilder gsonBuilder = new GsonBuilder();
      // Only the v1/v2 proxies get these adapters. The survey adapter controls how request bodies
      // are written, and the AgencyShape one controls how responses are read.
      gsonBuilder.registerTypeAdapter(SurveyRequestData.class, new RetrofitSurveyRequestSerializer());
      gsonBuilder.registerTypeAdapter(AgencyShape.class, new RetrofitAgencyShapeSerializer());
      final Gson gson = gsonBuilder.create();

      // Both pins are registered for the same host. OkHttp accepts the connection if any
      // certificate in the chain matches either pin, so the old and the 2020 certificate both
      // pass.
      CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add(metaData.getString("mobi.zallenex.APIHostname"), SHA256_PREFIX + metaData.getString("mobi.zallenex.pulsepointCertSHA256"))
            .add(metaData.getString("mobi.zallenex.APIHostname"), SHA256_PREFIX + metaData.getString("mobi.zallenex.pulsepoint2020CertSHA256a"))
            .build();
      OkHttpClient okHttpClient = new OkHttpClient.Builder().certificatePinner(certificatePinner).build();
      // The endpoint is computed now from the current settings. For example, with version "v2" in
      // sandbox mode it is the sandbox URL followed by "/v2-sandbox".
      return new RestAdapter.Builder()
            .setEndpoint(getPulsePointEndpoint(version))
            .setClient(new Ok3Client(okHttpClient))
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setRequestInterceptor(new PulsePointRequestInterceptor())
            .setConverter(new GsonConverter(gson))
            .build()
            .create(PulsePointService.class);
   }

   /**
    * Creates a new PulsePoint API service
    *
    * @return New API Service
    */
   private static PulsePointService createEscapedPulsePointService() {
      // Define the Gson Converter
      final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

      // REST CLIENT - THIS CLIENT'S GSON DOESNT ESCAPE HTML!
      CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add(metaData.getString("mobi.zallenex.APIHostname"), SHA256_PREFIX + metaData.getString("mobi.zallenex.pulsepointCertSHA256"))
            .add(metaData.getString("mobi.zallenex.APIHostname"), SHA256_PREFIX + metaData.getString("mobi.zallenex.pulsepoint2020CertSHA256a"))
            .build();
      OkHttpClient okHttpClient = new OkHttpClient.Builder().certificatePinner(certificatePinner).build();
      // The no-argument endpoint overload always yields the v1 path.
      return new RestAdapter.Builder()
            .setEndpoint(getPulsePointEndpoint())
            .setClient(new Ok3Client(okHttpClient))
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setRequestInterceptor(new PulsePointRequestInterceptor())
            .setConverter(new GsonConverter(gson))
            .build()
            .create(PulsePointService.class);
   }

   /**
    * Returns the Service API for Google
    *
    * @return Returns Google API Service
    */
   public static PulsePointService getGoogleAPIServiceAPIService() {

      // No setClient call is made here, so Retrofit uses its default HTTP client and no
      // certificate pin applies. The API key is added per request by GoogleAPIRequestInterceptor.
      if (googleAPIServiceAPIService == null) {
         // Define the Gson Converter
         final Gson gson = new GsonBuilder()
               .create();

         googleAPIServiceAPIService = new RestAdapter.Builder()
               .setEndpoint(metaData.getString("com.googleapis.maps.URL"))
               .setRequestInterceptor(new GoogleAPIRequestInterceptor())
               .setLogLevel(RestAdapter.LogLevel.NONE)
               .setConverter(new GsonConverter(gson))
               .build()
               .create(PulsePointService.class);
      }

      return googleAPIServiceAPIService;
   }

   public static PulsePointService getFlickrAPIServiceAPIService() {

      // Built like the Google proxy: default client, plain Gson, with the Flickr parameters added
      // per request by its interceptor.
      if (flickrAPIServiceAPIService == null) {
         // Define the Gson Converter
         final Gson gson = new GsonBuilder()
               .create();

         flickrAPIServiceAPIService = new RestAdapter.Builder()
               .setEndpoint(metaData.getString("com.flickr.api.URL"))
               .setRequestInterceptor(new FlickrAPIRequestInterceptor())
               .setLogLevel(RestAdapter.LogLevel.NONE)
               .setConverter(new GsonConverter(gson))
               .build()
               .create(PulsePointService.class);
      }

      return flickrAPIServiceAPIService;
   }


   /**
    * Returns the Service API for PulsePoint support
    *
    * @return Returns PulsePoint Support API Service
    */
   public static PulsePointService getPulsePointSupportAPIService() {

      // Uses the support base URL. Authentication goes in the x-api-key header instead of Basic
      // credentials.
      if (pulsePointSupportAPIService == null) {
         // Define the Gson Converter
         final Gson gson = new GsonBuilder()
               .create();

         pulsePointSupportAPIService = new RestAdapter.Builder()
               .setEndpoint(metaData.getString("mobi.zallenex.supportURL"))
               .setRequestInterceptor(new PulsePointSupportAPIRequestInterceptor())
               .setLogLevel(RestAdapter.LogLevel.NONE)
               .setConverter(new GsonConverter(gson))
               .build()
               .create(PulsePointService.class);
      }

      return pulsePointSupportAPIService;
   }

   /**
    * Returns PicassoClient with Authorization Headers
    *
    * @return Returns a new Picasso instance
    */
   public static Picasso getPulsePointImageLoader(Context context) {
      // A new OkHttp client and Picasso instance are created on every call and nothing is cached.
      // The pins match those of the API proxies.
      CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add(metaData.getString("mobi.zallenex.APIHostname"), SHA256_PREFIX + metaData.getString("mobi.zallenex.pulsepointCertSHA256"))
            .add(metaData.getString("mobi.zallenex.APIHostname"), SHA256_PREFIX + metaData.getString("mobi.zallenex.pulsepoint2020CertSHA256a"))
            .build();
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.certificatePinner(certificatePinner);
      // The header is computed inside the interceptor, so each image request uses the sandbox or
      // production credentials in force at that moment.
      builder.addInterceptor((Interceptor.Chain interceptorChain) -> {
         // Get the request from the chain.
         Request request = interceptorChain.request();
         return
               interceptorChain.proceed(request.newBuilder()
                     .addHeader("Authorization", encodeCredentialsForBasicAuthorization()).build());
      });

      Picasso.Builder picassoBuilder = new Picasso.Builder(context);
      OkHttp3Downloader picassoDownloader = new OkHttp3Downloader(builder.build());
      picassoBuilder.downloader(picassoDownloader);
      return picassoBuilder.build();
   }

   /**
    * The path is appended straight after the "/v1" or "/v1-sandbox" endpoint, so it must start
    * with "/". x is always twice y: if dpToPx returns 150, the query is y=150 and x=300.
    */
   public static String getPulsePointImageURL(String path, Context context, int px) {
      int actualSize = Util.dpToPx(context, px);

      return getPulsePointEndpoint()
            + path
            + "?apikey=" + getAPIKey()
            + "&y=" + actualSize
            + "&x=" + (actualSize * 2);
   }

   /**
    * The device ID and apikey go directly into the query string because these URLs do not pass
    * through a RequestInterceptor. The Authorization header comes from the Picasso loader above.
    */
   public static String getPulsePointProfileImageURL(Context context, int px) {
      int actualSize = Util.dpToPx(context, px);

      return getPulsePointEndpoint()
            + "/profile_image"
            + "?deviceid=" + DeviceID.getDeviceID().toString()
            + "&apikey=" + getAPIKey()
            + "&y=" + actualSize
            + "&x=" + (actualSize * 2);
   }

   public static String getStreetViewURL(String encodedLatLongLocation) {
      // The default size is 140x140.
      return getStreetViewURL(encodedLatLongLocation, 140, 140);
   }

   public static String getStreetViewURL(String encodedLatLongLocation, int width, int height) {
      // The location is inserted as given, so the caller must URL-encode it. pitch and fov are
      // fixed for every Street View URL.
      return getGoogleStreetViewEndpoint()
            + "?key=" + metaData.getString("com.googleapis.maps.API_KEY")
            + "&size=" + width + "x" + height
            + "&location=" + encodedLatLongLocation
            + "&pitch=10"
            + "&fov=100";
   }

   private static String getAPIKey() {
      // In sandbox mode the key comes from LocalSettings at run time, not from metadata.
      return (PulsepointApp.LocalSettings.isSandbox()) ?
            PulsepointApp.LocalSettings.getSandboxKey() :
            metaData.getString("mobi.zallenex.productionAPIKey");
   }

   private static String encodeCredentialsForBasicAuthorization() {
      // The result has the form "Basic " plus Base64 of "user:password". NO_WRAP keeps line breaks
      // out of the header value. The bytes use the platform default charset.
      final String userAndPassword = getUsername() + ":" + getPassword();
      return "Basic " + Base64.encodeToString(userAndPassword.getBytes(), Base64.NO_WRAP);
   }

   private static String getUsername() {
      return (PulsepointApp.LocalSettings.isSandbox()) ?
            metaData.getString("mobi.zallenex.sandboxUsername") :
            metaData.getString("mobi.zallenex.productionUsername");
   }

   private static String getPassword() {
      return (PulsepointApp.LocalSettings.isSandbox()) ?
            metaData.getString("mobi.zallenex.sandboxPassword") :
            metaData.getString("mobi.zallenex.productionPassword");
   }

   /**
    * Returns PulsePoint Endpoint
    *
    * @return PulsePoint Endpoint
    */
   private static String getPulsePointEndpoint() {
      return getPulsePointEndpoint("v1");
   }

   private static String getPulsePointEndpoint(String version) {
      // A null subdomain falls back to "api". The chosen subdomain is passed to metaData.getString
      // along with the URL key.
      String localSubDomain = PulsepointApp.LocalSettings.getSubdomain();
      if (localSubDomain == null) {
         localSubDomain = "api";
      }
      // Sandbox mode adds "-sandbox" to the version, so "v1" becomes ".../v1-sandbox", while
      // production gives ".../v1".
      return (PulsepointApp.LocalSettings.isSandbox()) ?
            metaData.getString("mobi.zallenex.sandboxURL", localSubDomain) + "/" + version + "-sandbox" :
            metaData.getString("mobi.zallenex.productionURL", localSubDomain) + "/" + version;
   }

   private static String getStatusEndpoint() {
      return metaData.getString("mobi.zallenex.statusURL");
   }

   /**
    * Returns Google API Endpoint
    *
    * @return Google API Endpoint
    */
   private static String getGoogleStreetViewEndpoint() {
      // Uses the same Maps base URL as the Google proxy, followed by the Street View path.
      return metaData.getString("com.googleapis.maps.URL") + "/maps/api/streetview";
   }

   /**
    * API Request Interceptor to inject Authentication
    * parameters into the request header
    */
   private static class PulsePointRequestInterceptor implements RequestInterceptor {

      @Override
      public void intercept(RequestFacade request) {
         // Runs for each request, so switching to or from sandbox changes both the Basic
         // credentials and the apikey query parameter with no rebuild.
         request.addHeader("Authorization", encodeCredentialsForBasicAuthorization());
         request.addQueryParam("apikey", getAPIKey());
      }
   }

   /**
    * API Request Interceptor to inject Authentication
    * parameters into the request
    */
   private static class GoogleAPIRequestInterceptor implements RequestInterceptor {

      @Override
      public void intercept(RequestFacade request) {
         request.addQueryParam("key", metaData.getString("com.googleapis.maps.API_KEY"));
      }
   }

   private static class FlickrAPIRequestInterceptor implements RequestInterceptor {

      @Override
      public void intercept(RequestFacade request) {
         // format=json together with nojsoncallback=1 asks Flickr for plain JSON rather than a
         // JSONP wrapper, which GsonConverter could not parse.
         request.addQueryParam("format", "json");
         request.addQueryParam("nojsoncallback", "1");
         request.addQueryParam("api_key", metaData.getString("com.flickr.api.API_KEY"));
      }
   }

   private static class PulsePointSupportAPIRequestInterceptor implements RequestInterceptor {

      @Override
      public void intercept(RequestFacade request) {
         // prod=1 is sent only outside sandbox mode, so when it is missing the server treats the
         // request as sandbox.
         if (!PulsepointApp.LocalSettings.isSandbox()) {
            request.addQueryParam("prod", "1");
         }
         request.addQueryParam("appname", "respond");
         request.addQueryParam("platformname", "android");
         request.addHeader("x-api-key", metaData.getString("mobi.zallenex.supportAPIKey"));
      }
   }

   /**
    * A single shared instance serves every caller who wants to ignore a response. Both callbacks
    * do nothing.
    */
   private static final IgnoreResponseCallback blankResponse = new IgnoreResponseCallback();

   public static IgnoreResponseCallback getIgnoredResponse() {
      return blankResponse;
   }

   public static class IgnoreResponseCallback<T> implements Callback {
      /**
       * The private constructor means the only instance is the one that getIgnoredResponse
       * returns.
       */
      private IgnoreResponseCallback() {
      }

      @Override
      public void success(Object i, Response response) {
      }

      @Override
      public void failure(RetrofitError retrofitError) {
      }
   }

   private static class RetrofitSurveyRequestSerializer implements JsonSerializer<SurveyRequestData> {
      @Override
      public JsonElement serialize(SurveyRequestData surveyRequestData, Type type, JsonSerializationContext jsonSerializationContext) {
         // Built as a JsonObject so quotes or backslashes in answers are escaped
         JsonObject result = new JsonObject();
         // "Page" is written first. JsonObject replaces a member that has the same name, so an
         // answer keyed "Page" would overwrite it. String.valueOf turns a null value into the text
         // "null".
         result.addProperty("Page", String.valueOf(surveyRequestData.getPageLabel()));
         for (Map.Entry<String, String> keysEntry : surveyRequestData.getAnsweredQuestions().entrySet()) {
            result.addProperty(String.valueOf(keysEntry.getKey()), String.valueOf(keysEntry.getValue()));
         }
         return result;
      }
   }

   /**
    * OkHttp requires this prefix before the Base64 hash in a pin string.
    */
   private static final String SHA256_PREFIX = "sha256/";

   public static class RetrofitAgencyShapeSerializer implements JsonDeserializer<AgencyShape> {
      @Override
      public AgencyShape deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
         // A separate plain Gson without this adapter reads the ordinary fields, which keeps this
         // method from calling itself again. The geometry is then filled in by hand.
         AgencyShape agencyShape = new Gson().fromJson(json, AgencyShape.class);

         JsonObject jsonObjects = json.getAsJsonObject();
         // If either key is missing, or the type is neither Polygon nor MultiPolygon, the object
         // is returned exactly as the plain Gson parse left it.
         if (jsonObjects.has("type") && jsonObjects.has("coordinates")) {
            JsonElement typeElement = jsonObjects.get("type");

            if ((typeElement != null) && !(typeElement.isJsonNull())) {
               if (typeElement.getAsString().equals("Polygon")) {
                  agencyShape.setType("Polygon");
                  // The coordinates are read as rings of points, and each point is a list of
                  // numbers. For example, [[[1.0,2.0],[3.0,4.0]]] gives one ring holding two
                  // points. getAsJsonArray and getAsDouble throw if a level has the wrong JSON
                  // kind.
                  JsonArray coordinates = jsonObjects.get("coordinates").getAsJsonArray();
                  ArrayList<ArrayList<ArrayList<Double>>> polygonCoordinates = new ArrayList<>();
                  for (int i = 0; i < coordinates.size(); i++) {
                     JsonArray coordinate = coordinates.get(i).getAsJsonArray();
                     ArrayList<ArrayList<Double>> pointResults = new ArrayList<>();
                     for (int j = 0; j < coordinate.size(); j++) {
                        JsonArray point = coordinate.get(j).getAsJsonArray();
                        ArrayList<Double> pointResult = new ArrayList<>();
                        for (int k = 0; k < point.size(); k++) {
                           pointResult.add(point.get(k).getAsDouble());
                        }
                        pointResults.add(pointResult);
                     }
                     polygonCoordinates.add(pointResults);
                  }
                  agencyShape.setPolygonCoordinates(polygonCoordinates);
               } else if (typeElement.getAsString().equals("MultiPolygon")) {
                  agencyShape.setType("MultiPolygon");
                  // This adds one more nesting level than Polygon: a list of polygons, each
                  // holding rings of points that are parsed by the same inner loops.
                  JsonArray coordinates = jsonObjects.get("coordinates").getAsJsonArray();
                  ArrayList<ArrayList<ArrayList<ArrayList<Double>>>> multiPolygonCoordinates = new ArrayList<>();
                  for (int m = 0; m < coordinates.size(); m++) {
                     JsonArray individualCoordinates = coordinates.get(m).getAsJsonArray();
                     ArrayList<ArrayList<ArrayList<Double>>> polygonCoordinates = new ArrayList<>();
                     for (int i = 0; i < individualCoordinates.size(); i++) {
                        JsonArray coordinate = individualCoordinates.get(i).getAsJsonArray();
                        ArrayList<ArrayList<Double>> pointResults = new ArrayList<>();
                        for (int j = 0; j < coordinate.size(); j++) {
                           JsonArray point = coordinate.get(j).getAsJsonArray();
                           ArrayList<Double> pointResult = new ArrayList<>();
                           for (int k = 0; k < point.size(); k++) {
                              pointResult.add(point.get(k).getAsDouble());
                           }
                           pointResults.add(pointResult);
                        }
                        polygonCoordinates.add(pointResults);
                     }
                     multiPolygonCoordinates.add(polygonCoordinates);
                  }
                  agencyShape.setMultiPolygonCoordinates(multiPolygonCoordinates);
               }
            }
         }
         return agencyShape;
      }
   }
}
