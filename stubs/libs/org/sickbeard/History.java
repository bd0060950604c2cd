// Stand-in for the org.sickbeard client library (not served by any registry): the Sick Beard
// API's history command.
package org.sickbeard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public class History {
    public ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();

    public History(JsonArray json) {
        for (JsonElement e : json)
            items.add(new HistoryItem(e.getAsJsonObject()));
    }
}
