/*
 * Fills a list of log rows, each showing the message text and how long ago it was logged. The age
 * label turns blue for entries under two days old and uses the old-date color after that. Rows are
 * reported as disabled, so the list works only as a display.
 */
package com.solvonix.sabconnect.nzbget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.DateTimeHelper;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.FontHelper.FontStyle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * List adapter that shows NZBGet log messages with their age.
 */
public class NZBGetLogListAdapter extends ArrayAdapter<HashMap<String, Object>> {
    private Context context;
    /**
     * Holds the same list object passed to the constructor, so getView always reads the current
     * contents of that list.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

    public NZBGetLogListAdapter(Context c, int textViewResourceId,ArrayList<HashMap<String, Object>> items) {
        super(c, textViewResourceId, items);
        context = c;
        this.items = items;
    }

    /**
     * Returning false for every position stops each row from being selected or clicked.
     */
    public boolean isEnabled(int position){
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when no recycled view is given; otherwise the old view's
            // labels are overwritten below.
            v = vi.inflate(R.layout.nzbview_warning_listitem, null);
        }
        HashMap<String, Object> values = items.get(position);
        if (values != null) {
            TextView tt;
            tt = (TextView) v.findViewById(R.id.nzbview_warning_listitem_title);
            if (tt != null){
                // A missing "Text" entry shows "--" so that a recycled row never keeps an older
                // message.
                if(values.get("Text") != null)
                    tt.setText(values.get("Text").toString());
                else tt.setText("--");
                FontHelper.SetFont(context, tt, FontStyle.BoldCondensed);
            }
            tt = (TextView) v.findViewById(R.id.nzbview_warning_listitem_age);
            if (tt != null) {
                String date = "";
                try {
                    // "Time" must be a Long of seconds since the epoch; it is multiplied by 1000
                    // to get the milliseconds that Date expects.
                    Date nzbDate = new Date((Long) values.get("Time") * 1000);
                    DateTime now = new DateTime();
                    DateTime timePosted = new DateTime(nzbDate);
                    Duration dur = new Duration(timePosted, now);
                    // The age is counted in whole days, truncated, so 1 day 23 hours still counts
                    // as under 2 and stays blue.
                    if (dur.getStandardDays() < 2)
                        tt.setTextColor(context.getResources().getColor(R.color.ics_blue));
                    else
                        tt.setTextColor(context.getResources().getColor(R.color.sickbeard_old_date_color));
                    // The formatter gets the elapsed duration as well as both time forms, so it
                    // can choose between a relative age and an absolute time.
                    date = DateTimeHelper.getInstance(context.getApplicationContext()).getSABnzbdLoggingTime(dur, timePosted, nzbDate);
                } catch (Exception e) {
                    // On any failure, such as a missing or non-Long "Time", the exception message
                    // is shown in place of the age.
                    date = e.getMessage();
                }
                tt.setText(date);
                FontHelper.SetFont(context, tt, FontStyle.Condensed);
            }
        }
        return v;
    }
}
