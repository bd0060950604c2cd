/*
 * Gson fields of one quality profile; the JSON key _id is read into id through SerializedName.
 */
package com.solvonix.sabconnect.cp.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A quality profile from profile.list. */
public class ProfileJson {
    @SerializedName("_id")
    public String id;
    public String label;
    public Boolean hide;
    public List<String> qualities;
}
