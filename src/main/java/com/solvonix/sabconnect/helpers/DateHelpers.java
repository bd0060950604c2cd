package com.solvonix.sabconnect.helpers;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateHelpers {
    // English ordinal suffix by day of month (index 1..31)
    public static final String[] suffixes = {
            "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
            "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
            "th", "st" };

    // Sick Beard's airdate, e.g. "2014-03-27"
    public static final SimpleDateFormat SickbeardAiringDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
}
