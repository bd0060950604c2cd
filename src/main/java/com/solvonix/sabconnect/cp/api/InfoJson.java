/*
 * Gson fields of one movie.search hit; the JSON key original_title is read into originalTitle, and
 * images.poster holds a list of strings.
 */
package com.solvonix.sabconnect.cp.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One movie found by movie.search. */
public class InfoJson {
    public String imdb;
    public List<String> titles;
    @SerializedName("original_title")
    public String originalTitle;
    public int year;
    public String plot;
    public Images images;

    public static class Images {
        public List<String> poster;
    }
}
