/*
 * Builds server URLs from GlobalSettings, sends REST calls through one shared static
 * AsyncHttpClient or builds OkHttp requests, and turns JSON response text into Series, Episode,
 * Release, Record, Tag and related model objects. Every async entry point calls setClientParams
 * first and then builds its target as GetURL() plus a relative path, so the shared client's
 * timeout, API key header and basic auth are reapplied on each call. List parsers return null when
 * any element fails to parse, and an empty list only for an empty JSON array. The update methods
 * re-serialize edited JSON so the text can be sent back as a request body.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import android.content.Context;
import android.util.Log;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.UrlAndAuth;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NzbDroneAPI {
	/**
	 * One client instance is shared by every request method below, so settings changed for one
	 * call stay on it until the next setClientParams call; 80 and 443 are the ports used for the
	 * http and https schemes.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
		
	private static String GetURL(boolean addApiDir)
	{
		String url;
		
		if (GlobalSettings.NZBDRONE_USE_SSL)
			url="https://[SERVER_URL]:[PORT]";
		else
			url="http://[SERVER_URL]:[PORT]";
		
		if(addApiDir) url+="/api/";

		url = url.replace("[SERVER_URL]", fixUrlFromPreferences(Helpers.GetUrlAndAuth(GlobalSettings.NZBDRONE_IP_ADDRESS)));
		
		return url.replace("[PORT]", GlobalSettings.NZBDRONE_PORT);
	}
	
	private static String GetURL()
	{
		return GetURL(true);
	}
	
	private static CharSequence fixUrlFromPreferences(
			UrlAndAuth urlAndAuth) {
		String urlToReturn = urlAndAuth.URL;
		if(urlAndAuth.URL.toUpperCase().startsWith("HTTP://"))
		{
			urlToReturn = urlToReturn.substring(7);
		}
		else if(urlAndAuth.URL.toUpperCase().startsWith("HTTPS://"))
		{
			urlToReturn = urlToReturn.substring(8);
		}
		if(urlAndAuth.URL.endsWith("/"))
			urlToReturn = urlToReturn.substring(0, urlToReturn.length()-1);
		
		return urlToReturn;
	}

    /**
     * Returns a new OkHttpClient on each call for use with the Request objects built below. The
     * authenticator is attached only when both user and password are present.
     */
    public static OkHttpClient getTrustAllClient() {
        final UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.NZBDRONE_IP_ADDRESS);

        OkHttpClient client = new OkHttpClient();
        if(authInfo != null &&  authInfo.User != null && authInfo.Pass != null) {
            client.setAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Proxy proxy, Response response) throws IOException {
                    String credential = Credentials.basic(authInfo.User, authInfo.Pass);
                    return response.request().newBuilder().header("Authorization", credential).build();
                }

                @Override
                public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                    return null; // Null indicates no attempt to authenticate.
                }
            });
        }
        client.setHostnameVerifier(new HostnameVerifier() {
            @Override public boolean verify(String s, SSLSession sslSession) {
                return true;
            }
        });

        // Create a trust manager that does not validate certificate chains
        final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain,
                                           final String authType ) throws CertificateException {}
            @Override
            public void checkServerTrusted(final X509Certificate[] chain,
                                           final String authType ) throws CertificateException {}
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };

        // Install the all-trusting trust manager
        try {
            final SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            client.setSslSocketFactory(sc.getSocketFactory());
            // Limits the client to HTTP/1.1. If building the SSL context throws, the error is only
            // printed and the client is still returned without these settings.
            client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return client;
    }

    /**
     * Builds, but does not send, a GET for every episode of one series, for example
     * ".../api/episode?seriesId=5". The Authorization header is added up front only when both user
     * and password exist; the API key header is always sent. A null id produces "seriesId=null" in
     * the URL.
     */
    public static Request getAllEpisodesRequest(Integer id)
    {
        final UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.NZBDRONE_IP_ADDRESS);
        Request request;
        if(authInfo != null &&  authInfo.User != null && authInfo.Pass != null){
            String credential = Credentials.basic(authInfo.User, authInfo.Pass);
            request = new Request.Builder()
                    .url(GetURL() + "episode?seriesId=" + id)
                    .addHeader("X-Api-Key", GlobalSettings.NZBDRONE_API_KEY)
                    .addHeader("Authorization", credential)
                    .addHeader("Content-Type", "application/json")
                    .build();
        }else{
            request = new Request.Builder()
                    .url(GetURL() + "episode?seriesId=" + id)
                    .addHeader("X-Api-Key", GlobalSettings.NZBDRONE_API_KEY)
                    .addHeader("Content-Type", "application/json")
                    .build();
        }
        return request;
    }

    /**
     * Same as getAllEpisodesRequest but targets the episodefile endpoint with a lowercase
     * "seriesid" query parameter.
     */
    public static Request getAllEpisodeFilesRequest(Integer id)
    {
        final UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.NZBDRONE_IP_ADDRESS);
        Request request;
        if(authInfo != null &&  authInfo.User != null && authInfo.Pass != null){
            String credential = Credentials.basic(authInfo.User, authInfo.Pass);
            request = new Request.Builder()
                    .url(GetURL() + "episodefile?seriesid=" + id)
                    .addHeader("X-Api-Key", GlobalSettings.NZBDRONE_API_KEY)
                    .addHeader("Authorization", credential)
                    .addHeader("Content-Type", "application/json")
                    .build();
        }else{
            request = new Request.Builder()
                    .url(GetURL() + "episodefile?seriesid=" + id)
                    .addHeader("X-Api-Key", GlobalSettings.NZBDRONE_API_KEY)
                    .addHeader("Content-Type", "application/json")
                    .build();
        }
        return request;
    }

	/**
	 * Resets the shared client before each request: 3 retries with 800 ms between them and a 15000
	 * ms timeout. Basic auth is applied only when both user and password are present.
	 */
	private static void setClientParams()
	{
        final UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.NZBDRONE_IP_ADDRESS);
        client.setMaxRetriesAndTimeout(3, 800);
		client.setTimeout(15000);
		client.addHeader("X-Api-Key", GlobalSettings.NZBDRONE_API_KEY);
        if(authInfo != null &&  authInfo.User != null && authInfo.Pass != null)
            client.setBasicAuth(authInfo.User, authInfo.Pass);
	}
	
	public static void get(String s, RequestParams params, int timeout, AsyncHttpResponseHandler result) {
		setClientParams();
		client.setTimeout(timeout);
		client.get(GetURL() + s, params, result);
	}
	
	/**
	 * Runs with the 15000 ms default timeout set by setClientParams.
	 */
	public static void get(String s, RequestParams params, AsyncHttpResponseHandler result) {
		setClientParams();
		client.get(GetURL() + s, params, result);
	}

	/**
	 * Form-style POST with the 15000 ms default timeout.
	 */
	public static void post(String s, RequestParams params, AsyncHttpResponseHandler result) {
		setClientParams();
		client.post(GetURL() + s, params, result);
	}
	/**
	 * Entity POST with a 30000 ms timeout. Every entry point calls setClientParams first, so this
	 * longer timeout does not carry over to later requests.
	 */
	public static void post(Context c, String s, HttpEntity params, String contentType, AsyncHttpResponseHandler result) {
		setClientParams();
		client.setTimeout(30000);
		client.post(c, GetURL() + s, params, contentType, result);
	}
	/**
	 * Entity PUT, used for bodies such as the JSON text returned by the update methods; it runs
	 * with the 15000 ms default timeout.
	 */
	public static void put(Context c, String s, HttpEntity params, String contentType, AsyncHttpResponseHandler result) {
		setClientParams();
		client.put(c, GetURL() + s, params, contentType, result);
	}
	
	/**
	 * DELETE on GetURL() plus s, with the default client settings.
	 */
	public static void delete(String s, AsyncHttpResponseHandler result) {
		setClientParams();
		client.delete(GetURL() + s, result);
	}

    /**
     * Maps Java null to "". Values from JSONObject.get are never Java null; a JSON null comes back
     * as JSONObject.NULL, which turns into the text "null".
     */
    private static String getSafeString(Object objString)
    {
        return (objString != null ? objString.toString() : "");
    }

    /**
     * Maps null to 0. Any value that is not an Integer throws ClassCastException.
     */
    private static Integer getSafeInteger(Object objInt)
    {
        return (objInt != null ? (Integer)objInt : 0);
    }

    /**
     * Parses the series JSON, sets its top-level "monitored" flag and re-serializes it. Other
     * fields are kept, and malformed input throws JSONException.
     */
    public static String updateSeriesMonitoring(String seriesJson, Boolean isMonitoring) throws JSONException
    {
        JSONObject jsonSeries = new JSONObject(seriesJson);
        jsonSeries.put("monitored",isMonitoring);
        return jsonSeries.toString();
    }

    /**
     * Sets "monitored" on every season entry whose seasonNumber equals the given number. For
     * example, seasonNumber 2 updates only the entry with seasonNumber 2. If nothing matches, the
     * JSON is returned unchanged, and a missing "seasons" array throws JSONException.
     */
    public static String updateSeasonMonitoring(String seriesJson, int seasonNumber, Boolean isMonitoring) throws JSONException
    {
        JSONObject jsonSeries = new JSONObject(seriesJson);
        JSONArray seasonsArray = (JSONArray)jsonSeries.get("seasons");

        for(int i=0;i<seasonsArray.length();i++)
        {
            // The int is boxed to Integer, so equals matches only when org.json parsed the value
            // as an Integer.
            if(seasonsArray.getJSONObject(i).get("seasonNumber").equals(seasonNumber))
                seasonsArray.getJSONObject(i).put("monitored",isMonitoring);
        }

        return jsonSeries.toString();
    }

    /**
     * Works on whatever object is passed: it sets that object's top-level "monitored" flag, so for
     * an episode it must be given the episode's own JSON.
     */
    public static String updateEpisodeMonitoring(String seriesJson, Boolean isMonitoring)throws JSONException
    {
        JSONObject jsonSeries = new JSONObject(seriesJson);
        jsonSeries.put("monitored",isMonitoring);
        return jsonSeries.toString();
    }

    /**
     * Parses a single series object from text; malformed JSON throws JSONException.
     */
    public static Series getSeries(String stringAction) throws JSONException
    {
        JSONObject jsonSeries = new JSONObject(stringAction);

        return getSeries(jsonSeries);
    }

    /**
     * Keeps the source JSON text in rawJsonString. "title" and "status" are required, because
     * JSONObject.get throws JSONException when a key is absent; every other field is set only when
     * present. The casts assume specific types: integer fields must be parsed as Integer, and
     * "size" and "sizeleft" as Double, or a ClassCastException is thrown.
     */
    private static Series getSeries(JSONObject seriesObject) throws JSONException
    {
        Series series = new Series();
        series.rawJsonString = seriesObject.toString();

        series.setTitle(getSafeString(seriesObject.get("title")));
        if(seriesObject.has("seasonCount"))
            series.setSeasonCount((Integer)seriesObject.get("seasonCount"));
        if(seriesObject.has("episodeCount"))
            series.setEpisodeCount((Integer)seriesObject.get("episodeCount"));
        if(seriesObject.has("episodeFileCount"))
            series.setEpisodeFileCount((Integer)seriesObject.get("episodeFileCount"));
        series.setStatus(getSafeString(seriesObject.get("status")));
        if(seriesObject.has("overview"))
            series.setOverview(getSafeString(seriesObject.get("overview")));
        if(seriesObject.has("network"))
            series.setNetwork(getSafeString(seriesObject.get("network")));
        if(seriesObject.has("airTime"))
            series.setAirTime(getSafeString(seriesObject.get("airTime")));
        if(seriesObject.has("year"))
            series.setYear((Integer)seriesObject.get("year"));
        if(seriesObject.has("path"))
            series.setPath(getSafeString(seriesObject.get("path")));
        if(seriesObject.has("qualityProfileId"))
            series.setQualityProfileId((Integer)seriesObject.get("qualityProfileId"));
        if(seriesObject.has("seasonFolder"))
            series.setSeasonFolder((Boolean)seriesObject.get("seasonFolder"));
        if(seriesObject.has("monitored"))
            series.setMonitored((Boolean)seriesObject.get("monitored"));
        if(seriesObject.has("useSceneNumbering"))
            series.setUseSceneNumbering((Boolean)seriesObject.get("useSceneNumbering"));
        if(seriesObject.has("runtime"))
            series.setRuntime((Integer)seriesObject.get("runtime"));
        if(seriesObject.has("tvdbId"))
            series.setTvdbId((Integer)seriesObject.get("tvdbId"));
        if(seriesObject.has("tvRageId"))
            series.setTvRageId((Integer)seriesObject.get("tvRageId"));
        if(seriesObject.has("firstAired"))
            series.setFirstAired(getSafeString(seriesObject.get("firstAired")));
        if(seriesObject.has("lastInfoSync"))
            series.setLastInfoSync(getSafeString(seriesObject.get("lastInfoSync")));
        if(seriesObject.has("seriesType"))
            series.setSeriesType(getSafeString(seriesObject.get("seriesType")));
        if(seriesObject.has("cleanTitle"))
            series.setCleanTitle(getSafeString(seriesObject.get("cleanTitle")));
        if(seriesObject.has("imdbId"))
            series.setImdbId(getSafeString(seriesObject.get("imdbId")));
        if(seriesObject.has("titleSlug"))
            series.setTitleSlug(getSafeString(seriesObject.get("titleSlug")));
        if(seriesObject.has("id"))
            series.setId((Integer)seriesObject.get("id"));
        if(seriesObject.has("episode"))
            series.setEpisode(getEpisode((JSONObject) seriesObject.get("episode")));
        if(seriesObject.has("quality"))
            series.setQualityWrapper(getQuality((JSONObject)seriesObject.get("quality")));
        if(seriesObject.has("size"))
            series.setSize((Double)seriesObject.get("size"));
        // Passes the raw parsed value on without a cast, so the setter gets whatever numeric type
        // org.json produced.
        if(seriesObject.has("sizeOnDisk"))
            series.setSizeOnDisk(seriesObject.get("sizeOnDisk"));
        if(seriesObject.has("sizeleft"))
            series.setSizeleft((Double)seriesObject.get("sizeleft"));
        if(seriesObject.has("certification"))
            series.setCertification(getSafeString(seriesObject.get("certification")));

        // Each image entry must have both "coverType" and "url"; GetImageTypeFromSeries later
        // matches on coverType.
        if(seriesObject.has("images")) {
            JSONArray jsonImagesArray = seriesObject.getJSONArray("images");
            ArrayList<Image> images = new ArrayList<Image>();
            for (int imageIndex = 0; imageIndex < jsonImagesArray.length(); imageIndex++){
                Image image = new Image();
                image.setCoverType(getSafeString(jsonImagesArray.getJSONObject(imageIndex).get("coverType")));
                image.setUrl(getSafeString(jsonImagesArray.getJSONObject(imageIndex).get("url")));
                images.add(image);
            }
            series.setImages(images);
        }
        // Each season entry must have "seasonNumber" and "monitored"; a missing key throws and
        // fails the whole series.
        if(seriesObject.has("seasons")) {
            JSONArray jsonSeasonsArray = seriesObject.getJSONArray("seasons");
            ArrayList<Season> seasons= new ArrayList<Season>();
            for (int seasonIndex = 0; seasonIndex < jsonSeasonsArray.length(); seasonIndex++){
                Season season = new Season();
                season.setSeasonNumber((Integer) jsonSeasonsArray.getJSONObject(seasonIndex).get("seasonNumber"));
                season.setMonitored((Boolean) jsonSeasonsArray.getJSONObject(seasonIndex).get("monitored"));
                seasons.add(season);
            }
            series.setSeasons(seasons);
        }
        // Series tags are a plain array of ids, not objects, so only ids are filled here; labels
        // can be added later with GetMatchingTags against the list from getAllTags.
        if(seriesObject.has("tags")){
            JSONArray jsonTagsArray = seriesObject.getJSONArray("tags");
            ArrayList<Tag> tags = new ArrayList<Tag>();
            for (int tagIndex = 0; tagIndex < jsonTagsArray.length(); tagIndex++){
                Tag tag = new Tag();
                tag.setId(getSafeInteger(jsonTagsArray.getInt(tagIndex)));
                tags.add(tag);
            }
            series.setTags(tags);
        }
        return series;
    }

    /**
     * Any exception, including a bad cast in one element, discards the whole result and returns
     * null rather than a partial list. An empty JSON array gives an empty list, so callers must
     * treat null and empty differently.
     */
    public static ArrayList<Series> getAllSeries(String string)
    {
        ArrayList<Series> seriesList = new ArrayList<Series>();

        try
        {
            JSONArray jsonSeriesArray = new JSONArray(string);
            for(int i=0; i < jsonSeriesArray.length(); i++)
            {
                seriesList.add(getSeries(jsonSeriesArray.getJSONObject(i)));
            }
        }catch(Exception e)
        {
            seriesList = null;
        }

        return seriesList;
    }

    /**
     * Requires title, episodeFileId, seasonNumber, episodeNumber, hasFile, monitored and id; a
     * missing one throws JSONException. A missing overview becomes "", and the other optional
     * fields stay unset.
     */
    private static Episode getEpisode(JSONObject seriesObject) throws JSONException
    {
        Episode episode = new Episode();
        episode.rawJsonString = seriesObject.toString();

        episode.setTitle(getSafeString(seriesObject.get("title")));
        episode.setEpisodeFileId((Integer)seriesObject.get("episodeFileId"));
        episode.setSeasonNumber((Integer)seriesObject.get("seasonNumber"));
        episode.setEpisodeNumber((Integer)seriesObject.get("episodeNumber"));
        if(seriesObject.has("airDate"))
            episode.setAirDate(getSafeString(seriesObject.get("airDate")));
        if(seriesObject.has("airDateUtc"))
            episode.setAirDateUtc(getSafeString(seriesObject.get("airDateUtc")));
        if(seriesObject.has("overview"))
            episode.setOverview(getSafeString(seriesObject.get("overview")));
        else
            episode.setOverview("");
        episode.setHasFile((Boolean)seriesObject.get("hasFile"));
        episode.setMonitored((Boolean)seriesObject.get("monitored"));
        if(seriesObject.has("sceneEpisodeNumber"))
            episode.setSceneEpisodeNumber((Integer)seriesObject.get("sceneEpisodeNumber"));
        if(seriesObject.has("sceneSeasonNumber"))
            episode.setSceneSeasonNumber((Integer)seriesObject.get("sceneSeasonNumber"));
        if(seriesObject.has("tvDbEpisodeId"))
            episode.setTvDbEpisodeId((Integer)seriesObject.get("tvDbEpisodeId"));
        episode.setId((Integer)seriesObject.get("id"));
        if(seriesObject.has("downloading"))
            episode.setDownloading((Boolean)seriesObject.get("downloading"));
        if(seriesObject.has("status"))
            episode.setStatus(getSafeString(seriesObject.get("status")));
        if(seriesObject.has("series"))
            episode.setSeries(getSeries((JSONObject)seriesObject.getJSONObject("series")));

        return episode;
    }

    /**
     * Same contract as getAllSeries: null on any failure, and an empty list for an empty array.
     */
    public static ArrayList<Release> getAllReleases(String string)
    {
        ArrayList<Release> releaseList = new ArrayList<Release>();

        try
        {
            JSONArray jsonSeriesArray = new JSONArray(string);
            for(int i=0; i < jsonSeriesArray.length(); i++)
            {
                releaseList.add(getRelease(jsonSeriesArray.getJSONObject(i)));
            }
        }catch(Exception e)
        {
            releaseList = null;
        }

        return releaseList;
    }

    /**
     * Only "title" is required. A whole-number "ageHours" would be parsed as an Integer and fail
     * the (Double) cast.
     */
    private static Release getRelease(JSONObject seriesObject) throws JSONException
    {
        Release release = new Release();
        release.rawJsonString = seriesObject.toString();
        release.setTitle(getSafeString(seriesObject.get("title")));
        if(seriesObject.has("seasonNumber"))
            release.setSeasonNumber((Integer)seriesObject.get("seasonNumber"));
        if(seriesObject.has("age"))
            release.setAge((Integer)seriesObject.get("age"));
        if(seriesObject.has("ageHours"))
            release.setAgeHours((Double)seriesObject.get("ageHours"));
        // org.json picks the smallest fitting numeric type, so 1500000000 arrives as Integer and
        // 5000000000 as Long; both are stored as long. Any other type leaves size unset.
        if(seriesObject.has("size"))
        {
            Object object = seriesObject.get("size");
            if (object instanceof Integer)
            {
                int intBytes = (Integer)object;
                release.setSize((long)intBytes);
            }
            else if (object instanceof Long)
                release.setSize((Long)object);
        }
        if(seriesObject.has("indexer"))
            release.setIndexer(getSafeString(seriesObject.get("indexer")));
        if(seriesObject.has("downloadUrl"))
            release.setDownloadUrl(getSafeString(seriesObject.get("downloadUrl")));
        if(seriesObject.has("quality"))
            release.setQuality(getQuality((JSONObject) seriesObject.get("quality")));

        if(seriesObject.has("rejections")) {
            JSONArray jsonRejectionsArray = seriesObject.getJSONArray("rejections");
            ArrayList<String> rejections = new ArrayList<String>();
            for (int rejectionIndex = 0; rejectionIndex < jsonRejectionsArray.length(); rejectionIndex++) {
                // getString converts non-string elements to text, so numeric rejections are kept
                // too.
                rejections.add(getSafeString(jsonRejectionsArray.getString(rejectionIndex)));
            }
            release.setRejections(rejections);
        }

        return release;
    }

    /**
     * Expects a top-level array of episodes. On failure it logs the exception message and returns
     * null.
     */
    public static ArrayList<Episode> getAiringSoon(String string){
        ArrayList<Episode> episodeList = new ArrayList<Episode>();

        try
        {
            JSONArray jsonSeriesArray = new JSONArray(string);
            for(int i=0; i < jsonSeriesArray.length(); i++)
            {
                episodeList.add(getEpisode(jsonSeriesArray.getJSONObject(i)));
            }
        }catch(Exception e)
        {
            Log.e("sds","sds" +e.getMessage());
            episodeList = null;
        }

        return episodeList;
    }

    /**
     * Null on any failure, as with the other list parsers; each profile contributes only its id
     * and name.
     */
    public static ArrayList<Quality> getAllQualityProfiles(String string)
    {
        ArrayList<Quality> qualityList = new ArrayList<Quality>();

        try
        {
            JSONArray jsonSeriesArray = new JSONArray(string);
            for(int i=0; i < jsonSeriesArray.length(); i++)
            {
                qualityList.add(getQualityProfile(jsonSeriesArray.getJSONObject(i)));
            }
        }catch(Exception e)
        {
            qualityList = null;
        }

        return qualityList;
    }

    /**
     * Requires "id" as an Integer and a "name" key.
     */
    private static Quality getQualityProfile(JSONObject seriesObject) throws JSONException
    {
        Quality quality = new Quality();
        quality.setId((Integer)seriesObject.get("id"));
        quality.setName(getSafeString(seriesObject.get("name")));

        return quality;
    }

    /**
     * Expects a wrapper object holding an inner "quality" object and reads id and name from that
     * inner object, e.g. {"quality":{"id":4,"name":"HDTV-720p"}}. Other wrapper fields are
     * ignored.
     */
    private static QualityWrapper getQuality(JSONObject seriesObject) throws JSONException
    {
        QualityWrapper qualityWrapper = new QualityWrapper();

        JSONObject qJsonObject = seriesObject.getJSONObject("quality");

        Quality quality = new Quality();
        quality.setId((Integer)qJsonObject.get("id"));
        quality.setName(qJsonObject.getString("name"));
        qualityWrapper.setQuality(quality);

        return qualityWrapper;
    }

    /**
     * Despite the throws clause, every parse error is caught and turned into a null result.
     */
    public static ArrayList<RootFolder> getAllRootFolders(String string) throws JSONException
    {
        ArrayList<RootFolder> rootFolders = new ArrayList<RootFolder>();

        try {
            JSONArray jsonSeriesArray = new JSONArray(string);
            for (int i = 0; i < jsonSeriesArray.length(); i++) {
                rootFolders.add(getRootFolder(jsonSeriesArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            rootFolders = null;
        }

        return rootFolders;
    }

    /**
     * Requires "id" and "path"; a missing one throws and makes getAllRootFolders return null.
     */
    private static RootFolder getRootFolder(JSONObject seriesObject) throws JSONException
    {
        RootFolder rootFolder = new RootFolder();
        rootFolder.setId((Integer)seriesObject.get("id"));
        rootFolder.setPath(getSafeString(seriesObject.get("path")));
        return rootFolder;
    }

    /**
     * Copies only "indexer"; when it is absent, an empty Data object is returned.
     */
    private static Data getData(JSONObject seriesObject) throws JSONException
    {
        Data data = new Data();

        if(seriesObject.has("indexer"))
            data.setIndexer(getSafeString(seriesObject.get("indexer")));

        return data;
    }

    /**
     * Every field is required; it also needs nested "quality", "data", "episode" and "series"
     * objects, each parsed with its own rules, and any missing one throws JSONException.
     */
    public static Record getRecord(JSONObject seriesObject) throws JSONException
    {
        Record record = new Record();

        record.setEpisodeId((Integer)seriesObject.get("episodeId"));
        record.setSeriesId((Integer)seriesObject.get("seriesId"));
        record.setSourceTitle(getSafeString(seriesObject.get("sourceTitle")));
        record.setId((Integer)seriesObject.get("id"));
        record.setQuality(getQuality((JSONObject) seriesObject.getJSONObject("quality")));
        record.setData(getData((JSONObject) seriesObject.getJSONObject("data")));
        record.setDate(getSafeString(seriesObject.get("date")));
        record.setEventType(getSafeString(seriesObject.get("eventType")));
        record.setEpisode(getEpisode((JSONObject) seriesObject.getJSONObject("episode")));
        record.setSeries(getSeries((JSONObject)seriesObject.getJSONObject("series")));

        return record;
    }

    /**
     * Expects an object whose "records" key holds the array, not a bare array. It logs the message
     * and returns null on any failure.
     */
    public static ArrayList<Record> getAllHistory(String string)
    {
        ArrayList<Record> historyList = new ArrayList<Record>();
        try
        {
            JSONObject jsonObject = new JSONObject(string);
            JSONArray jsonSeriesArray = jsonObject.getJSONArray("records");
            for(int i=0; i < jsonSeriesArray.length(); i++)
            {
                historyList.add(getRecord(jsonSeriesArray.getJSONObject(i)));
            }
        }catch(Exception e)
        {
            Log.e("sds","sds" +e.getMessage());
            historyList = null;
        }

        return historyList;
    }

    /**
     * Despite the throws clause, errors are caught and null is returned instead.
     */
    public static ArrayList<Tag> getAllTags(String string) throws JSONException {
        ArrayList<Tag> tagList = new ArrayList<Tag>();

        try{
            JSONArray jsonTagArray = new JSONArray(string);
            for(int i=0;i < jsonTagArray.length(); i++)
            {
                tagList.add(getTag(jsonTagArray.getJSONObject(i)));
            }
        }catch (Exception e){
            tagList = null;
        }

        return tagList;
    }

    /**
     * Both fields are optional; a missing key leaves that field unset on the Tag.
     */
    public static Tag getTag(JSONObject seriesObject) throws JSONException
    {
        Tag tag = new Tag();

        if(seriesObject.has("id"))
            tag.setId(getSafeInteger(seriesObject.get("id")));
        if(seriesObject.has("label"))
            tag.setLabel(getSafeString(seriesObject.get("label")));

        return tag;
    }

    /**
     * Keeps the input order. Null or empty input gives a new empty list, never null.
     */
    public static List<Episode> GetEpisodesForSeason(List<Episode> episodes, int seasonNum)
    {
        List<Episode> newEpisodes = new ArrayList<Episode>();
        if(episodes != null && episodes.size()>0){
            for (int i=0;i<episodes.size();i++)
            {
                if(episodes.get(i).getSeasonNumber() == seasonNum)
                    newEpisodes.add(episodes.get(i));
            }
        }
        return newEpisodes;
    }

    /**
     * Checks in a fixed order: downloading first (QUEUED if the status text contains "QUEUED",
     * otherwise DOWNLOADING), then a file on disk, then a missing UTC air date for TBA. Only after
     * that is the air time compared with now. Example: not downloading, no file and aired one hour
     * ago gives MISSING; airing tomorrow gives UNAIRED. An air time exactly equal to now counts as
     * MISSING.
     */
    public static EpisodeStatus getEpisodeStatus(Episode episode)
    {
        EpisodeStatus status;
        // Downloading
        if(episode.getDownloading() != null && episode.getDownloading() == true) {
            // When downloading is true, the status text must be non-null or this call throws.
            if (episode.getStatus().contains("QUEUED")) {
                status = EpisodeStatus.QUEUED;
            } else {
                status = EpisodeStatus.DOWNLOADING;
            }
        }
        // Downloaded
        else if(episode.getHasFile() == true)
            status = EpisodeStatus.DOWNLOADED;
        // TBA
        else if(episode.getAirDateUtc() == null)
            status = EpisodeStatus.TBA;
        else {
            // The air date string is parsed by Joda's DateTime constructor, which accepts ISO 8601
            // text.
            DateTime epTime = new DateTime(episode.getAirDateUtc());
            if (!epTime.isAfterNow())
                status = EpisodeStatus.MISSING;
            else
                status = EpisodeStatus.UNAIRED;
        }

        return status;
    }

    /**
     * Values produced by getEpisodeStatus.
     */
    public enum EpisodeStatus {
        UNAIRED,
        DOWNLOADING,
        QUEUED,
        DOWNLOADED,
        MISSING,
        TBA
    }

    public static String GetImageTypeFromSeries(Series series, ImageType type) {
        if (GlobalSettings.NZBDRONE_USE_SSL)
            ;
        String result;
        for (int i = 0; i < series.getImages().size(); i++)
            if (series.getImages().get(i).getCoverType().equals(type.toString())) {
                String imageUrlString = series.getImages().get(i).getUrl();
                if (imageUrlString.startsWith("/")) {
                    //we must have an existing url base (eg. sonarr:8989/sonarr)
                    if (GlobalSettings.NZBDRONE_PORT.contains("/")) {
                        String[] proxiesStrings = GlobalSettings.NZBDRONE_PORT.split("/");
                        //Does it have two? (eg: base, sonarr)
                        if (proxiesStrings != null
                                && proxiesStrings.length > 1) {
                            //start at 1 because 'base' is the 0th and we want to keep it
                            for (int x = 1; x < proxiesStrings.length; x++) {
                                if (imageUrlString.contains(proxiesStrings[x]))
                                    imageUrlString = imageUrlString.replace("/" + proxiesStrings[x], "");
                            }
                        }
                    }
                    // substring(1) drops the leading slash, since GetURL() already ends with "/".
                    result = GetURL() + imageUrlString.substring(1);
                } else
                    result = series.getImages().get(i).getUrl();

                return result;
            }
        result = "";
        return result;
    }

    /**
     * For each entry of tagIds, in order, adds a fresh copy of every tag in tags with a matching
     * id. Duplicate ids in tagIds therefore give duplicate results, and ids with no match are
     * skipped.
     */
    public static ArrayList<Tag> GetMatchingTags(List<Tag> tagIds, ArrayList<Tag> tags){
        ArrayList<Tag> returnTags = new ArrayList<>();
        for(int i=0;i<tagIds.size();i++){
            for(int x=0;x<tags.size();x++){
                if(tagIds.get(i).getId() == tags.get(x).getId()){
                    Tag tag = new Tag();
                    tag.setId(tags.get(x).getId());
                    tag.setLabel(tags.get(x).getLabel());
                    returnTags.add(tag);
                }
            }
        }
        return returnTags;
    }

    /**
     * Exact, case-sensitive label comparison; it stops at the first match, and an empty list gives
     * false.
     */
    public static boolean DoesTagAlreadyExist(String label, ArrayList<Tag> tags){
        for(int i=0;i<tags.size();i++){
            if(tags.get(i).getLabel().equals(label))
                return true;
        }
        return false;
    }

    /**
     * Both times are cut to the start of their day before counting, so the result counts calendar
     * days: later today gives 0, any time tomorrow gives 1, and past dates are negative.
     */
    public static int GetNumOfDaysTillAir(String airDate){
        DateTime now = new DateTime();
        DateTime timePosted = new DateTime(airDate);
        return Days.daysBetween(now.withTimeAtStartOfDay(), timePosted.withTimeAtStartOfDay()).getDays();
    }

    /**
     * The lowercase constant names are compared through toString with the image "coverType" values
     * in GetImageTypeFromSeries.
     */
    public enum ImageType
    {
        banner,
        poster,
        fanart
    }
}
