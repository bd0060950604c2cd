/*
 * Holds the id and label Gson reads for each category; neither field has a setter, so values come
 * only from decoding.
 */
package com.solvonix.sabconnect.cp.api;

/** A category from category.list. */
public class Category {
    private String _id;
    private String label;

    public String get_id() {
        return _id;
    }

    public String getLabel() {
        return label;
    }
}
