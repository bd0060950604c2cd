/*
 * Wraps one string, given to the constructor, in the public field Event.
 */
package com.solvonix.sabconnect.helpers.events;

public class OfflineQueueEvent {
    public String Event;
    public OfflineQueueEvent(String ServerEvent) {Event = ServerEvent;}
}
