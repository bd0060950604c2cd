/*
 * One image entry of a series, a coverType and a url, both strings read by LoganSquare and left
 * null when absent.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class Image {
    @JsonField
    private String coverType;
    @JsonField
    private String url;

    public String getCoverType() {
        return coverType;
    }

    public void setCoverType(String coverType) {
        this.coverType = coverType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
