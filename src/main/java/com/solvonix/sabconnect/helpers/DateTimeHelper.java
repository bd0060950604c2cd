/*
 * Formats download and episode times for display. A time on the current day becomes "Today" or
 * "Tonight" followed by the time, and other days become month/day plus time. The 12- or 24-hour
 * choice is read once from the device setting when getInstance first creates the shared instance.
 */
package com.solvonix.sabconnect.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

public class DateTimeHelper {
	private static DateTimeHelper mInstance = null;

	/**
	 * Set only in the constructor, so a later change to the system clock setting does not reach
	 * the shared instance.
	 */
	public  Boolean Is24h	 = false;

	final String SABNZBD_TODAY_FORMAT_12H = "- hh:mm a";
	final String SABNZBD_TODAY_FORMAT_24H = "- HH:mm";

	final String NZBDRONE_TIME_12H = "h:mma";
	final String NZBDRONE_TIME_24H = "HH:mm";

	
    private Context mContext;


    private DateTimeHelper(Context context){
        mContext = context;
        
        if (DateFormat.is24HourFormat(mContext)) {
            Is24h = true;
        }
        else
        {
        	Is24h = false;
        }
    }

    /**
     * Keeps the application context rather than the caller's, so a passed Activity is not held by
     * the static instance.
     */
    public static DateTimeHelper getInstance(Context context){
        if(mInstance == null)
        {
            mInstance = new DateTimeHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    public String getSABnzbdHistoryTime(Date nzbDate, Date nowDate) {
        String timeFormat;
        if(Is24h)
            timeFormat = SABNZBD_TODAY_FORMAT_24H;
        else
            timeFormat = SABNZBD_TODAY_FORMAT_12H;

        // Compares day, month and year with the deprecated Date getters, so only the same calendar
        // date counts as today.
        if (nzbDate.getDate() == nowDate.getDate() && nzbDate.getMonth() == nowDate.getMonth() && nzbDate.getYear() == nowDate.getYear())
        {
            // Hours 0–18 give "Today", 19–23 give "Tonight". Example, 12-hour: 19:05 becomes
            // "Tonight - 07:05 PM"; another day gives "03/14 - 07:05 PM".
            if(nzbDate.getHours() < 19)
                return "Today " + new SimpleDateFormat(timeFormat).format(nzbDate);
            else
                return "Tonight " + new SimpleDateFormat(timeFormat).format(nzbDate);
        }
        else
            return new SimpleDateFormat("MM/dd " + timeFormat).format(nzbDate);
    }

    public String getSABnzbdLoggingTime(Duration dur, DateTime timePosted, Date nzbDate) {
        String timeFormat;
        if(Is24h)
            timeFormat = SABNZBD_TODAY_FORMAT_24H;
        else
            timeFormat = SABNZBD_TODAY_FORMAT_12H;

        // Same day here means the span is under 24 hours and the posted time plus the duration
        // falls on the posted date. The hour is taken from timePosted but the printed time comes
        // from nzbDate.
        if (dur.getStandardHours() < 24 && timePosted.toLocalDate().equals(timePosted.plus(dur).toLocalDate()))
        {
            if(timePosted.getHourOfDay() < 19)
                return "Today " + new SimpleDateFormat(timeFormat).format(nzbDate);
            else
                return "Tonight " + new SimpleDateFormat(timeFormat).format(nzbDate);
        }
        else
            return new SimpleDateFormat("MM/dd " + timeFormat).format(nzbDate);
    }

    public String getNzbDroneHistoryTime(Duration dur, DateTime nzbDate, DateTime now) {
        String timeFormat;
        if(Is24h)
            timeFormat = SABNZBD_TODAY_FORMAT_24H;
        else
            timeFormat = SABNZBD_TODAY_FORMAT_12H;

        // Matches only the day of month; the under-24-hours check keeps a date exactly a month
        // earlier from counting as today.
        if (nzbDate.getDayOfMonth() == now.getDayOfMonth() && dur.getStandardHours() < 24)
        {
            if(nzbDate.getHourOfDay() < 19)
                return "Today " + nzbDate.toString(DateTimeFormat.forPattern(timeFormat));
            else
                return "Tonight " + nzbDate.toString(DateTimeFormat.forPattern(timeFormat));
        }
        else
            return nzbDate.toString(DateTimeFormat.forPattern("MM/dd " + timeFormat));
    }

    /**
     * The 12-hour pattern gives text like "7:05PM", which becomes "7:05pm". The replace calls only
     * match the English AM/PM markers.
     */
    public String getNzbDroneAiringSoonTime(DateTime airTime) {
        if(Is24h)
            return airTime.toString(DateTimeFormat.forPattern(NZBDRONE_TIME_24H));
        else
            return (airTime.toString(DateTimeFormat.forPattern(NZBDRONE_TIME_12H))).replace("AM", "am").replace("PM", "pm");
    }
}
