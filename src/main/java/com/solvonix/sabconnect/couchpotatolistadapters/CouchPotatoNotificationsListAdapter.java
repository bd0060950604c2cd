/*
 * Renders CouchPotato notifications as read-only rows showing the message and an age label,
 * reusing a recycled view when one is offered. The age is measured from the notification's time in
 * seconds up to now. The label is coloured by whether it is under a week old. It reads Today or
 * Tonight with a clock time when under 24 hours old, and month/day with a time otherwise. The
 * label also gets the condensed font.
 */
package com.solvonix.sabconnect.couchpotatolistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.cp.api.NotificationJson;
import com.solvonix.sabconnect.helpers.FontHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CouchPotatoNotificationsListAdapter extends ArrayAdapter<NotificationJson>{

    private Context context;
    private List<NotificationJson> items;

    public CouchPotatoNotificationsListAdapter(Context c, int textViewResourceId, List<NotificationJson> items) {
        super(c, textViewResourceId, items);
        context = c;
        this.items = items;
    }

    /**
     * Returning false for every position makes all rows non-selectable and not clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.couchpotato_notification_listitem, null);
        }

        NotificationJson o = items.get(position);
        TextView tv;
        if (o != null)
        {
            tv = (TextView) v.findViewById(R.id.couchpotato_notification_listitem_title);
            if(tv != null)
                tv.setText(o.message);

            String age = null;
            tv = (TextView) v.findViewById(R.id.couchpotato_notification_listitem_age);
            if (tv != null) {
                try
                {
                    // Two objects hold the same instant: the java.util.Date feeds
                    // SimpleDateFormat, and the Joda DateTime feeds the Duration and the
                    // hour-of-day check.
                    Date dateFromPython = new Date();
                    // The notification time is in seconds, hence the factor of 1000 to reach
                    // milliseconds. The cast binds before the multiplication, so the product is
                    // computed as a long.
                    dateFromPython.setTime((long)o.time*1000);
                    Date currentDate = new Date();
                    DateTime dtPython = new DateTime();
                    DateTime dtCurrent = new DateTime();
                    dtPython = dtPython.withMillis((long)o.time * 1000);
                    Duration dur = new Duration(dtPython, dtCurrent);
                    // For example, a notification 3 days old gets the bright colour and one 10
                    // days old gets the older-date colour.
                    if (dur.getStandardDays() < 7)
                        tv.setTextColor(context.getResources().getColor(R.color.couchpotato_color_bright));
                    else
                        tv.setTextColor(context.getResources().getColor(R.color.sickbeard_old_date_color));

                    if (dur.getStandardHours() < 24 && dtPython.toLocalDate().equals(dtCurrent.toLocalDate()))
                    {
                        // Uses the notification's hour in the default time zone: 18:59 reads as
                        // Today, and 19:00 onwards as Tonight. Both are followed by a 12-hour time
                        // such as " - 07:30 PM".
                        if (dtPython.getHourOfDay() < 19)
                            age = "Today" + new SimpleDateFormat(" - hh:mm a").format(dateFromPython);
                        else
                            age = "Tonight" + new SimpleDateFormat(" - hh:mm a").format(dateFromPython);

                    } else
                    {
                        age = new SimpleDateFormat("MM/dd - hh:mm a").format(dateFromPython);
                    }
                }catch(Exception ex)
                {
                    // On any failure, the exception's own message becomes the label text.
                    age = ex.getMessage();
                }
                tv.setText(age);

                if (tv != null)
                    FontHelper.SetFont(context, tv, FontHelper.FontStyle.Condensed);
            }
        }
        return v;
    }

}
