// Stand-in for the org.sickbeard client library (not served by any registry): one show found by
// the Sick Beard API's sb.searchtvdb.
package org.sickbeard;

import com.google.gson.JsonObject;

public class SearchResult {
    private final String id;
    private final String title;
    private final String firstAired;

    public SearchResult(JsonObject json) {
        id = SickBeard.str(json, "tvdbid");
        title = SickBeard.str(json, "name");
        firstAired = SickBeard.str(json, "first_aired");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFirstAired() {
        return firstAired;
    }

    /** The year of the first airing, or null when unknown. */
    public String getYear() {
        return firstAired != null && firstAired.length() >= 4 ? firstAired.substring(0, 4) : null;
    }
}
