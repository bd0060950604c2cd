/*
 * Plain target that Gson fills by reflection from same-named JSON keys and exposes only through
 * getters, with nested types for the rating, release dates and poster and backdrop lists.
 */
package com.solvonix.sabconnect.cp.api;

import java.util.List;

/** The "info" block of a CouchPotato media document. */
public class Info {
    private String imdb;
    private List<String> titles;
    /**
     * Integer, so a missing year stays null, whereas runtime below is an int and reads 0 when
     * absent.
     */
    private Integer year;
    private String plot;
    private int runtime;
    private String released;
    private List<String> genres;
    private List<String> directors;
    private List<String> actors;
    private Rating rating;
    private ReleaseDate release_date;
    private Images images;

    public static class Rating {
        /** Usually [score, votes]; kept loose as servers differ. */
        private Object imdb;

        public Object getImdb() {
            return imdb;
        }
    }

    public static class ReleaseDate {
        /**
         * A primitive long, so a missing dvd date reads as 0, not null.
         */
        private long dvd;

        public long getDvd() {
            return dvd;
        }
    }

    public static class Images {
        private List<String> poster;
        private List<String> backdrop;

        public List<String> getPoster() {
            return poster;
        }

        public List<String> getBackdrop() {
            return backdrop;
        }
    }

    public String getImdb() {
        return imdb;
    }

    public List<String> getTitles() {
        return titles;
    }

    public Integer getYear() {
        return year;
    }

    public String getPlot() {
        return plot;
    }

    public int getRuntime() {
        return runtime;
    }

    public String getReleased() {
        return released;
    }

    public List<String> getGenres() {
        return genres;
    }

    public List<String> getDirectors() {
        return directors;
    }

    public List<String> getActors() {
        return actors;
    }

    public Rating getRating() {
        return rating;
    }

    public ReleaseDate getRelease_date() {
        return release_date;
    }

    public Images getImages() {
        return images;
    }
}
