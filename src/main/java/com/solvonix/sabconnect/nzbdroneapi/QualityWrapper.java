package com.solvonix.sabconnect.nzbdroneapi;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

// the "quality" object of files, releases, queue and history items: {"quality":{"id","name"}}
@JsonObject
public class QualityWrapper {
    @JsonField
    private Quality quality;

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }
}
