/*
 * Renders newznab search results as plain rows: an icon picked from the item's category, the raw
 * release title, size, age, comment count, rating and grab count. Each call looks up every child
 * view by ID again, inflating the row layout only when no recycled view is supplied. Optional
 * parts are set VISIBLE or GONE on every call because a recycled row keeps whatever its last item
 * left.
 */
package com.solvonix.sabconnect.searchproviders.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.newznabapi.NewznabHelper;
import com.solvonix.sabconnect.newznabapi.NewznabItem;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class GenericIndexerView_StandardResultsListAdapter extends ArrayAdapter<NewznabItem> {

	private ArrayList<NewznabItem> items;
	private Context context;
	
	public GenericIndexerView_StandardResultsListAdapter(Context c, int textViewResourceId, ArrayList<NewznabItem> items) {
		super(c, textViewResourceId, items);
		this.context = c;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if(v == null){
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.generic_indexer_results_standard_listitem, null);
		}
		
		// A null entry leaves the recycled row showing its earlier item.
		NewznabItem nItem = this.items.get(position);
		if(nItem != null){
			
			ImageView iv = (ImageView) v.findViewById(R.id.generic_indexer_results_standard_listitem_icon);
			if(iv != null){
				iv.setImageResource(NewznabHelper.GetIconForCategoryId(nItem.Category));
			}
			
			TextView textView = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_title);
			if(textView != null){
				// The raw release title is shown as-is, without IMDb or title parsing.
				textView.setText(nItem.Title);
			}
			
			textView = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_size);
			if(textView != null){
				try
				{
					// Size is parsed as a byte count; a null or non-numeric value throws and shows
					// "???".
					textView.setText(Helpers.GetStringSizeFromBytes(Double.parseDouble(nItem.Size)));
				}
				catch(Exception ex)
				{
					textView.setText("???");
				}
			}
			
			textView = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_time);
			if(textView != null){
				DateTime now = new DateTime();
				// Age counts from 15 minutes after PubDate, so posted 10:00 and viewed 11:30 gives
				// 75 minutes, shown as 1 hr; under an hour shows minutes, clamped at 0 when the
				// shifted time is still ahead, and a day or more shows whole days.
				DateTime timePosted = new DateTime(nItem.PubDate);
				//shift the posted time by 15 minutes
				timePosted = timePosted.plusMinutes(15);				
				Duration dur = new Duration(timePosted, now);
				
				String timePostedString = "";
				if (dur.getStandardMinutes() < 60)
					timePostedString = Math.max(0, dur.getStandardMinutes()) + " m";
				else if (dur.getStandardHours() < 24)
					timePostedString = dur.getStandardHours() + " hr";
				else	
					timePostedString = dur.getStandardDays() + " d";
				
				textView.setText(timePostedString);
			}
			
			ImageView commentsImage;
			textView = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_comments);
			// Comment icon and count appear only when Comments parses to a positive integer;
			// otherwise both are GONE and take no space.
			if (nItem.Comments != null && nItem.Comments.length() > 0 && Integer.parseInt(nItem.Comments)>0)
			{
				commentsImage = (ImageView) v.findViewById(R.id.generic_indexer_results_standard_listitem_commentsimage);
				commentsImage.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				
				if(textView != null){
					textView.setText(nItem.Comments);
				}
			}
			else
			{
				commentsImage = (ImageView) v.findViewById(R.id.generic_indexer_results_standard_listitem_commentsimage);
				commentsImage.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
			}
			
			ImageView starImage;
			textView = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_rating);
			// Any non-empty rating, "0" included, shows the star and the text.
			if (nItem.Rating != null && nItem.Rating.length() > 0)
			{
				starImage = (ImageView) v.findViewById(R.id.generic_indexer_results_standard_listitem_starimage);
				starImage.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
		
				if(textView != null){
					textView.setText(nItem.Rating);
				}
			}
			else
			{
				starImage = (ImageView) v.findViewById(R.id.generic_indexer_results_standard_listitem_starimage);
				starImage.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
			}

			
			textView = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_grabs);
			// Count 1 reads "1 grab", larger counts "N grabs"; colour is high from 100, medium
			// from 10 to 99 and low from 1 to 9, set each call since a recycled row keeps its last
			// colour.
			if (nItem.Grabs != null && nItem.Grabs.length() > 0 && Integer.parseInt(nItem.Grabs) > 0)
			{
				textView.setVisibility(View.VISIBLE);
				if(textView != null){
					Integer count = Integer.parseInt(nItem.Grabs);
					if (count == 1)
						textView.setText(nItem.Grabs + " grab");
					else
						textView.setText(nItem.Grabs + " grabs");
					
					if (count >= 100)
						textView.setTextColor(context.getResources().getColor(R.color.search_highgrabs_color));
					else if (count >= 10)
						textView.setTextColor(context.getResources().getColor(R.color.search_medgrabs_color));
					else
						textView.setTextColor(context.getResources().getColor(R.color.search_lowgrabs_color));
				}
			}
			else
				((TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_grabs)).setVisibility(View.GONE);
		}
		
		return v;
	}
}
