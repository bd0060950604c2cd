/*
 * Holds one search result row; every field starts as an empty string.
 */
package com.solvonix.sabconnect.headphones;

public class SearchResultItem {
  public String Title = "";
  public String Description = "";
  public String id = "";
  public String Type = "";

}
