/*
 * Holds one artist as parsed by getIndex or getFullArtist. Albums is filled only by getFullArtist
 * and is null for getIndex entries, and Extras is never assigned in HeadphonesAPI.
 */
package com.solvonix.sabconnect.headphonesapi;

import java.util.ArrayList;

public class ArtistIndex {
	public String Status="";
	public String ThumbURL="";
	public String DateAdded="";
	public String TotalTracks="";
	public String IncludeExtras="";
	public String ArtistName="";
	public String LastUpdated="";
	public String ReleaseDate="";
	public String AlbumID="";
	public String ArtistID="";
	public String ArtworkURL="";
	public String Extras="";
	public String HaveTracks="";
	public String LatestAlbum="";
	public String ArtistSortName="";
	
	public ArrayList<ArtistAlbum> Albums;
}
