/*
 * Holds one getHistory entry; every value, including Size, is kept as a string.
 */
package com.solvonix.sabconnect.headphonesapi;

public class History{
	public String Status="";
	public String Kind="";
	public String DateAdded="";
	public String Title="";
	public String URL="";
	public String FolderName="";
	public String AlbumID="";
	public String Size="";
}
