// Stand-in for the org.sickbeard client library (not served by any registry): the TVDB language
// the Sick Beard API's sb.searchtvdb and show.addnew take.
package org.sickbeard;

public enum LanguageEnum {
    English("en");

    public final String abbrev;

    LanguageEnum(String abbrev) {
        this.abbrev = abbrev;
    }
}
