/*
 * Holds one search result as parsed by NewznabRssReader, whose handler writes these
 * package-private fields directly; the getters are the only public access.
 */
package com.solvonix.sabconnect.newznabapirss;

import java.util.Date;

// One <item> of a Newznab RSS answer; the counts and ids come from its newznab:attr elements
public class NewznabRssItem {
	String title;
	/**
	 * Null when the item had no pubDate or its text did not match the reader's date pattern.
	 */
	Date pubDate;
	String comments;
	String grabs;
	String rating;
	String size;
	String link;
	String category;
	String guid;
	String coverurl;
	String imdbtitle;
	String imdb;
	String backdropurl;

	public String getTitle() { return title; }
	public Date getPubDate() { return pubDate; }
	public String getComments() { return comments; }
	public String getGrabs() { return grabs; }
	public String getRating() { return rating; }
	public String getSize() { return size; }
	public String getLink() { return link; }
	public String getCategory() { return category; }
	public String getGuid() { return guid; }
	public String getCoverurl() { return coverurl; }
	public String getImdbtitle() { return imdbtitle; }
	public String getImdbID() { return imdb; }
	public String getBackdropUrl() { return backdropurl; }
}
