/*
 * Holds one episode record that LoganSquare parses from and writes to JSON through the generated
 * Episode$$JsonObjectMapper, which calls each setter below while parsing and each getter while
 * serializing. The mapper passes null to a numeric or boolean setter when the JSON value is null,
 * and three setters here turn that null into 0, while a key missing from the JSON leaves its field
 * null. The mapper writes a field only when its getter returns non-null, so getter defaults also
 * change the output. The three public fields at the end carry no JsonField annotation, so the
 * mapper neither fills nor writes them.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class Episode {
    @JsonField
    private String airDate;
    @JsonField
    private String airDateUtc;
    @JsonField
    private Boolean downloading;
    @JsonField
    private Integer episodeFileId;
    @JsonField
    private Integer episodeNumber;
    @JsonField
    private Boolean hasFile;
    @JsonField
    private Integer id;
    @JsonField
    private Boolean monitored;
    @JsonField
    private String overview;
    @JsonField
    private Integer sceneEpisodeNumber;
    @JsonField
    private Integer sceneSeasonNumber;
    @JsonField
    private Integer seasonNumber;
    /**
     * Parsed by the Series mapper, which returns null when the JSON value is not an object, so
     * this can be null even when the key is present.
     */
    @JsonField
    private Series series;
    @JsonField
    private Integer seriesId;
    @JsonField
    private String status;
    @JsonField
    private String title;
    @JsonField
    private Integer tvDbEpisodeId;

    /**
     * Not annotated, so parsing always leaves it at false; the boxed type means a caller can still
     * assign null.
     */
    public Boolean isChecked = false;
    public Boolean isSearching = false;
    /**
     * Starts as an empty string and is never filled by the mapper; a caller that wants the source
     * JSON must set it.
     */
    public String rawJsonString = "";

    /**
     * 
     * @return
     *     The seriesId
     */
    public Integer getSeriesId() {
        return seriesId;
    }

    /**
     * Stores null as given, unlike the season and episode number setters.
     */
    public void setSeriesId(Integer seriesId) {
        this.seriesId = seriesId;
    }


    public Integer getEpisodeFileId() {
        return episodeFileId;
    }

    /**
     *
     * @param episodeFileId
     *     The episodeFileId
     */
    public void setEpisodeFileId(Integer episodeFileId) {
        this.episodeFileId = episodeFileId;
    }

    /**
     * 
     * @return
     *     The seasonNumber
     */
    public Integer getSeasonNumber() {
        return seasonNumber;
    }

    /**
     * 
     * @param seasonNumber
     *     The seasonNumber
     */
    public void setSeasonNumber(Integer seasonNumber) {
        // A JSON null becomes 0, so after parsing "seasonNumber": null the getter returns 0 and
        // serializing writes "seasonNumber":0, while an absent key leaves null and nothing is
        // written.
        this.seasonNumber = (seasonNumber == null) ? 0 :seasonNumber;
    }

    /**
     * 
     * @return
     *     The episodeNumber
     */
    public Integer getEpisodeNumber() {
        return episodeNumber;
    }

    /**
     * 
     * @param episodeNumber
     *     The episodeNumber
     */
    public void setEpisodeNumber(Integer episodeNumber) {
        // Same null-to-0 rule as the season number, so a null episode number in JSON reads back as
        // 0.
        this.episodeNumber = (episodeNumber == null) ? 0 : episodeNumber;
    }

    /**
     * 
     * @return
     *     The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * 
     * @param title
     *     The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 
     * @return
     *     The airDate
     */
    public String getAirDate() {
        return airDate;
    }

    /**
     * 
     * @param airDate
     *     The airDate
     */
    public void setAirDate(String airDate) {
        this.airDate = airDate;
    }

    /**
     * 
     * @return
     *     The airDateUtc
     */
    public String getAirDateUtc() {
        return airDateUtc;
    }

    /**
     * 
     * @param airDateUtc
     *     The airDateUtc
     */
    public void setAirDateUtc(String airDateUtc) {
        this.airDateUtc = airDateUtc;
    }

    /**
     * 
     * @return
     *     The overview
     */
    public String getOverview() {
        // Returns "" in place of null, so the mapper's non-null check always passes and
        // serializing writes an "overview" field even when none was parsed.
        return (overview == null) ? "" : overview;
    }

    /**
     * 
     * @param overview
     *     The overview
     */
    public void setOverview(String overview) {
        // Keeps null as given; only the getter substitutes the empty string.
        this.overview = overview;
    }

    /**
     * 
     * @return
     *     The hasFile
     */
    public Boolean getHasFile() {
        return hasFile;
    }

    /**
     * 
     * @param hasFile
     *     The hasFile
     */
    public void setHasFile(Boolean hasFile) {
        this.hasFile = hasFile;
    }

    /**
     * 
     * @return
     *     The monitored
     */
    public Boolean getMonitored() {
        return monitored;
    }

    /**
     * 
     * @param monitored
     *     The monitored
     */
    public void setMonitored(Boolean monitored) {
        this.monitored = monitored;
    }

    /**
     * 
     * @return
     *     The sceneEpisodeNumber
     */
    public Integer getSceneEpisodeNumber() {
        return sceneEpisodeNumber;
    }

    /**
     * 
     * @param sceneEpisodeNumber
     *     The sceneEpisodeNumber
     */
    public void setSceneEpisodeNumber(Integer sceneEpisodeNumber) {
        // Keeps null, unlike the scene season number, so the two scene fields can differ in
        // whether they are present after parsing.
        this.sceneEpisodeNumber = sceneEpisodeNumber;
    }

    /**
     * 
     * @return
     *     The sceneSeasonNumber
     */
    public Integer getSceneSeasonNumber() {
        return sceneSeasonNumber;
    }

    /**
     * 
     * @param sceneSeasonNumber
     *     The sceneSeasonNumber
     */
    public void setSceneSeasonNumber(Integer sceneSeasonNumber) {
        // A null scene season number becomes 0, matching the main season and episode setters.
        this.sceneSeasonNumber = (sceneSeasonNumber == null) ? 0 : sceneSeasonNumber;
    }

    /**
     * 
     * @return
     *     The tvDbEpisodeId
     */
    public Integer getTvDbEpisodeId() {
        return tvDbEpisodeId;
    }

    /**
     * 
     * @param tvDbEpisodeId
     *     The tvDbEpisodeId
     */
    public void setTvDbEpisodeId(Integer tvDbEpisodeId) {
        this.tvDbEpisodeId = tvDbEpisodeId;
    }

    /**
     * 
     * @return
     *     The series
     */
    public Series getSeries() {
        return series;
    }

    /**
     * 
     * @param series
     *     The series
     */
    public void setSeries(Series series) {
        this.series = series;
    }

    /**
     * 
     * @return
     *     The downloading
     */
    public Boolean getDownloading() {
        return downloading;
    }

    /**
     * 
     * @param downloading
     *     The downloading
     */
    public void setDownloading(Boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     *
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
