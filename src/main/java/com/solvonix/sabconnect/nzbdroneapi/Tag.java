/*
 * Id and label pair, marked @Expose for Gson.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.google.gson.annotations.Expose;

public class Tag {

    /**
     * Primitive, so a Tag built from typed text, as in TagsCompletionView, holds id 0 until one is
     * set.
     */
    @Expose
    private int id;
    @Expose
    private String label;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    // shown by the tag suggestions list
    @Override
    public String toString() {
        return label;
    }
}
