// Stand-in for the org.sickbeard client library (not served by any registry): a show as the
// Sick Beard API's shows and show commands describe it.
package org.sickbeard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Show implements Serializable {
    public String id;
    public String showName;
    public String status;
    public String network;
    public String airs;
    public String nextAirDate;
    public String language;
    public String quality;
    public boolean paused;
    public int tvrageId;
    public String posterUrl;
    public CacheStatus cache = new CacheStatus();
    public QualityDetails qualityDetails = new QualityDetails();
    public List<Season> seasonList = new ArrayList<Season>();

    public Show(JsonObject json) {
        if (json == null)
            return;
        id = SickBeard.str(json, "tvdbid");
        showName = SickBeard.str(json, "show_name");
        status = SickBeard.str(json, "status");
        network = SickBeard.str(json, "network");
        airs = SickBeard.str(json, "airs");
        nextAirDate = SickBeard.str(json, "next_ep_airdate");
        language = SickBeard.str(json, "language");
        quality = SickBeard.str(json, "quality");
        paused = SickBeard.num(json, "paused") != 0;
        tvrageId = SickBeard.num(json, "tvrage_id");
        if (json.get("cache") instanceof JsonObject) {
            cache.banner = SickBeard.num(json.getAsJsonObject("cache"), "banner") != 0;
            cache.poster = SickBeard.num(json.getAsJsonObject("cache"), "poster") != 0;
        }
        if (json.get("quality_details") instanceof JsonObject) {
            qualityDetails.initial = SickBeard.strings(json.getAsJsonObject("quality_details").get("initial"));
            qualityDetails.archive = SickBeard.strings(json.getAsJsonObject("quality_details").get("archive"));
        }
        if (json.has("season_list")) {
            seasonList = new ArrayList<Season>();
            for (JsonElement s : json.getAsJsonArray("season_list"))
                seasonList.add(new Season(s.getAsInt()));
        }
    }

    public static class CacheStatus implements Serializable {
        public boolean banner;
        public boolean poster;
    }

    public static class QualityDetails implements Serializable {
        public List<String> initial = new ArrayList<String>();
        public List<String> archive = new ArrayList<String>();
    }

    public enum QualityEnum {
        SDTV, SDDVD, HDTV, RAWHDTV, FULLHDTV, HDWEBDL, FULLHDWEBDL, HDBLURAY, FULLHDBLURAY, UNKNOWN;

        /** The API's name for a quality, e.g. "hdtv"; null when the name is none of them. */
        public static QualityEnum fromJson(String name) {
            for (QualityEnum q : values())
                if (q.name().equalsIgnoreCase(name))
                    return q;
            return null;
        }

        public String toJson() {
            return name().toLowerCase();
        }
    }
}
