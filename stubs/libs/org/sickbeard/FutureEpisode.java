// Stand-in for the org.sickbeard client library (not served by any registry): one entry of the
// Sick Beard API's future command.
package org.sickbeard;

import com.google.gson.JsonObject;

public class FutureEpisode {
    public int tvdbid;
    public int season;
    public int episode;
    public String airdate;
    public String airs;
    public String ep_name;
    public String network;
    public String show_name;
    public String show_status;

    public FutureEpisode(JsonObject json) {
        tvdbid = SickBeard.num(json, "tvdbid");
        season = SickBeard.num(json, "season");
        episode = SickBeard.num(json, "episode");
        airdate = SickBeard.str(json, "airdate");
        airs = SickBeard.str(json, "airs");
        ep_name = SickBeard.str(json, "ep_name");
        network = SickBeard.str(json, "network");
        show_name = SickBeard.str(json, "show_name");
        show_status = SickBeard.str(json, "show_status");
    }
}
