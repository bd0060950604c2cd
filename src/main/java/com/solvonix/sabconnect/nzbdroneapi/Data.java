/*
 * Holds a single indexer string, marked with Gson's Expose so that a Gson instance built to
 * require that annotation reads and writes it.
 */
package com.solvonix.sabconnect.nzbdroneapi;

import com.google.gson.annotations.Expose;

public class Data {

    @Expose
    private String indexer;

    /**
     * 
     * @return
     *     The indexer
     */
    public String getIndexer() {
        return indexer;
    }

    /**
     * 
     * @param indexer
     *     The indexer
     */
    public void setIndexer(String indexer) {
        this.indexer = indexer;
    }

}
