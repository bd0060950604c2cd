/*
 * Renders each warning string as a display-only list row. The string is split on newlines: the
 * third line becomes the title, and the timestamp at the start of the first line becomes a colored
 * age label. The adapter keeps its own reference to the list passed to the constructor, so getView
 * reads the same entries the base ArrayAdapter counts.
 */
package com.solvonix.sabconnect.sabapi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.DateTimeHelper;
import com.solvonix.sabconnect.helpers.FontHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class WarningsListAdapter extends ArrayAdapter<String> {

	private Context context;
	private List<String> items;

    public WarningsListAdapter(Context context, int textViewResourceId,
            List<String> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;

    }

    /**
     * Returning false for every position makes all rows non-clickable and non-selectable.
     */
    @Override
    public boolean isEnabled(int position){
       return false;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        // A recycled row is reused as it is, because both of its text views are overwritten below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.nzbview_warning_listitem, null);
        }

        String warning = items.get(position);

        String[] values = warning.split("\n");
        if (warning == null || values == null)
            return v;

        TextView tt = null;
        tt = (TextView) v.findViewById(R.id.nzbview_warning_listitem_title);
        if (tt != null) {
            // A warning with fewer than three lines has no title line, so "--" is shown instead.
            if (values.length >= 3)
                tt.setText(values[2]);
            else
                tt.setText("--");
            FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);

        }

        tt = (TextView) v.findViewById(R.id.nzbview_warning_listitem_age);
        if (tt != null) {
            String date = "";
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.US);
                // Only the text before the first comma of the first line is parsed, so a first
                // line of the form "date time,rest" yields just the date-time. A parse failure, or
                // a first line with no match, jumps to the catch.
                Date nzbDate = sdf.parse(values[0].split(",")[0]);
                DateTime now = new DateTime();
                DateTime timePosted = new DateTime(nzbDate);
                Duration dur = new Duration(timePosted, now);
                // getStandardDays truncates, so a 47-hour-old warning counts as 1 day and gets the
                // blue color; from 48 hours on it gets the old-date color.
                if (dur.getStandardDays() < 2)
                    tt.setTextColor(context.getResources().getColor(
                            R.color.ics_blue));
                else
                    tt.setTextColor(context.getResources().getColor(
                            R.color.sickbeard_old_date_color));
                date = DateTimeHelper.getInstance(context.getApplicationContext())
                        .getSABnzbdLoggingTime(dur, timePosted, nzbDate);
            } catch (Exception e) {
                // On any failure the exception's own message becomes the age text.
                date = e.getMessage();
            }
            tt.setText(date);
            FontHelper.SetFont(context, tt, FontHelper.FontStyle.Condensed);
        }

        return v;
    }
}
