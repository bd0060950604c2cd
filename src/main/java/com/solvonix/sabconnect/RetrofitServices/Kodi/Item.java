/*
 * JSON fragment that names the file path for Kodi to open.
 */
package com.solvonix.sabconnect.RetrofitServices.Kodi;

public class Item {
	String file;
}
