package com.solvonix.sabconnect.cp.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Answer of movie.search for an IMDb id, read for the in_wanted / in_library documents of the match. */
public class ImdbSearchResultJson {
    @SerializedName("movies")
    private List<Movie> movie;

    public List<Movie> getMovie() {
        return movie != null ? movie : new ArrayList<Movie>();
    }
}
