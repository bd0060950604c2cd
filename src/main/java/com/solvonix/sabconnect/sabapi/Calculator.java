/*
 * Time left for a download, as H:MM:SS ("--:--:--" when nothing is moving).
 */
package com.solvonix.sabconnect.sabapi;

import java.util.Locale;

public class Calculator {

    /** mbLeft in MB, kbPerSec in KB/s (SABnzbd's units). */
    public static String calculateETA(double mbLeft, double kbPerSec) {
        return calculateETANoAdjust(mbLeft * 1024, kbPerSec * 1000);
    }

    /** As the NZBGet rows call it: kbLeft in KB, with NZBGet's raw rate in bytes/s. */
    public static String calculateETANoAdjust(double kbLeft, double bytesPerSec) {
        if (kbLeft <= 0)
            return "0:00:00";
        if (bytesPerSec <= 0)
            return "--:--:--";
        long s = Math.round(kbLeft * 1000 / bytesPerSec);
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
}
