/*
 * Holds one queued download: its display name, kind, target service, the search result it came
 * from, and an optional category, all in public fields that Gson reads and writes as JSON.
 */
package com.solvonix.sabconnect.helpers;

import com.solvonix.sabconnect.newznabapi.NewznabItem;

public class OfflineQueueItem {
    public String Name;
    public OfflineQueueType Type;
    public OfflineQueueService Service;
    public NewznabItem NzbItem;
    public String Category;

    public OfflineQueueItem(String name, OfflineQueueType type, OfflineQueueService service, NewznabItem nzbItem, String category) {
        Name = name;
        Type = type;
        Service = service;
        NzbItem = nzbItem;
        Category = category;
    }

    /**
     * Empty constructor that Gson can use to create instances when reading the stored queue.
     */
    public OfflineQueueItem() {
    }

    public enum OfflineQueueType {
        SearchItem
    }

    public enum OfflineQueueService {
        SABnzbd,
        NZBget
    }
}
