/*
 * Holds one media document in private fields that are exposed through getters only, with no
 * setters. in_wanted and in_library nest whole Movie objects of the same shape, so a search result
 * can carry its wanted and library documents. The underscore getters and the camel-case getters
 * return the same fields, so either naming can be used.
 */
package com.solvonix.sabconnect.cp.api;

import java.util.List;

/** A CouchPotato media document (movie.list, media.get, dashboard.soon), or a movie.search result with its in_wanted / in_library documents. */
public class Movie {
    private String _id;
    private String title;
    private String profile_id;
    private String category_id;
    private Info info;
    private List<Release> releases;
    private Movie in_wanted;
    private Movie in_library;

    public String get_id() {
        return _id;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    public String getProfile_id() {
        return profile_id;
    }

    public String getProfileId() {
        return profile_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getCategoryId() {
        return category_id;
    }

    public Info getInfo() {
        return info;
    }

    public List<Release> getReleases() {
        return releases;
    }

    public Movie getInWanted() {
        return in_wanted;
    }

    public Movie getInLibrary() {
        return in_library;
    }
}
