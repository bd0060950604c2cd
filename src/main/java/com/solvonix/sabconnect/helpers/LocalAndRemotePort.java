/*
 * Holds local and remote port strings, both initially empty strings.
 */
package com.solvonix.sabconnect.helpers;

public class LocalAndRemotePort
{
    public String Local;
    public String Remote;
    
    public LocalAndRemotePort() {
        Local = "";
        Remote = "";
    }
}
