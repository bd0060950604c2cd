/*
 * Holds one history entry in fields marked @Expose for Gson, which honours that marker when its
 * builder excludes unmarked fields. The ids are boxed Integers and so may be null, and date and
 * eventType stay plain strings with no parsing here. The entry carries its episode and series as
 * nested objects beside their ids.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.google.gson.annotations.Expose;

// one history record
public class Record {

    @Expose
    private Integer id;
    @Expose
    private Integer episodeId;
    @Expose
    private Integer seriesId;
    @Expose
    private String sourceTitle;
    /**
     * Same double nesting as EpisodeFile: the name is at getQuality().getQuality().getName().
     */
    @Expose
    private QualityWrapper quality;
    @Expose
    private String date;
    @Expose
    private String eventType;
    @Expose
    private Data data;
    @Expose
    private Episode episode;
    @Expose
    private Series series;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(Integer episodeId) {
        this.episodeId = episodeId;
    }

    public Integer getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(Integer seriesId) {
        this.seriesId = seriesId;
    }

    public String getSourceTitle() {
        return sourceTitle;
    }

    public void setSourceTitle(String sourceTitle) {
        this.sourceTitle = sourceTitle;
    }

    public QualityWrapper getQuality() {
        return quality;
    }

    public void setQuality(QualityWrapper quality) {
        this.quality = quality;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
    }
}
