// Stand-in for the org.sickbeard client library (not served by any registry): one entry of the
// Sick Beard API's history command.
package org.sickbeard;

import com.google.gson.JsonObject;

public class HistoryItem {
    public String date;
    public String show;
    public int tvdbid;
    public int season;
    public String episode;
    public String status;
    public String provider;
    public String quality;

    public HistoryItem(JsonObject json) {
        date = SickBeard.str(json, "date");
        show = SickBeard.str(json, "show_name");
        tvdbid = SickBeard.num(json, "tvdbid");
        season = SickBeard.num(json, "season");
        episode = SickBeard.str(json, "episode");
        status = SickBeard.str(json, "status");
        provider = SickBeard.str(json, "provider");
        quality = SickBeard.str(json, "quality");
    }
}
