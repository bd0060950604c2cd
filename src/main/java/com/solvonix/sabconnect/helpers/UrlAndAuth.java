/*
 * Holds a URL with a user name and password, each starting empty.
 */
package com.solvonix.sabconnect.helpers;

public class UrlAndAuth {
    public String User;
    public String Pass;
    public String URL;
    public UrlAndAuth() {
        this.User = "";
        this.Pass = "";
        this.URL = "";
    }
}
