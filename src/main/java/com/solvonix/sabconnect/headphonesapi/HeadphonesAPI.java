/*
 * Wraps the Headphones HTTP API as static calls, and every public method sends its command through
 * makeApiCall. makeApiCall builds the URL from GlobalSettings and fetches it with HttpUtil. Action
 * methods return true when the response text contains "OK" and turn any exception into false.
 * Query methods parse the JSON reply with org.json into the plain holder classes, reading each key
 * through getSafeString or getSafeInteger, and return null when the call or the parse fails. No
 * state is kept between calls, because the address, port, SSL flag and API key are read from
 * GlobalSettings on every request.
 */
package com.solvonix.sabconnect.headphonesapi;

import android.annotation.SuppressLint;
import android.util.Log;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.UrlAndAuth;
import com.solvonix.sabconnect.sabapi.HttpUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeadphonesAPI {
	/**
	 * Overload for commands without parameters; it passes an empty string, which makeApiCall
	 * skips.
	 */
	public static String makeApiCall(String command) throws HttpUtil.ServerConnectionException
	{
		return makeApiCall(command, "");
	}
	
	public static String makeApiCall(String command, String xTraParams) throws HttpUtil.ServerConnectionException { 
		String url = GlobalSettings.HEADPHONES_USE_SSL ? "https://[SERVER_URL]:[PORT]/api?cmd=[COMMAND]": "http://[SERVER_URL]:[PORT]/api?cmd=[COMMAND]";

		// authInfo supplies both the host text used in the URL and the object handed to getData
		// with the request.
		UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.HEADPHONES_IP_ADDRESS);

		// The scheme prefix and trailing slash are stripped so the template's own scheme and
		// ":[PORT]" are not doubled.
		url = url.replace("[SERVER_URL]", fixUrlFromPreferences(authInfo.URL));
		url = url.replace("[PORT]", GlobalSettings.HEADPHONES_PORT);
		String apiKey = GlobalSettings.HEADPHONES_API_KEY;
		// The apikey parameter is left out when the setting is empty or only spaces.
		if(!apiKey.trim().equals("")) url += "&apikey="+apiKey;
		url = url.replace("[COMMAND]", command);
		// xTraParams is appended as given, so callers must encode values themselves, as the search
		// methods do; null or blank adds nothing.
		if(xTraParams != null && !xTraParams.trim().equals("")) url += "&" + xTraParams;

		// A ServerConnectionException from getData passes straight to the caller; every public
		// method here catches it.
		return HttpUtil.instance().getData(url, authInfo);
	}
	
	@SuppressLint("DefaultLocale")
	private static CharSequence fixUrlFromPreferences(String url) {
		String urlToReturn = url;
		if(url.toUpperCase().startsWith("HTTP://")) urlToReturn = urlToReturn.substring(7);
		else if(url.toUpperCase().startsWith("HTTPS://")) urlToReturn = urlToReturn.substring(8);
		if(url.endsWith("/")) urlToReturn = urlToReturn.substring(0, urlToReturn.length()-1);
		return urlToReturn;
	}

	/**
	 * Converts a JSON value to text, and a null reference becomes "". A JSON null read through
	 * JSONObject.get arrives as JSONObject.NULL, which becomes the text "null".
	 */
	private static String getSafeString(Object objString) {
		return objString != null ? objString.toString() : "";
	}

	/**
	 * Casts directly to Integer, so a value that org.json parsed as Long, Double or String throws
	 * ClassCastException, and the caller's catch then returns null.
	 */
	private static Integer getSafeInteger(Object objInt) { 
		return objInt != null ? (Integer)objInt : 0;
	}
	
	/**
	 * Asks the server to start a search. The result is false on any error or on a reply without
	 * "OK".
	 */
	public static Boolean forceSearch() { 
		Boolean b;
		try {
			// contains("OK") is a substring test, so "OK" anywhere in the reply counts as success.
			b = makeApiCall("forceSearch").contains("OK") ? true : false;
		} 
		catch (Exception e) { b = false;}
		return b;
	}

	/**
	 * Same pattern as forceSearch, but for the forceProcess command.
	 */
	public static Boolean forcePostProcess() {
		Boolean b;
		try {
			b = makeApiCall("forceProcess").contains("OK") ? true : false;
		} 
		catch (Exception e) { b = false;}
		return b;
	}
	
	/**
	 * Unlike the other actions, this one ignores the reply text: any response that arrives without
	 * an exception counts as success.
	 */
	public static Boolean refreshArtist(String artistID) { 
		Boolean b;
		try {
			makeApiCall("refreshArtist", "id="+artistID);
			b = true;
		} catch (Exception e) { b = false;}
		return b;
	}
	
	/**
	 * artistID is appended unencoded as id=...; the result is true only when the reply contains
	 * "OK".
	 */
	public static Boolean pauseArtist(String artistID) { 
		Boolean b;
		try {
			b = makeApiCall("pauseArtist", "id="+artistID).contains("OK") ? true : false;
		} 
		catch (Exception e) { b = false;}
		return b;
	}

	/**
	 * Same pattern as pauseArtist, using the resumeArtist command.
	 */
	public static Boolean resumeArtist(String artistID) { 
		Boolean b;
		try {
			b = makeApiCall("resumeArtist", "id="+artistID).contains("OK") ? true : false;
		} 
		catch (Exception e) { b = false;}
		return b;
	}

	/**
	 * Sends delArtist with the id; true only when the reply contains "OK".
	 */
	public static Boolean removeArtist(String artistID) {
		Boolean b;
		try {
			b = makeApiCall("delArtist", "id=" + artistID).contains("OK") ? true : false;
		} catch (Exception e) {
			b = false;
		}
		return b;
	}
	
	/**
	 * Sends addArtist with the id, typically an id taken from an ArtistSearchResult; a failed call
	 * or a reply without "OK" gives false.
	 */
	public static Boolean addArtist(String artistID) { 
		Boolean b;
		try {
			b = makeApiCall("addArtist", "id="+artistID).contains("OK") ? true : false;
		} 
		catch (Exception e) { b = false;}
		return b;
	}

	/**
	 * Sends addAlbum with the id; any exception or a reply without "OK" gives false.
	 */
	public static Boolean addAlbum(String albumID) {
		Boolean b;
		try {
			b = makeApiCall("addAlbum", "id=" + albumID).contains("OK") ? true : false;
		} catch (Exception e) {
			b = false;
		}
		return b;
	}
		
	/**
	 * Maps to the queueAlbum command; the result is true only when "OK" appears in the reply.
	 */
	public static Boolean setAlbumAsWanted(String albumID) { 
		Boolean b;
		try {
			b = makeApiCall("queueAlbum", "id="+albumID).contains("OK") ? true : false;
		} 
		catch (Exception e) { b = false;}
		return b;
	}

	/**
	 * Maps to the unqueueAlbum command, the counterpart of setAlbumAsWanted.
	 */
	public static Boolean setAlbumAsSkipped(String albumID) {
		Boolean b;
		try {
			b = makeApiCall("unqueueAlbum", "id=" + albumID).contains("OK") ? true : false;
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	/**
	 * Sends restart; an exception, including a dropped connection, gives false.
	 */
	public static Boolean restartHeadphones(){
		Boolean b;
		try {
			b = makeApiCall("restart").contains("OK") ? true : false;
		} catch (Exception e) {
			b = false;
		}
		return b;
	}
	
	/**
	 * Reads getArtist's JSON object. The first entry of its artist array fills the ArtistIndex,
	 * and each entry of its albums array becomes an ArtistAlbum in Albums. Any failure, such as a
	 * network error, a missing key or an empty artist array, returns null instead of a partly
	 * filled object.
	 */
	public static ArtistIndex getFullArtist(String artistID) { 
		ArtistIndex index;
		try
		{
			index = new ArtistIndex();
			String json = makeApiCall("getArtist", "id="+artistID);
			JSONObject j = new JSONObject(json);
			// An empty artist array makes getJSONObject(0) throw, and the method then returns
			// null.
			JSONArray jsonArtistArray = j.getJSONArray("artist");
			
			// Every listed key must exist, because JSONObject.get throws on a missing key and that
			// aborts the whole parse.
			index.Status = getSafeString(jsonArtistArray.getJSONObject(0).get("Status"));
			index.ThumbURL = getSafeString(jsonArtistArray.getJSONObject(0).get("ThumbURL"));
			index.DateAdded = getSafeString(jsonArtistArray.getJSONObject(0).get("DateAdded"));
			index.TotalTracks = getSafeString(jsonArtistArray.getJSONObject(0).get("TotalTracks"));
			index.IncludeExtras = getSafeString(jsonArtistArray.getJSONObject(0).get("IncludeExtras"));
			index.ArtistName = getSafeString(jsonArtistArray.getJSONObject(0).get("ArtistName"));
			index.LastUpdated = getSafeString(jsonArtistArray.getJSONObject(0).get("LastUpdated"));
			index.ReleaseDate= getSafeString(jsonArtistArray.getJSONObject(0).get("ReleaseDate"));
			index.AlbumID= getSafeString(jsonArtistArray.getJSONObject(0).get("AlbumID"));
			index.ArtistID= getSafeString(jsonArtistArray.getJSONObject(0).get("ArtistID"));
			index.ArtworkURL= getSafeString(jsonArtistArray.getJSONObject(0).get("ArtworkURL"));
			index.HaveTracks= getSafeString(jsonArtistArray.getJSONObject(0).get("HaveTracks"));
			index.LatestAlbum= getSafeString(jsonArtistArray.getJSONObject(0).get("LatestAlbum"));
			index.ArtistSortName= getSafeString(jsonArtistArray.getJSONObject(0).get("ArtistSortName"));
			
			// Albums are read only after the artist fields succeed, and each album needs all
			// fifteen keys below.
			JSONArray jsonArray = j.getJSONArray("albums");
			ArrayList<ArtistAlbum> albums = new ArrayList<ArtistAlbum>();
			for(int i=0;i < jsonArray.length(); i++)  
		    {  
				ArtistAlbum album = new ArtistAlbum();
				album.Status = getSafeString(jsonArray.getJSONObject(i).get("Status"));
				album.ThumbURL = getSafeString(jsonArray.getJSONObject(i).get("ThumbURL"));
				album.DateAdded = getSafeString(jsonArray.getJSONObject(i).get("DateAdded"));
				album.AlbumASIN = getSafeString(jsonArray.getJSONObject(i).get("AlbumASIN"));
				album.ReleaseCountry = getSafeString(jsonArray.getJSONObject(i).get("ReleaseCountry"));
				album.ArtistName = getSafeString(jsonArray.getJSONObject(i).get("ArtistName"));
				album.ReleaseFormat= getSafeString(jsonArray.getJSONObject(i).get("ReleaseFormat"));
				album.ReleaseDate= getSafeString(jsonArray.getJSONObject(i).get("ReleaseDate"));
				album.AlbumID= getSafeString(jsonArray.getJSONObject(i).get("AlbumID"));
				album.ArtistID= getSafeString(jsonArray.getJSONObject(i).get("ArtistID"));
				album.ArtworkURL= getSafeString(jsonArray.getJSONObject(i).get("ArtworkURL"));
				album.SearchTerm= getSafeString(jsonArray.getJSONObject(i).get("SearchTerm"));
				album.ReleaseID= getSafeString(jsonArray.getJSONObject(i).get("ReleaseID"));
				album.Type= getSafeString(jsonArray.getJSONObject(i).get("Type"));
				album.AlbumTitle= getSafeString(jsonArray.getJSONObject(i).get("AlbumTitle"));
				
				albums.add(album);
		    } 
			// Tracks on these albums stay null; only getFullAlbum fills them.
			index.Albums = albums;
		}
		catch (Exception e) { index = null;}
		return index;
	}

	/**
	 * Same shape as getFullArtist, applied to getAlbum: the first entry of the album array fills
	 * the ArtistAlbum, and each entry of tracks becomes an AlbumTrack. Unlike the other queries,
	 * it logs the exception message before returning null.
	 */
	public static ArtistAlbum getFullAlbum(String albumID)
	{
		ArtistAlbum album;
		try
		{
			String json = makeApiCall("getAlbum", "id="+albumID);
			JSONObject j = new JSONObject(json);
			// An empty album array throws at getJSONObject(0), so the album comes back as null.
			JSONArray jsonArray = j.getJSONArray("album");
			
			album = new ArtistAlbum();
			album.Status = getSafeString(jsonArray.getJSONObject(0).get("Status"));
			album.ThumbURL = getSafeString(jsonArray.getJSONObject(0).get("ThumbURL"));
			album.DateAdded = getSafeString(jsonArray.getJSONObject(0).get("DateAdded"));
			album.AlbumASIN = getSafeString(jsonArray.getJSONObject(0).get("AlbumASIN"));
			album.ReleaseCountry = getSafeString(jsonArray.getJSONObject(0).get("ReleaseCountry"));
			album.ArtistName = getSafeString(jsonArray.getJSONObject(0).get("ArtistName"));
			album.ReleaseFormat= getSafeString(jsonArray.getJSONObject(0).get("ReleaseFormat"));
			album.ReleaseDate= getSafeString(jsonArray.getJSONObject(0).get("ReleaseDate"));
			album.AlbumID= getSafeString(jsonArray.getJSONObject(0).get("AlbumID"));
			album.ArtistID= getSafeString(jsonArray.getJSONObject(0).get("ArtistID"));
			album.ArtworkURL= getSafeString(jsonArray.getJSONObject(0).get("ArtworkURL"));
			album.SearchTerm= getSafeString(jsonArray.getJSONObject(0).get("SearchTerm"));
			album.ReleaseID= getSafeString(jsonArray.getJSONObject(0).get("ReleaseID"));
			album.Type= getSafeString(jsonArray.getJSONObject(0).get("Type"));
			album.AlbumTitle= getSafeString(jsonArray.getJSONObject(0).get("AlbumTitle"));
			
			JSONArray jsonTracksArray = j.getJSONArray("tracks");
			ArrayList<AlbumTrack> tracks = new ArrayList<AlbumTrack>();
			for(int i=0;i < jsonTracksArray.length(); i++)
		    {  
				AlbumTrack track = new AlbumTrack();
				track.AlbumASIN = getSafeString(jsonTracksArray.getJSONObject(i).get("AlbumASIN"));
				track.AlbumTitle  = getSafeString(jsonTracksArray.getJSONObject(i).get("AlbumTitle"));
				track.TrackID = getSafeString(jsonTracksArray.getJSONObject(i).get("TrackID"));
				track.Format= getSafeString(jsonTracksArray.getJSONObject(i).get("Format"));
				// This is the only numeric track field; a value that is not an Integer makes the
				// cast throw, and the whole album result becomes null.
				track.TrackDuration= getSafeInteger(jsonTracksArray.getJSONObject(i).get("TrackDuration"));		
				track.ArtistName = getSafeString(jsonTracksArray.getJSONObject(i).get("ArtistName"));
				track.TrackTitle = getSafeString(jsonTracksArray.getJSONObject(i).get("TrackTitle"));
				track.AlbumID = getSafeString(jsonTracksArray.getJSONObject(i).get("AlbumID"));
				track.ArtistID = getSafeString(jsonTracksArray.getJSONObject(i).get("ArtistID"));
				track.Location = getSafeString(jsonTracksArray.getJSONObject(i).get("Location"));
				track.TrackNumber = getSafeString(jsonTracksArray.getJSONObject(i).get("TrackNumber"));
				track.CleanName = getSafeString(jsonTracksArray.getJSONObject(i).get("CleanName"));
				track.BitRate = getSafeString(jsonTracksArray.getJSONObject(i).get("BitRate"));
				track.ReleaseID = getSafeString(jsonTracksArray.getJSONObject(i).get("ReleaseID"));
				
				tracks.add(track);
		    } 
			album.Tracks = tracks;
		}
		catch (Exception e) {
			album = null;
			// Only the message is logged, not the stack trace.
			Log.e("HEADPHONES:", " " + e.getMessage());
		}
		return album;
	} 
	
	/**
	 * Queries findArtist with the name URL-encoded and a limit of 5, expecting a top-level JSON
	 * array in which each element becomes an ArtistSearchResult. Returns null on any failure and
	 * an empty list when the server replies [].
	 */
	public static ArrayList<ArtistSearchResult> searchArtist(String artistString)
	{
		ArrayList<ArtistSearchResult> list;
		try
		{
			// URLEncoder.encode without a charset uses the platform default encoding, and spaces
			// become "+", so "Blue Sky" is sent as name=Blue+Sky.
			String json = makeApiCall("findArtist", "name="+URLEncoder.encode(artistString)+"&limit=5");
			// The reply must be a JSON array at top level; a JSON object here throws, and the
			// method returns null.
			JSONArray jsonArray = new JSONArray(json);
			list = new ArrayList<ArtistSearchResult>();
			for(int i=0;i < jsonArray.length(); i++) 
		    {  
				ArtistSearchResult artist = new ArtistSearchResult();
				artist.id = getSafeString(jsonArray.getJSONObject(i).get("id"));
				artist.url = getSafeString(jsonArray.getJSONObject(i).get("url"));
				// score must be an Integer in the JSON; any other numeric type fails the cast and
				// makes the whole list null.
				artist.score  = getSafeInteger(jsonArray.getJSONObject(i).get("score"));
				artist.name  = getSafeString(jsonArray.getJSONObject(i).get("name"));	
				artist.uniquename = getSafeString(jsonArray.getJSONObject(i).get("uniquename"));
				list .add(artist);
		    } 
		}
		catch (Exception e) { list = null;}
		return list;
	}
	
	/**
	 * Same as searchArtist but for findAlbum, also limited to 5 results. It also reads title,
	 * albumurl and albumid, and all seven keys are required.
	 */
	public static ArrayList<AlbumSearchResult> searchAlbum(String albumString)
	{
		ArrayList<AlbumSearchResult> list;
		try
		{
			String json = makeApiCall("findAlbum", "name="+URLEncoder.encode(albumString)+"&limit=5");		
			JSONArray jsonArray = new JSONArray(json);
			list = new ArrayList<AlbumSearchResult>();
			for(int i=0;i < jsonArray.length(); i++)  
		    {  
				AlbumSearchResult album = new AlbumSearchResult();
				
				album.id = getSafeString(jsonArray.getJSONObject(i).get("id"));
				album.url = getSafeString(jsonArray.getJSONObject(i).get("url"));
				album.score  = getSafeInteger(jsonArray.getJSONObject(i).get("score"));
				album.title = getSafeString(jsonArray.getJSONObject(i).get("title"));
				album.uniquename = getSafeString(jsonArray.getJSONObject(i).get("uniquename"));
				album.albumurl = getSafeString(jsonArray.getJSONObject(i).get("albumurl"));
				album.albumid = getSafeString(jsonArray.getJSONObject(i).get("albumid"));
	
				list.add(album);
		    } 
		}
		catch (Exception e) { list = null;}
		return list;
	}
	
	/**
	 * Parses getWanted's top-level array into ArtistAlbum entries using the same fifteen keys as
	 * getFullArtist. Tracks stays null, and any failure returns null.
	 */
	public static ArrayList<ArtistAlbum> getWantedList() 
	{
		ArrayList<ArtistAlbum> list;
		try
		{
			String json = makeApiCall("getWanted");
			JSONArray jsonArray = new JSONArray(json);
			list = new ArrayList<ArtistAlbum>();
			for(int i=0;i < jsonArray.length(); i++)  
		    {  
				ArtistAlbum album = new ArtistAlbum();
				album.Status = getSafeString(jsonArray.getJSONObject(i).get("Status"));
				album.ThumbURL = getSafeString(jsonArray.getJSONObject(i).get("ThumbURL"));
				album.DateAdded = getSafeString(jsonArray.getJSONObject(i).get("DateAdded"));
				album.AlbumASIN = getSafeString(jsonArray.getJSONObject(i).get("AlbumASIN"));
				album.ReleaseCountry = getSafeString(jsonArray.getJSONObject(i).get("ReleaseCountry"));
				album.ArtistName = getSafeString(jsonArray.getJSONObject(i).get("ArtistName"));
				album.ReleaseFormat= getSafeString(jsonArray.getJSONObject(i).get("ReleaseFormat"));
				album.ReleaseDate= getSafeString(jsonArray.getJSONObject(i).get("ReleaseDate"));
				album.AlbumID= getSafeString(jsonArray.getJSONObject(i).get("AlbumID"));
				album.ArtistID= getSafeString(jsonArray.getJSONObject(i).get("ArtistID"));
				album.ArtworkURL= getSafeString(jsonArray.getJSONObject(i).get("ArtworkURL"));
				album.SearchTerm= getSafeString(jsonArray.getJSONObject(i).get("SearchTerm"));
				album.ReleaseID= getSafeString(jsonArray.getJSONObject(i).get("ReleaseID"));
				album.Type= getSafeString(jsonArray.getJSONObject(i).get("Type"));
				album.AlbumTitle= getSafeString(jsonArray.getJSONObject(i).get("AlbumTitle"));
				
				list.add(album);
		    } 
		}
		catch (Exception e) { list = null;}
		return list;
	} 
	
	/**
	 * Parses getHistory's array into History entries; all eight keys are required and are read as
	 * strings.
	 */
	public static ArrayList<History> getHistory()
	{
		ArrayList<History> list;
		try
		{
			String json = makeApiCall("getHistory");
			JSONArray jsonArray = new JSONArray(json);
			list = new ArrayList<History>();
			for(int i=0;i < jsonArray.length(); i++)  
		    {  
				History hisotry = new History();
				hisotry.Status = getSafeString(jsonArray.getJSONObject(i).get("Status"));
				hisotry.Kind = getSafeString(jsonArray.getJSONObject(i).get("Kind"));
				hisotry.DateAdded = getSafeString(jsonArray.getJSONObject(i).get("DateAdded"));
				hisotry.Title = getSafeString(jsonArray.getJSONObject(i).get("Title"));
				hisotry.URL = getSafeString(jsonArray.getJSONObject(i).get("URL"));
				hisotry.FolderName = getSafeString(jsonArray.getJSONObject(i).get("FolderName"));
				hisotry.AlbumID = getSafeString(jsonArray.getJSONObject(i).get("AlbumID"));
				hisotry.Size= getSafeString(jsonArray.getJSONObject(i).get("Size"));
				
				list.add(hisotry);
		    } 
		}
		catch (Exception e) { list = null;}
		return list;
	} 
	
	/**
	 * Parses getIndex's array into one ArtistIndex per artist, using the same keys as
	 * getFullArtist's artist entry. Albums stays null, because getFullArtist is the method that
	 * fills it.
	 */
	public static ArrayList<ArtistIndex> getIndex() 
	{
		ArrayList<ArtistIndex> list;
		try
		{
			String json = makeApiCall("getIndex");
			JSONArray j = new JSONArray(json);
			list = new ArrayList<ArtistIndex>();
			for(int i=0;i < j.length(); i++)  
		    { 
				ArtistIndex index = new ArtistIndex();
				index.Status = getSafeString(j.getJSONObject(i).get("Status"));
				index.ThumbURL = getSafeString(j.getJSONObject(i).get("ThumbURL"));
				index.DateAdded = getSafeString(j.getJSONObject(i).get("DateAdded"));
				index.TotalTracks = getSafeString(j.getJSONObject(i).get("TotalTracks"));
				index.IncludeExtras = getSafeString(j.getJSONObject(i).get("IncludeExtras"));
				index.ArtistName = getSafeString(j.getJSONObject(i).get("ArtistName"));
				index.LastUpdated= getSafeString(j.getJSONObject(i).get("LastUpdated"));
				index.ReleaseDate= getSafeString(j.getJSONObject(i).get("ReleaseDate"));
				index.AlbumID= getSafeString(j.getJSONObject(i).get("AlbumID"));
				index.ArtistID= getSafeString(j.getJSONObject(i).get("ArtistID"));
				index.ArtworkURL= getSafeString(j.getJSONObject(i).get("ArtworkURL"));
				index.HaveTracks= getSafeString(j.getJSONObject(i).get("HaveTracks"));
				index.LatestAlbum= getSafeString(j.getJSONObject(i).get("LatestAlbum"));
				index.ArtistSortName= getSafeString(j.getJSONObject(i).get("ArtistSortName"));
				
				list.add(index);
		    } 
		}
		catch (Exception e) { list = null;}
		return list;
	}
}
