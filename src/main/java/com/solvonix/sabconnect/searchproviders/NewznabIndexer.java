/*
 * Holds one newznab indexer's connection details and display options in public mutable fields
 * filled by the constructor; being Serializable, it can be written out or passed as one value.
 */
package com.solvonix.sabconnect.searchproviders;

import com.solvonix.sabconnect.newznabapi.NewznabServerProperties;

import java.io.Serializable;

public class NewznabIndexer implements Serializable {

	private static final long serialVersionUID = -8085166349601162013L;
	public String Host;
	public String Name;
	public String APIKey;
	public String Description;
	public int Icon;
	public Boolean SexyMovieLayoutEnabled;
	public Boolean DefaultToIMDB;
	public Boolean EnhancedSpotweb;
	/**
	 * Not set by the constructor, so it stays null until assigned elsewhere.
	 */
	public NewznabServerProperties ServerProperties;
	
	public NewznabIndexer(String name, String host, String apikey, String description, int icon, Boolean sexyLayout, Boolean defaultToImdb, Boolean enhancedSpotweb)
	{
		Host = host;
		Name = name;
		APIKey = apikey;
		Description = description;
		Icon = icon;
		SexyMovieLayoutEnabled = sexyLayout;
		DefaultToIMDB = defaultToImdb;
		EnhancedSpotweb = enhancedSpotweb;
	}
}
