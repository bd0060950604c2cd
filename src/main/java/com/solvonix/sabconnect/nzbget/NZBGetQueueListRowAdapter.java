/*
 * Fills each row of the download queue from a map of one item's fields. The name is colored by the
 * item's state, and the row shows completed against total MB, an ETA or a post-processing status,
 * the category, and a percentage. The percentage also sets the width of a progress bar measured
 * against 82% of the screen width, which the constructor reads once. Paused parts are taken out of
 * the sizes used for the percentage and the ETA.
 */
package com.solvonix.sabconnect.nzbget;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.FontHelper.FontStyle;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.nzbgetapi.NZBGetAPI;
import com.solvonix.sabconnect.nzbgetapi.NZBGetAPI.ItemState;
import com.solvonix.sabconnect.sabapi.Calculator;
import com.solvonix.sabconnect.sabapi.Formatter;

import java.util.ArrayList;
import java.util.HashMap;

public class NZBGetQueueListRowAdapter extends ArrayAdapter<HashMap<String, Object>> {
	
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object> >();
	int height_in_dp_normal = 42, height_in_dp_large = 48, height_in_dp_extralarge = 54;
	Activity context;
	int screenWidth; //Progress bar width is derived from the screen width
	final float scale;


	public NZBGetQueueListRowAdapter(Activity context, ArrayList<HashMap<String, Object>> items) {
        super(context, R.layout.nzbview_queue_list_item_large, items);
        this.context = context;
        this.items = items;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        // For example, a screen 1080 pixels wide gives 885.6, which rounds to 886 pixels for a bar
        // at 100%.
        screenWidth = (int) Math.round((int)displaymetrics.widthPixels * 0.82); 

        scale = context.getResources().getDisplayMetrics().density;
	}
		
	public View getView(final int position, View convertView, ViewGroup parent)
	{		
		View row = convertView;		

		LayoutInflater inflater = context.getLayoutInflater();
		// Rows are inflated from the normal layout, whatever layout id was passed to the
		// superclass.
		if (row == null)
		{	row = inflater.inflate(R.layout.nzbview_queue_list_item_normal, null);

		} 

		// A position past the end of the list yields null instead of throwing.
		if(position < items.size())
		{
			HashMap<String, Object> values = items.get(position);		
			TextView tt = (TextView)row.findViewById(R.id.nzbview_queueRowLabelFilename);
			tt.setText(values.get("NZBName").toString());
			FontHelper.SetFont(context, (TextView)row.findViewById(R.id.nzbview_queueRowLabelFilename), FontStyle.BoldCondensed);

			ItemState itemState = NZBGetAPI.GetItemState(values);
			
			if(itemState == ItemState.DOWNLOADING) {
				((TextView)row.findViewById(R.id.nzbview_queueRowLabelFilename)).setTextColor(
						context.getResources().getColor(R.color.nzb_downloading_color));
			}
			else if(itemState == ItemState.PAUSED) {
				((TextView)row.findViewById(R.id.nzbview_queueRowLabelFilename)).setTextColor(
						context.getResources().getColor(R.color.nzb_paused_color));
			}
			else if(itemState == ItemState.QUEUED) {
				((TextView)row.findViewById(R.id.nzbview_queueRowLabelFilename)).setTextColor(
						context.getResources().getColor(R.color.nzb_queued_color));
			}
			else if(itemState == ItemState.POST || itemState == ItemState.UNKNOWN)
				((TextView)row.findViewById(R.id.nzbview_queueRowLabelFilename)).setTextColor(
						context.getResources().getColor(R.color.nzb_fetching_color));

			// Both values leave out paused MB. For example, with FileSizeMB 1000, PausedSizeMB 200
			// and RemainingSizeMB 500, that gives 800 total and 300 remaining.
			Long totalMB 	  = (Long)values.get("FileSizeMB") - (Long)values.get("PausedSizeMB");
			Long remainingMB  = (Long)values.get("RemainingSizeMB") - (Long)values.get("PausedSizeMB");
			View progressBar  = (View)row.findViewById(R.id.nzbview_progressBar);

			double perc = 0;
			String completed = "??? / ???";
			try
			{
				// In that example the text is 700 of 1000 MB, since only unpaused remaining data
				// counts as not done; any failure leaves "??? / ???".
				completed = Formatter.formatShort((Long)values.get("FileSizeMB") 
						- ((Long)values.get("RemainingSizeMB") - (Long)values.get("PausedSizeMB")))
						+ " / " 
						+ Formatter.formatShort((Long)values.get("FileSizeMB"))
						+ " MB";						
			}catch(Exception e){}
			tt = (TextView)row.findViewById(R.id.nzbview_queueRowLabelCompleted);
			tt.setText(completed);
			
			tt = (TextView)row.findViewById(R.id.nzbview_queueRowNzoId);
			tt.setText(values.get("NZBID").toString()); 
			
			if(NZBGetAPI.GetItemState(values) == ItemState.DOWNLOADING) {
				// The remaining unpaused MB are multiplied by 1000 before they go to the
				// calculator, along with the last known download rate.
				String eta = Calculator.calculateETANoAdjust(((Long)values.get("RemainingSizeMB")
						- (Long)values.get("PausedSizeMB")) * 1000, Helpers.NzbGetDownloadRate);
				tt = (TextView)row.findViewById(R.id.nzbview_queueRowLabelEta);
				tt.setText(eta);
				if(itemState == ItemState.PAUSED)
					tt.setText("PAUSED");

				tt = (TextView)row.findViewById(R.id.nzbview_queueRowLabelCompleted);
				tt.setVisibility(View.VISIBLE); 
				// The cast to double avoids integer division. For 800 total and 300 remaining,
				// 62.5 rounds to 63, and a total of 0 would give NaN.
				perc = Math.round(((totalMB - remainingMB) / (double)totalMB) * 100);				
			}		
			else if(NZBGetAPI.GetItemState(values) == ItemState.POST) {				
				TextView etatv = (TextView)row.findViewById(R.id.nzbview_queueRowLabelEta);
				if(values.get("Status") != null)
					etatv.setText(values.get("Status").toString());
				// The integer division by 10 drops the remainder, so a PostStageProgress of 735
				// gives 73 percent.
				perc =  Math.round(Math.round(((Long)values.get("PostStageProgress"))) /  10);
			}			

			else {
				TextView etatv = (TextView)row.findViewById(R.id.nzbview_queueRowLabelEta);
				// Other states show "PAUSED" or a blank ETA, and perc stays 0, so the bar
				// collapses to zero width.
				etatv.setText(itemState == ItemState.PAUSED ? "PAUSED" : "");
			}

			// Both an empty category and a missing one show "*" in the no-category color; only a
			// non-empty value is shown as text.
			if((values.get("Category") != null) && (values.get("Category").equals(""))) {
				((TextView)row.findViewById(R.id.nzbview_queueRowLabelCategory)).setText("*");
				((TextView)row.findViewById(R.id.nzbview_queueRowLabelCategory)).setTextColor(
						context.getResources().getColor(R.color.nzb_nocat_color));
			}				
			else if(values.get("Category") != null)
			{
				((TextView)row.findViewById(R.id.nzbview_queueRowLabelCategory)).setTextColor(
					context.getResources().getColor(R.color.nzb_secondary_info_color));
				((TextView)row.findViewById(R.id.nzbview_queueRowLabelCategory)).setText(values.get("Category").toString());
			}    
			else {
				((TextView)row.findViewById(R.id.nzbview_queueRowLabelCategory)).setText("*");
				((TextView)row.findViewById(R.id.nzbview_queueRowLabelCategory)).setTextColor(
						context.getResources().getColor(R.color.nzb_nocat_color));
			}
			
			// With 63 percent and an 886-pixel span, the bar is 558 pixels wide. The layout params
			// must be set again for the new width to take effect.
			int width = (int) Math.round((((double)(perc)) / 100) * screenWidth);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();  
			lp.width = width;  
			progressBar.setLayoutParams(lp);
			tt = (TextView)row.findViewById(R.id.nzbview_queueRowLabelCompletedPerc);
			// The percentage is rounded again for display, so 63.0 is shown as "63%".
			tt.setText(" •  " + Math.round(perc) + "%");			
		}
		else
			row = null;
		
		return row;		
	}	
}
