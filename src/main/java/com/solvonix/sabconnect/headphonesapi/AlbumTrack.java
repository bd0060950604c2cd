/*
 * Holds one track parsed by getFullAlbum from the response's tracks array; TrackDuration is the
 * only numeric field, and every other value is kept as a string.
 */
package com.solvonix.sabconnect.headphonesapi;

public class AlbumTrack { 
	public String AlbumASIN="";
	public String AlbumTitle="";
	public String TrackID="";
	public String Format="";
	public int TrackDuration=0;
	public String ArtistName="";
	public String TrackTitle="";
	public String AlbumID="";
	public String ArtistID="";
	public String Location="";
	public String TrackNumber="";
	public String CleanName="";
	public String BitRate="";
	public String ReleaseID="";
}
