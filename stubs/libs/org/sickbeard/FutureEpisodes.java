// Stand-in for the org.sickbeard client library (not served by any registry): the Sick Beard
// API's future command, episodes grouped as missed, today, soon and later.
package org.sickbeard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class FutureEpisodes {
    public ArrayList<FutureEpisode> missed;
    public ArrayList<FutureEpisode> today;
    public ArrayList<FutureEpisode> soon;
    public ArrayList<FutureEpisode> later;

    public FutureEpisodes(JsonObject json) {
        missed = list(json, "missed");
        today = list(json, "today");
        soon = list(json, "soon");
        later = list(json, "later");
    }

    private static ArrayList<FutureEpisode> list(JsonObject json, String key) {
        ArrayList<FutureEpisode> list = new ArrayList<FutureEpisode>();
        if (json.get(key) != null && json.get(key).isJsonArray())
            for (JsonElement e : json.getAsJsonArray(key))
                list.add(new FutureEpisode(e.getAsJsonObject()));
        return list;
    }

    public enum SortEnum {
        DATE, NETWORK, NAME;

        public String toJson() {
            return name().toLowerCase();
        }
    }
}
