/*
 * Holds one named feed URL and the NewznabItem list built from it. RefreshFeed reads the RSS
 * through NewznabRssReader, copies each item's fields into a NewznabItem and appends it to
 * NZBList, optionally clearing the list first. It then updates TotalItems and reports the outcome
 * as a RefreshResult.
 */
package com.solvonix.sabconnect.newznabapi;

import com.solvonix.sabconnect.newznabapirss.NewznabRssFeed;
import com.solvonix.sabconnect.newznabapirss.NewznabRssItem;
import com.solvonix.sabconnect.newznabapirss.NewznabRssReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.SAXException;

public class NewznabFeed {
	public String Name = "";
	public String _feedUrl = "";
    public ArrayList<NewznabItem> NZBList = new ArrayList<NewznabItem>();
    public Integer TotalItems;
	
	// Appends the current time so each request gets a fresh response
	private String GetFeedUrl()
	{
		// "F?x=1" becomes "F?x=1&currentTime=<millis>", and "F" becomes "F?currentTime=<millis>".
		if(_feedUrl.contains("?"))
			return _feedUrl + "&currentTime=" + new Date().getTime();
		else
			return _feedUrl + "?currentTime=" + new Date().getTime();
	}
	
	public void ClearFeed()
	{
		NZBList.clear();
	}
	public enum ContentTypes{Standard, Movie};
	public ContentTypes ContentType = ContentTypes.Standard;
	public NewznabFeed(String name, String feedUrl, ContentTypes contentType)
	{
		Name = name;
		_feedUrl = feedUrl;
		ContentType = contentType;
	}
    /**
     * Passing false keeps earlier items and appends the new ones, so several calls can build up
     * one list.
     */
    public RefreshResult RefreshFeed(boolean clearFeed)
    {
    	URL url = null;
		try {
			url = new URL(GetFeedUrl());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    	NewznabRssFeed feed;
		try {
			feed = NewznabRssReader.read(url);
		} catch (SAXException e) {
			e.printStackTrace();
			return new RefreshResult(false, Name);
		} catch (IOException e) {
			e.printStackTrace();
			return new RefreshResult(false, Name);
		}
		catch (Exception e) {
			e.printStackTrace();
			// An exception whose message is exactly "301" is reported with Site "301" instead of
			// the feed name, so callers can tell it apart from other failures.
			if("301".equals(e.getMessage()))
				return new RefreshResult(false, "301");
			else
				return new RefreshResult(false, Name);
		}


	    ArrayList<NewznabRssItem> rssItems = feed.getRssItems();
	    // Clearing happens only after a successful read, so a failed refresh keeps the previous
	    // list intact.
	    if(clearFeed)
	    {
	    	ClearFeed();
	    }
	    
	    for (int i = 0; i < rssItems.size(); i++) {
	    	NewznabItem nzbItem = new NewznabItem();
	      nzbItem.Title = rssItems.get(i).getTitle();
	      nzbItem.PubDate = rssItems.get(i).getPubDate();
	      nzbItem.Comments = rssItems.get(i).getComments();
	      nzbItem.Grabs = rssItems.get(i).getGrabs();
	      nzbItem.Rating = rssItems.get(i).getRating();
	      nzbItem.Size = rssItems.get(i).getSize();
	      nzbItem.Link = rssItems.get(i).getLink();
	      nzbItem.Category = rssItems.get(i).getCategory();
		  nzbItem.GUID = rssItems.get(i).getGuid();
		  nzbItem.CoverUrl = rssItems.get(i).getCoverurl();
        nzbItem.IMDbTitle = rssItems.get(i).getImdbtitle();
        nzbItem.IMDbID = rssItems.get(i).getImdbID();
        nzbItem.BackdropCoverUrl = rssItems.get(i).getBackdropUrl();

	      NZBList.add(nzbItem);
	    }
		// A non-zero total from the feed wins; otherwise the list size is used, and that size
		// includes kept items (50 kept plus 25 new with a feed total of 0 gives 75).
		if(feed.TotalItems != 0)
			TotalItems = feed.TotalItems;
		else if(NZBList.size() >= 0)
			TotalItems = NZBList.size();

	    // Empties the reader's item list once its contents have been copied over.
	    rssItems.clear();

		RefreshResult result = new RefreshResult(true, Name);
	    return result;
    }

    /**
     * Outcome of one refresh: whether it worked, and either the feed name or "301".
     */
    public class RefreshResult
	{
		public Boolean Success;
		public String Site = "";
		public RefreshResult(Boolean success, String site) { Site = site; Success = success; }
	}
}
