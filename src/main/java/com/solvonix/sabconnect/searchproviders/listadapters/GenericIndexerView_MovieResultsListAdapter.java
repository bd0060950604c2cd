/*
 * Renders newznab search results as movie rows with Picasso-loaded cover art, a title, the year
 * and release details cut from the release title, size, age, comments, rating and grabs. Child
 * views are found once per inflated row and kept in a ViewHolder tagged on it. Optional parts are
 * set VISIBLE or GONE on every call because a recycled row keeps its last item's state.
 */
package com.solvonix.sabconnect.searchproviders.listadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.PicassoTrustAll;
import com.solvonix.sabconnect.newznabapi.NewznabItem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class GenericIndexerView_MovieResultsListAdapter extends ArrayAdapter<NewznabItem> {

	private ArrayList<NewznabItem> items;
	private Context context;
	ViewHolder holder;
	/**
	 * When true and the item has a non-empty IMDbTitle, the title is built from the whole item
	 * instead of the raw release title.
	 */
	boolean useImdbTitles = true;
	static class ViewHolder {
	    ImageView iv;
		TextView grabs;
		TextView title;
		TextView description;
		TextView year;
		TextView size;
		TextView time;
		TextView rating;
		TextView comments;
		View bottom_bar;
		ImageView starImage;
		ImageView commentsImage;
	}
	
	public GenericIndexerView_MovieResultsListAdapter(Context c, int textViewResourceId, ArrayList<NewznabItem> items) {
		super(c, textViewResourceId, items);
		this.context = c;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if(v == null){
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.generic_indexer_results_movie_listitem, null);
			
			holder = new ViewHolder();
			holder.iv = (ImageView) v.findViewById(R.id.generic_indexer_results_standard_listitem_icon);
			holder.title = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_title);
			holder.description = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_description);
			holder.year = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_year);
			holder.size = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_size);
			holder.time = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_time);
			holder.commentsImage = (ImageView) v.findViewById(R.id.generic_indexer_results_standard_listitem_commentsimage);
			holder.comments = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_comments);
			holder.starImage = (ImageView) v.findViewById(R.id.generic_indexer_results_standard_listitem_starimage);
			holder.rating = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_rating);
			holder.grabs = (TextView) v.findViewById(R.id.generic_indexer_results_standard_listitem_grabs);
			holder.bottom_bar = (View) v.findViewById(R.id.generic_indexer_results_standard_listitem_bottombar_bg);
			
			v.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
			// Cancels any cover load still pending for the reused ImageView, so a slow earlier
			// load cannot paint the previous item's art into this row.
			PicassoTrustAll.getInstance(context).cancelRequest(holder.iv);
		}
			
		NewznabItem nItem = this.items.get(position);
		if(nItem != null){

			// Without a cover URL the no-art drawable is set directly; RGB_565 uses two bytes per
			// pixel rather than four.
			if (nItem.CoverUrl != null && nItem.CoverUrl.length() > 0)
			{
				PicassoTrustAll.getInstance(context)
				.load(nItem.CoverUrl)
				.fit()
				.placeholder(R.drawable.cp_bg_scaler)
				.config(Bitmap.Config.RGB_565)
				.into(holder.iv);
			}
			else
				holder.iv.setImageResource(R.drawable.cp_bg_scaler_noart);
			
			
			TextView textView = holder.title;
			if(textView != null){
				if (useImdbTitles && nItem.IMDbTitle != null && nItem.IMDbTitle.length() > 0)
					textView.setText(Helpers.ParseSexyMovieTitle(nItem));
				else
					textView.setText(Helpers.ParseSexyMovieTitle(nItem.Title));
			}
			
			// Matches years 1900 to 2099. After dots become spaces the title is split on years:
			// "Some.Movie.(2010).720p" gives "Some Movie (" and ") 720p", and the second piece
			// loses its ")" to become "720p". A title ending in its year splits into one piece, as
			// split drops trailing empty strings, so the description is blank.
			String pattern = "19\\d{2}|20\\d{2}";
			String output = nItem.Title.replace(".", " ");
			
			Pattern splitter = Pattern.compile(pattern);
			String[] result  = splitter.split(output);
			
			//description is whatever follows the year in the title
			textView = holder.description;
			FontHelper.SetFont(context, textView, FontHelper.FontStyle.Condensed);
			
			if (result.length > 1)
			{
				output = result[1];
				// A piece that is a single character once trimmed, such as ")", is dropped
				// entirely.
				if (output.trim().length() > 1 && output.startsWith(")"))
					output = output.substring(1);
				else if (output.trim().length()==1)
					output = "";
				
				output = output.trim();
				textView.setText(output);
			}
			else
				textView.setText("");
			
			output = "";
			String pattern2 = "19\\d{2}|20\\d{2}";
			Pattern splitter2 = Pattern.compile(pattern2);
			
			
			textView = holder.year;
			
			// Takes only the first year found and prefixes a space, so "Some Movie 2010 1080p"
			// shows " 2010"; no year leaves the field empty.
			Matcher regexMatcher2 = splitter2.matcher((nItem.Title).replace(".", " "));
			if (regexMatcher2.find()) {
				output = output + " " + regexMatcher2.group(0) + "";
			}
			textView.setText(output);
			FontHelper.SetFont(context, textView, FontHelper.FontStyle.Condensed);
			
			textView = holder.size;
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
			
			textView = holder.time;
			if(textView != null){
				// Age is measured from 15 minutes after PubDate: posted 10:00 and viewed 10:40
				// gives 25 m. A negative span is clamped to 0 m, and whole units truncate, so 90
				// minutes shows 1 hr and 50 hours shows 2 d.
				DateTime timePosted = new DateTime(nItem.PubDate);
				DateTime now = new DateTime();
				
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
			
			textView = holder.comments;
			ImageView imageView;
			
			// The comment icon and count show only when Comments parses to a positive integer;
			// otherwise both are GONE so they take no space.
			if (nItem.Comments != null && nItem.Comments.length() > 0 && Integer.parseInt(nItem.Comments)>0)
			{
				imageView = holder.commentsImage;
				imageView.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				
				if(textView != null){
					textView.setText(nItem.Comments);
				}
			}
			else
			{
				imageView = holder.commentsImage;
				imageView.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
			}
			
			textView = holder.rating;
			// A rating of "0" is treated like a missing one and hides the star and text.
			if (nItem.Rating != null && nItem.Rating.length() > 0 && !nItem.Rating.equals("0"))
			{
				imageView = holder.starImage;
				imageView.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
		
				if(textView != null){
					textView.setText(nItem.Rating);
				}
			}
			else
			{
				imageView = holder.starImage;
				imageView.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
			}

			textView = holder.grabs;
			// Colour is high from 100 grabs, medium from 10 and low below, reset on each call
			// since a recycled row keeps its last colour.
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
				textView.setVisibility(View.GONE);
		}
		
		return v;
	}
}
