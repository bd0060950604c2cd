// Stand-in for Crashlytics' kit (crash reporting is a remote service): it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
