// Stand-in for the org.sickbeard client library (not served by any registry): names one episode
// for episode.setstatus.
package org.sickbeard;

public class SeasonEpisodePair {
    public int season;
    public int episode;

    public SeasonEpisodePair(int season, int episode) {
        this.season = season;
        this.episode = episode;
    }
}
