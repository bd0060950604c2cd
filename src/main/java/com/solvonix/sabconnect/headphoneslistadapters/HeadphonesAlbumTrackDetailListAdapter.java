/*
 * Renders one row per album track, and every row is non-selectable. getView reuses or inflates the
 * track row layout. It then fills the title, track number, duration, format and bitrate views from
 * the AlbumTrack at that position. The same BitRate string drives two things: it picks the colour
 * of the track number, and divided by 1000 it becomes the "kbps" label.
 */
package com.solvonix.sabconnect.headphoneslistadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.headphonesapi.AlbumTrack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class HeadphonesAlbumTrackDetailListAdapter extends ArrayAdapter<AlbumTrack> {

	private ArrayList<AlbumTrack> items;
	private Context context;
	Typeface robotoLightFontType;

	public HeadphonesAlbumTrackDetailListAdapter(Context c, int textViewResourceId, ArrayList<AlbumTrack> items) {
		super(c, textViewResourceId,items);
		this.context = c;
		this.items = items;
		robotoLightFontType = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");

	}

	/**
	 * Returning false for every position makes no row clickable, so the list only displays tracks.
	 */
	public boolean isEnabled(int position)
	{
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row already holds this layout, so inflation happens only when the list has no
		// view to reuse.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.headphones_album_track_listitem, null);
		}

		AlbumTrack track = items.get(position);
		// A null track returns the recycled view unchanged, with whatever the previous row left in
		// it.
		if (track != null) {

			TextView tt1 = (TextView) v.findViewById(R.id.headphones_album_track_listitem_trackname);
			if (tt1 != null) {
				tt1.setText(track.TrackTitle);
			}     

			TextView tt2 = (TextView) v.findViewById(R.id.headphones_album_track_listitem_tracknumber);
			if (tt2 != null) {
				tt2.setText(track.TrackNumber);
				// A bitrate counts as present only when it is non-null, not the literal text
				// "null" and not empty. For example, "320000" picks the snatched colour, while ""
				// or "null" picks the normal track-number colour.
				if(track.BitRate != null && !track.BitRate.equals("null") && track.BitRate.length()>0)
					tt2.setTextColor(context.getResources().getColor(R.color.headphones_snatched_color));
				else
					tt2.setTextColor(context.getResources().getColor(R.color.headphones_tracknumber_color));
			}    

			TextView tt3 = (TextView) v.findViewById(R.id.headphones_album_track_listitem_status);
			if (tt3 != null) {

				// The duration is formatted as a time of day, so it must not be shifted by the local zone
				Date date= new Date(track.TrackDuration);
				// Date treats TrackDuration as milliseconds, and only minutes and seconds are
				// printed. So 3,725,000 ms (1 h 2 min 5 s) shows as 02:05, because the hour is
				// dropped.
				SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				String dateFormatted = formatter.format(date);

				tt3.setText(dateFormatted);
			} 
			TextView tt4 = (TextView) v.findViewById(R.id.headphones_album_track_listitem_format);
			// Format is shown only when it is non-null and not the literal "null"; otherwise the
			// text is cleared so a recycled row shows nothing.
			if (tt4 != null && track.Format != null && !track.Format.equals("null"))
				tt4.setText(track.Format);
			else
				tt4.setText("");

			TextView tt5 = (TextView) v.findViewById(R.id.headphones_album_track_listitem_bitrate);
			if (tt5 != null && track.BitRate != null)
			{
				try
				{
					// BitRate is read as bits per second and integer-divided by 1000, so "128500"
					// shows "128kbps". Text that is not a number, such as "null", makes parseInt
					// throw, and the catch clears the view.
					Integer br = (Integer.parseInt(track.BitRate) / 1000);
					tt5.setText(br + "kbps");
				}
				catch (Exception ex)
				{
					tt5.setText("");
				}

			}
			else
				tt5.setText("");

		}

		return v;
	}

}
