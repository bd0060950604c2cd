/*
 * Holds a port and a directory string, both empty until set.
 */
package com.solvonix.sabconnect.helpers;

public class SickbeardPortDirResult {
    public String port;
    public String dir;

    public SickbeardPortDirResult()
    {
        port = "";
        dir = "";
    }
}
