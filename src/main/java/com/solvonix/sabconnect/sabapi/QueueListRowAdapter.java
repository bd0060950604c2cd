/*
 * Builds a queue list item from each SABnzbd queue row string, splitting it on SPLIT_KEY and
 * filling the filename, done/total MB, ETA, category, nzo_id and percentage labels. A progress
 * bar's width is scaled from the percentage against 82% of the screen width, measured once in the
 * constructor. Status and category choose text colours. Numbers that fail to parse fall back to
 * placeholders instead of breaking the row.
 */
package com.solvonix.sabconnect.sabapi;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.FontHelper.FontStyle;

import java.util.ArrayList;

/**
 * Rows of the SABnzbd queue: each item is a SABnzbdController queue row (fields split by SPLIT_KEY).
 */
public class QueueListRowAdapter extends ArrayAdapter<String> {

	private ArrayList<String> items = new ArrayList<String>();
	Activity context;
	int screenWidth; //Progress bar width is derived from the screen width

	public QueueListRowAdapter(Activity context, ArrayList<String> items) {
		super(context, R.layout.nzbview_queue_list_item_normal, items);
		this.context = context;
		this.items = items;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Example: a 1080 px wide display gives round(1080 × 0.82) = 886 px as the full progress
		// bar width.
		screenWidth = (int) Math.round((int)displaymetrics.widthPixels * 0.82);
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			// Only "normal" selects the normal layout; "large", "extralarge" and any other value
			// all use the large one.
			if(GlobalSettings.SABNZBD_FONT_SIZE.equals("normal"))
				row = inflater.inflate(R.layout.nzbview_queue_list_item_normal, null);
			else
				row = inflater.inflate(R.layout.nzbview_queue_list_item_large, null);
		}

		// The -1 limit keeps trailing empty fields, so index 7 (category) exists even when it and
		// the later fields are blank.
		String[] values = items.get(position).split(SABnzbdController.SPLIT_KEY, -1);

		TextView tt = (TextView)row.findViewById(R.id.nzbview_queueRowLabelFilename);
		tt.setText(values[0]);
		FontHelper.SetFont(context, tt, FontStyle.BoldCondensed);

		// Field 6 (status) sets the filename colour here and later decides whether the ETA label
		// reads "PAUSED".
		String status = values[6];
		if(status.equals("Downloading"))
			tt.setTextColor(context.getResources().getColor(R.color.nzb_downloading_color));
		else if(status.equals("Paused"))
			tt.setTextColor(context.getResources().getColor(R.color.nzb_paused_color));
		else if(status.equals("Queued"))
			tt.setTextColor(context.getResources().getColor(R.color.nzb_queued_color));
		else
			tt.setTextColor(context.getResources().getColor(R.color.nzb_fetching_color));

		String completed = "??? / ???";
		try
		{
			double mb = Double.parseDouble(values[2]);
			// Done is total minus left: mb 1500 with mbleft 300 shows "1,200 / 1,500 MB". If
			// either field fails to parse, the "??? / ???" text stays.
			completed = Formatter.formatShort(mb - Double.parseDouble(values[4])) + " / " + Formatter.formatShort(mb) + " MB";
		}catch(Exception e){}
		((TextView)row.findViewById(R.id.nzbview_queueRowLabelCompleted)).setText(completed);

		((TextView)row.findViewById(R.id.nzbview_queueRowNzoId)).setText(values[3]);

		tt = (TextView)row.findViewById(R.id.nzbview_queueRowLabelEta);
		// A paused item shows "PAUSED" instead of SABnzbd's timeleft text from field 5.
		tt.setText(status.equals("Paused") ? "PAUSED" : values[5]);

		tt = (TextView)row.findViewById(R.id.nzbview_queueRowLabelCategory);
		// An empty category and SABnzbd's "*" both display as "*" in the no-category colour.
		if(values[7].length() == 0 || values[7].equals("*")) {
			tt.setText("*");
			tt.setTextColor(context.getResources().getColor(R.color.nzb_nocat_color));
		} else {
			tt.setText(values[7]);
			tt.setTextColor(context.getResources().getColor(R.color.nzb_secondary_info_color));
		}

		double perc = 0;
		try {
			// A missing or non-numeric percentage leaves perc at 0, giving an empty bar and "0%".
			perc = Double.parseDouble(values[1]);
		} catch(Exception e) {}
		View progressBar = row.findViewById(R.id.nzbview_progressBar);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		// Example: 50% of an 886 px base gives a 443 px bar.
		lp.width = (int) Math.round(perc / 100 * screenWidth);
		progressBar.setLayoutParams(lp);
		((TextView)row.findViewById(R.id.nzbview_queueRowLabelCompletedPerc)).setText(" •  " + Math.round(perc) + "%");

		return row;
	}
}
