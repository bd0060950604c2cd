/*
 * Holds one episode file as LoganSquare maps it from JSON: each @JsonField property is read from
 * the key of the same name, and since all fields are boxed types, a missing key leaves its field
 * null.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class EpisodeFile {
    @JsonField
    private Integer id;
    @JsonField
    private Integer seriesId;
    @JsonField
    private Integer seasonNumber;
    @JsonField
    private String path;
    /**
     * Long, not Integer, so sizes above 2,147,483,647 bytes fit.
     */
    @JsonField
    private Long size;
    /**
     * Kept as the server's string; nothing here parses it into a date.
     */
    @JsonField
    private String dateAdded;
    /**
     * Nested twice, so the quality name is at getQuality().getQuality().getName().
     */
    @JsonField
    private QualityWrapper quality;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(Integer seriesId) {
        this.seriesId = seriesId;
    }

    public Integer getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(Integer seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public QualityWrapper getQuality() {
        return quality;
    }

    public void setQuality(QualityWrapper quality) {
        this.quality = quality;
    }
}
