// Stand-in for the org.sickbeard client library (not served by any registry): the quality
// defaults from the Sick Beard API's sb.getdefaults.
package org.sickbeard.json;

import java.util.List;

public class OptionsJson {
    public List<String> initial;
    public List<String> archive;
}
