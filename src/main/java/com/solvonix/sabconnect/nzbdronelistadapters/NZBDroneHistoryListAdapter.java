/*
 * Shows history records, one row per Record, with the series title, a season/episode code, an
 * event description, a quality badge and the event's age. Every row reports disabled, so the list
 * is only for display. The age text is coloured by whether the event is under seven days old, and
 * its wording comes from DateTimeHelper. A recycled row has each of these fields overwritten only
 * when its text view exists in the layout.
 */
package com.solvonix.sabconnect.nzbdronelistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.DateTimeHelper;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.nzbdroneapi.Record;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class NZBDroneHistoryListAdapter extends ArrayAdapter<Record> {
	
	private ArrayList<Record> items;
	private Context context;

	
	public NZBDroneHistoryListAdapter(Context c, int textViewResourceId, ArrayList<Record> items) {

		super(c, textViewResourceId, items);
		this.context = c;
		this.items = items;

	}

	@Override
	public boolean isEnabled(int position) {
        // No row is clickable; the list only displays history.
        return false;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
	    
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.sickbeard_history_listitem, null);

        }
		

		
	   
		Record show = items.get(position);
		 if (show != null) {
		        
			 	
		        TextView tt = (TextView) v.findViewById(R.id.sickbeard_history_listitem_title);
		        if(tt != null){
		            tt.setText(show.getSeries().getTitle());
		            FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
		        }
		        
		        
				tt =(TextView) v.findViewById(R.id.sickbeard_history_listitem_seasondisp);
				if(tt != null){
	                String text = "";
                    // The episode number is padded to two digits: season 2 episode 5 gives "2x05".
                    text += show.getEpisode().getSeasonNumber() + "x";
                    if(show.getEpisode().getEpisodeNumber() < 10)
                        text += "0";
                    text += show.getEpisode().getEpisodeNumber();

		            tt.setText(text);
		            FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
		        }
		        
				tt = (TextView) v.findViewById(R.id.sickbeard_history_listitem_action);
				if(tt != null){

                    // Two event types get fixed sentences. Any other type shows the raw event
                    // type, a dash and the indexer from the record's data, so getData must be
                    // non-null for those records.
                    if(show.getEventType().equals("downloadFolderImported"))
                        tt.setText("Imported from download folder");
                    else if(show.getEventType().equals("episodeFileDeleted"))
                        tt.setText("Episode file deleted");
                    else
                        tt.setText(show.getEventType() + " - " + show.getData().getIndexer());
		        }
				
				tt = (TextView) v.findViewById(R.id.sickbeard_history_listitem_quality);
                
                if(tt != null){
                    tt.setText(show.getQuality().getQuality().getName());
                    // The gray rounded background is set on every bind, so recycled rows always
                    // show the badge style.
                    tt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
                }
                
				
				tt = (TextView) v.findViewById(R.id.sickbeard_history_listitem_age);
				if(tt != null){
				    String date;
				    try
                    {
                        DateTime nzbDate = new DateTime(show.getDate()); 
                        DateTime now = new DateTime();
                        // The duration runs from the event date to now. getStandardDays truncates,
                        // so an event 6 days 23 hours old still counts as under 7 and is shown in
                        // blue.
                        Duration dur = new Duration(nzbDate, now);
                        if(dur.getStandardDays() < 7)
                        {
                            // Both branches set a colour, so a recycled row never keeps the colour
                            // of its previous record.
                            tt.setTextColor(context.getResources().getColor(R.color.ics_blue));
                        } else {
                            tt.setTextColor(context.getResources().getColor(R.color.sickbeard_old_date_color));
                        }
                        date = DateTimeHelper.getInstance(context.getApplicationContext()).getNzbDroneHistoryTime(dur, nzbDate, now);
                    }
                    catch (Exception e) { date = e.getMessage(); }
				    tt.setText(date);
		        }

        }
	    
	    return v;
	}

}
