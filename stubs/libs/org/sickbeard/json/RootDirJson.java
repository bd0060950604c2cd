// Stand-in for the org.sickbeard client library (not served by any registry): one root directory
// from the Sick Beard API's sb.getrootdirs.
package org.sickbeard.json;

public class RootDirJson {
    public String location;
}
