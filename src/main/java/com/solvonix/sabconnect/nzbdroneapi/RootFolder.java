/*
 * An id and path pair whose fields are marked @Expose for Gson.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.google.gson.annotations.Expose;

public class RootFolder {

    @Expose
    private Integer id;
    @Expose
    private String path;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
