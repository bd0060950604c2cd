/*
 * Id and name pair read by LoganSquare; QualityWrapper nests it under a "quality" key, and absent
 * keys leave fields null.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

// a quality, or a quality profile (id and name)
@JsonObject
public class Quality {
    @JsonField
    private Integer id;
    @JsonField
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
