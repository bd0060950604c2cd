package com.solvonix.sabconnect.cp.api;

import java.util.List;

/** Answer of movie.search; "movies" is absent when nothing was found. */
public class SearchResultsJson {
    public List<InfoJson> movies;
}
