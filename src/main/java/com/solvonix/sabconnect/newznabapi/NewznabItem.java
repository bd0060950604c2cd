/*
 * Serializable record of one feed result. NewznabFeed.RefreshFeed fills most fields from the RSS
 * item, but in this code it never sets Enclosure, Descriptions, Poster, IMDBScore or year.
 */
package com.solvonix.sabconnect.newznabapi;

import java.io.Serializable;
import java.util.Date;

public class NewznabItem implements Serializable  {
	public String Title;
	public Date PubDate;
	public String Comments;
	public String Grabs;
	public String Rating;
	public String Size;
	public String Link;
	public String Category;
	public String Enclosure;
	public String GUID;
	public String CoverUrl;
	public String IMDbTitle;
  public String BackdropCoverUrl;
	public String Descriptions;
	public String Poster;
	public String IMDBScore;
	public String year;
    public String IMDbID;
}
