// Stand-in for the org.sickbeard client library (not served by any registry): one season of a
// show with its episodes (Sick Beard API show.seasons).
package org.sickbeard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Season implements Serializable {
    public int season;
    /** Filled by the app: key 0 holds {episodes with a file, episodes}. */
    public HashMap<Integer, Integer[]> seasonStatuses;
    private List<Episode> episodes = new ArrayList<Episode>();

    public Season(int season) {
        this.season = season;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }
}
