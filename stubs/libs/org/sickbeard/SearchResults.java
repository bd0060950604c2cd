// Stand-in for the org.sickbeard client library (not served by any registry): the answer of the
// Sick Beard API's sb.searchtvdb.
package org.sickbeard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class SearchResults {
    public ArrayList<SearchResult> results = new ArrayList<SearchResult>();

    public SearchResults(JsonObject json) {
        if (json.get("results") != null && json.get("results").isJsonArray())
            for (JsonElement e : json.getAsJsonArray("results"))
                results.add(new SearchResult(e.getAsJsonObject()));
    }
}
