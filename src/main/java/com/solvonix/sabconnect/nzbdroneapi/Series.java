/*
 * Holds a series as LoganSquare reads it: every @JsonField property maps to the JSON key of the
 * same name, with boxed types so absent keys stay null. The images, seasons and tags lists start
 * empty, so a series whose JSON lacks those keys still yields a list to iterate. Fields below id
 * carry no @JsonField, so LoganSquare's default annotation-only detection leaves them out of
 * parsing and serializing. Getters and setters are plain accessors with no checks or copies.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;
import java.util.List;

@JsonObject
public class Series {
    @JsonField
    private String title;
    @JsonField
    private Integer seasonCount;
    @JsonField
    private Integer episodeCount;
    @JsonField
    private Integer episodeFileCount;
    @JsonField
    private String status;
    @JsonField
    private String overview;
    @JsonField
    private String network;
    @JsonField
    private String airTime;
    /**
     * Starts as an empty list rather than null, so a series parsed without an images key still
     * returns a list.
     */
    @JsonField
    private List<Image> images = new ArrayList<Image>();
    /**
     * Same as images: empty rather than null when the seasons key is absent.
     */
    @JsonField
    private List<Season> seasons = new ArrayList<Season>();
    @JsonField
    private Integer year;
    @JsonField
    private String path;
    @JsonField
    private Integer qualityProfileId;
    /**
     * Boolean rather than boolean, so seasonFolder, monitored and useSceneNumbering each have
     * three states, null when the key was not sent; unboxing a null one throws
     * NullPointerException.
     */
    @JsonField
    private Boolean seasonFolder;
    @JsonField
    private Boolean monitored;
    @JsonField
    private Boolean useSceneNumbering;
    @JsonField
    private Integer runtime;
    @JsonField
    private Integer tvdbId;
    @JsonField
    private Integer tvRageId;
    /**
     * firstAired and lastInfoSync are kept as the server's strings; nothing here parses them.
     */
    @JsonField
    private String firstAired;
    @JsonField
    private String lastInfoSync;
    @JsonField
    private String seriesType;
    @JsonField
    private String cleanTitle;
    @JsonField
    private String imdbId;
    @JsonField
    private String titleSlug;
    @JsonField
    private String certification;
    /**
     * Boxed, so a JSON object without an id gives null rather than 0.
     */
    @JsonField
    private Integer id;

    // tag ids, as Tag objects holding only the id
    private List<Tag> tags = new ArrayList<Tag>();
    /**
     * Declared as Object, so whatever is set comes back unchanged with no number conversion;
     * callers need an instanceof check before treating it as a number.
     */
    private Object sizeOnDisk;
    // queue items are read as Series too: the queued episode, its quality and sizes
    private Episode episode;
    /**
     * Same nesting as EpisodeFile's quality: the name is at
     * getQualityWrapper().getQuality().getName().
     */
    private QualityWrapper qualityWrapper;
    /**
     * size and sizeleft are Double rather than Long: whole byte counts stay exact up to 2^53, and
     * either is null when unset.
     */
    private Double size;
    private Double sizeleft;

    /**
     * Public field outside the JSON mapping; it starts as an empty string rather than null.
     */
    public String rawJsonString = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getSeasonCount() {
        return seasonCount;
    }

    public void setSeasonCount(Integer seasonCount) {
        this.seasonCount = seasonCount;
    }

    public Integer getEpisodeCount() {
        return episodeCount;
    }

    public void setEpisodeCount(Integer episodeCount) {
        this.episodeCount = episodeCount;
    }

    public Integer getEpisodeFileCount() {
        return episodeFileCount;
    }

    public void setEpisodeFileCount(Integer episodeFileCount) {
        this.episodeFileCount = episodeFileCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public List<Image> getImages() {
        return images;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getImages; passing
     * null undoes the empty default.
     */
    public void setImages(List<Image> images) {
        this.images = images;
    }

    public List<Season> getSeasons() {
        return seasons;
    }

    public void setSeasons(List<Season> seasons) {
        this.seasons = seasons;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getQualityProfileId() {
        return qualityProfileId;
    }

    public void setQualityProfileId(Integer qualityProfileId) {
        this.qualityProfileId = qualityProfileId;
    }

    public Boolean getSeasonFolder() {
        return seasonFolder;
    }

    public void setSeasonFolder(Boolean seasonFolder) {
        this.seasonFolder = seasonFolder;
    }

    public Boolean getMonitored() {
        return monitored;
    }

    public void setMonitored(Boolean monitored) {
        this.monitored = monitored;
    }

    public Boolean getUseSceneNumbering() {
        return useSceneNumbering;
    }

    public void setUseSceneNumbering(Boolean useSceneNumbering) {
        this.useSceneNumbering = useSceneNumbering;
    }

    public Integer getRuntime() {
        return runtime;
    }

    public void setRuntime(Integer runtime) {
        this.runtime = runtime;
    }

    public Integer getTvdbId() {
        return tvdbId;
    }

    public void setTvdbId(Integer tvdbId) {
        this.tvdbId = tvdbId;
    }

    public Integer getTvRageId() {
        return tvRageId;
    }

    public void setTvRageId(Integer tvRageId) {
        this.tvRageId = tvRageId;
    }

    public String getFirstAired() {
        return firstAired;
    }

    public void setFirstAired(String firstAired) {
        this.firstAired = firstAired;
    }

    public String getLastInfoSync() {
        return lastInfoSync;
    }

    public void setLastInfoSync(String lastInfoSync) {
        this.lastInfoSync = lastInfoSync;
    }

    public String getSeriesType() {
        return seriesType;
    }

    public void setSeriesType(String seriesType) {
        this.seriesType = seriesType;
    }

    public String getCleanTitle() {
        return cleanTitle;
    }

    public void setCleanTitle(String cleanTitle) {
        this.cleanTitle = cleanTitle;
    }

    public String getImdbId() {
        return imdbId;
    }

    public void setImdbId(String imdbId) {
        this.imdbId = imdbId;
    }

    public String getTitleSlug() {
        return titleSlug;
    }

    public void setTitleSlug(String titleSlug) {
        this.titleSlug = titleSlug;
    }

    public String getCertification() {
        return certification;
    }

    public void setCertification(String certification) {
        this.certification = certification;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Returns the live list, so adding to it changes this series' tags directly.
     */
    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public Object getSizeOnDisk() {
        return sizeOnDisk;
    }

    public void setSizeOnDisk(Object sizeOnDisk) {
        this.sizeOnDisk = sizeOnDisk;
    }

    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    public QualityWrapper getQualityWrapper() {
        return qualityWrapper;
    }

    public void setQualityWrapper(QualityWrapper qualityWrapper) {
        this.qualityWrapper = qualityWrapper;
    }

    public Double getSize() {
        return size;
    }

    public void setSize(Double size) {
        this.size = size;
    }

    public Double getSizeleft() {
        return sizeleft;
    }

    public void setSizeleft(Double sizeleft) {
        this.sizeleft = sizeleft;
    }
}
