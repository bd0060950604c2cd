package com.solvonix.sabconnect.newznabapirss;

import java.util.ArrayList;

public class NewznabRssFeed {
	// newznab:response total, 0 when the server does not send it
	public int TotalItems = 0;
	private ArrayList<NewznabRssItem> rssItems = new ArrayList<NewznabRssItem>();

	public ArrayList<NewznabRssItem> getRssItems() {
		return rssItems;
	}
}
