/*
 * Wraps one string, given to the constructor, in the public field Event.
 */
package com.solvonix.sabconnect.helpers.events;

public class ServerSwitchedEvent {
    public String Event;
    public ServerSwitchedEvent(String ServerEvent) {Event = ServerEvent;}
}
