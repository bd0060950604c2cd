// Stand-in for the org.sickbeard client library (not served by any registry): one episode as the
// Sick Beard API's show.seasons and episode commands describe it.
package org.sickbeard;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class Episode implements Serializable {
    public String episode;
    public int season;
    public String name;
    public String description;
    public String airdate;
    public String quality;
    public String location;
    public StatusEnum status;
    public boolean isChecked;
    public boolean isSearching;

    public Episode(JsonObject json) {
        if (json == null)
            return;
        name = SickBeard.str(json, "name");
        description = SickBeard.str(json, "description");
        airdate = SickBeard.str(json, "airdate");
        quality = SickBeard.str(json, "quality");
        location = SickBeard.str(json, "location");
        status = StatusEnum.fromJson(SickBeard.str(json, "status"));
    }

    public enum StatusEnum {
        UNAIRED, SNATCHED, WANTED, DOWNLOADED, SKIPPED, ARCHIVED, IGNORED;

        /** Reads statuses such as "Downloaded" or "Snatched (Proper)"; unknown ones count as skipped. */
        public static StatusEnum fromJson(String status) {
            if (status != null)
                for (StatusEnum s : values())
                    if (status.toUpperCase().startsWith(s.name()))
                        return s;
            return SKIPPED;
        }

        public String toJson() {
            return name().toLowerCase();
        }
    }
}
