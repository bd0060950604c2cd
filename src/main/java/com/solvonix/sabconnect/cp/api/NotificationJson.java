package com.solvonix.sabconnect.cp.api;

/** A notification from notification.list; time in seconds since the epoch. */
public class NotificationJson {
    public String _id;
    public String message;
    public long time;
    public Boolean read;
}
