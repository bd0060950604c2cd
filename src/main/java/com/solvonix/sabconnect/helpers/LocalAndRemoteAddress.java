/*
 * Holds local and remote address strings, both initially empty strings.
 */
package com.solvonix.sabconnect.helpers;

public class LocalAndRemoteAddress
{
    public String Local;
    public String Remote;
    
    public LocalAndRemoteAddress() {
        Local = "";
        Remote = "";
    }
}
