/*
 * Holds one album as parsed by getFullAlbum, getFullArtist or getWantedList. Tracks is filled only
 * by getFullAlbum and stays null otherwise, and Extras is never assigned in HeadphonesAPI.
 */
package com.solvonix.sabconnect.headphonesapi;

import java.util.ArrayList;

public class ArtistAlbum {
	public String Status="";
	public String AlbumASIN="";
	public String DateAdded="";
	public String AlbumTitle="";
	public String ArtistName="";
	public String ThumbURL="";
	public String ReleaseCountry="";
	public String ReleaseDate="";
	public String AlbumID="";
	public String ArtistID="";
	public String ArtworkURL="";
	public String Extras="";
	public String ReleaseFormat="";
	public String SearchTerm="";
	public String ReleaseID="";
	public String Type="";
	
	public ArrayList<AlbumTrack> Tracks;
}
