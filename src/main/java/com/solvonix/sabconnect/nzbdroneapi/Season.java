/*
 * Holds one season's monitored flag and number, which LoganSquare parses and writes through the
 * generated Season$$JsonObjectMapper via the getters and setters.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.HashMap;

@JsonObject
public class Season {
    @JsonField
    private Boolean monitored;
    @JsonField
    private Integer seasonNumber;

    /**
     * Not annotated, so parsing leaves it null until a caller assigns a map.
     */
    public HashMap<Integer, Integer[]> seasonStatuses;

    public Season()
    {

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
        // A JSON null becomes 0, so it is written back as 0; an absent key stays null and is
        // skipped.
        this.seasonNumber = (seasonNumber == null) ? 0 : seasonNumber;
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

}
