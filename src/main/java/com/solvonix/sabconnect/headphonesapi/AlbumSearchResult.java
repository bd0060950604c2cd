/*
 * Holds one album match filled by searchAlbum; fields default to empty strings and zero.
 */
package com.solvonix.sabconnect.headphonesapi;

public class AlbumSearchResult { 
	public String title="";
	public String id="";
	public String albumurl="";
	public String albumid="";
	public Integer score=0;
	public String url="";
	public String uniquename="";
}
