/*
 * Holds one artist match from searchArtist; score defaults to zero.
 */
package com.solvonix.sabconnect.headphonesapi;

public class ArtistSearchResult {
	public String id="";
	public Integer score=0;
	public String name="";
	public String url="";
	public String uniquename="";
}
