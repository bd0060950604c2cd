/*
 * Holds one release entry for Gson, whose Expose marks decide which fields a Gson built to require
 * the annotation reads and writes. Some fields have only a getter or only a setter, and the
 * episode number list has neither, so Gson's reflection is the only code shown that fills it.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Release {

    @Expose
    private Integer age;
    @Expose
    private Double ageHours;
    @Expose
    private String downloadUrl;
    @Expose
    private String indexer;
    @Expose
    private QualityWrapper quality;
    @Expose
    private Integer seasonNumber;
    @Expose
    private Long size;
    @Expose
    private String title;
    /**
     * Lacks Expose, so a Gson that requires the annotation neither fills nor writes it; it stays
     * empty unless a caller sets it.
     */
    public String rawJsonString = "";
    /**
     * Also lacks Expose and starts as false.
     */
    public Boolean isDownloading = false;
    /**
     * Starts as an empty list, so it is non-null unless Gson assigns a JSON null.
     */
    @Expose
    private List<Integer> episodeNumbers = new ArrayList<Integer>();
    @Expose
    private List<String> rejections = new ArrayList<String>();

    /**
     *
     * @return
     * The quality
     */
    public QualityWrapper getQuality() {
        return quality;
    }

    /**
     *
     * @param quality
     * The quality
     */
    public void setQuality(QualityWrapper quality) {
        this.quality = quality;
    }

    /**
     *
     * @return
     * The age
     */
    public Integer getAge() {
        return age;
    }

    /**
     *
     * @param age
     * The age
     */
    public void setAge(Integer age) {
        this.age = age;
    }

    public void setAgeHours(Double ageHours) {
        this.ageHours = ageHours;
    }

    /**
     *
     * @return
     * The size
     */
    public Long getSize() {
        return size;
    }

    /**
     *
     * @param size
     * The size
     */
    public void setSize(Long size) {
        this.size = size;
    }

    /**
     *
     * @return
     * The indexer
     */
    public String getIndexer() {
        return indexer;
    }

    /**
     *
     * @param indexer
     * The indexer
     */
    public void setIndexer(String indexer) {
        this.indexer = indexer;
    }

    /**
     *
     * @return
     * The title
     */
    public String getTitle() {
        return title;
    }

    /**
     *
     * @param title
     * The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setSeasonNumber(Integer seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    /**
     * Replaces the list reference outright, so passing null drops the empty default list.
     */
    public void setRejections(List<String> rejections) {
        this.rejections = rejections;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
