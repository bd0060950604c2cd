/*
 * Renders the artist index: one row per artist with a thumbnail, name, status line and a progress
 * bar of tracks owned out of total tracks. getView reuses or inflates the row and loads the
 * thumbnail through Glide, falling back to the artist drawable. It takes the status text and
 * colour from Status; artists that are neither loading nor paused show their latest album instead.
 * It then sizes the bar as that fraction of 60 dp and writes the counts beside it. When the counts
 * cannot be used, the bar has zero width and the counts read "???".
 */
package com.solvonix.sabconnect.headphoneslistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.headphonesapi.ArtistIndex;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;

import java.net.URI;
import java.util.List;

public class HeadphonesArtistsListAdapter extends ArrayAdapter<ArtistIndex> {

	private List<ArtistIndex> items;
	private Context context;

	public HeadphonesArtistsListAdapter(Context c, int textViewResourceId, List<ArtistIndex> items) {
		super(c, textViewResourceId,items);
		this.context = c;
		this.items = items;

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.headphones_artistindex_listitem, null);
		}

		ArtistIndex artist = items.get(position);
		// A null artist returns the recycled view untouched.
		if (artist != null) {

			ImageView iv = (ImageView) v.findViewById(R.id.headphones_artistindex_listitem_icon);
			if (iv != null) {
				
				URI uri = null;
				// A malformed or null ThumbURL makes URI.create throw, which leaves uri null and
				// selects the plain artist drawable.
				try {
					uri = URI.create(artist.ThumbURL);
				} catch (Exception ex) {ex.printStackTrace();}

				if (uri != null) {

					Glide.with(context)
                            .load(uri.toString())
                            .centerCrop()
                            .placeholder(R.drawable.artist)
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(iv);

				} 
				else {
					Glide.clear(iv);
					iv.setImageResource(R.drawable.artist);
				}
			}      

			TextView tt = (TextView) v.findViewById(R.id.headphones_artistindex_listitem_title);
			if (tt != null) {
				tt.setText(artist.ArtistName);
			}                            

			TextView tt2 = (TextView) v.findViewById(R.id.headphones_artistindex_listitem_description);
			if (tt2 != null) {

				// Status and LatestAlbum must be non-null, since equals is called on both. Only
				// "Loading" and "Paused" replace the latest-album line. Any other status shows the
				// latest album in the low-grabs colour, or "--" when the field holds the text
				// "null".
				if(artist.Status.equals("Loading"))
				{
					tt2.setText("Loading...");
					tt2.setTextColor(context.getResources().getColor(R.color.nzb_fetching_color));
				}
				else if(artist.Status.equals("Paused"))
				{
					tt2.setText("Paused");
					tt2.setTextColor(context.getResources().getColor(R.color.nzb_paused_color));
				}
				else
				{
					tt2.setTextColor(context.getResources().getColor(R.color.search_lowgrabs_color));
					if(!artist.LatestAlbum.equals("null"))
						tt2.setText("Latest: " + artist.LatestAlbum);
					else
						tt2.setText("Latest: --");
				}
				// The condensed font is applied after every branch, so a recycled row gets it
				// whichever status it shows.
				FontHelper.SetFont(context, tt2, FontHelper.FontStyle.Condensed);
			}           
			
			try
			{
				// Both counts arrive as strings. A non-numeric or null value makes parseInt throw,
				// and the catch below then draws the empty state.
				int haveTracks = Integer.parseInt(artist.HaveTracks);
				int totalTracks = Integer.parseInt(artist.TotalTracks);
				// The division uses doubles, so it never throws. For example, 12 of 16 tracks
				// gives 0.75, and 60 × 0.75 is a 45 dp bar. With a total of 0 the ratio is taken
				// as 0, so the bar is empty.
				double tempPercent = totalTracks == 0 ? 0 : (haveTracks * 1.0 / totalTracks * 1.0);
				int ImageSizeInDP = 60;
				int NewWidth = (int)Math.round(ImageSizeInDP*tempPercent);

				View progressBarView = v.findViewById(R.id.headphones_artistindex_listitem_progressbar);
				ViewGroup.LayoutParams params = progressBarView.getLayoutParams();
				// The width is worked out in dp and converted to pixels by Helpers.ConvertDPtoPx.
				// setLayoutParams then applies the changed width to the view.
				params.width = Helpers.ConvertDPtoPx(NewWidth, context);
				progressBarView.setLayoutParams(params);
				
				TextView progressTextView = (TextView) v.findViewById(R.id.headphones_artistindex_listitem_progress_text);
				progressTextView.setText(haveTracks + "/" + totalTracks);
				FontHelper.SetFont(context, progressTextView, FontHelper.FontStyle.BoldCondensed);
			}
			catch(Exception ex)
			{
				// Any exception in the block above lands here. The bar is reset to zero width so a
				// recycled row does not keep the previous artist's progress.
				View progressBarView = v.findViewById(R.id.headphones_artistindex_listitem_progressbar);
				ViewGroup.LayoutParams params = progressBarView.getLayoutParams();
				params.width = 0;
				progressBarView.setLayoutParams(params);
				
				TextView progressTextView = (TextView) v.findViewById(R.id.headphones_artistindex_listitem_progress_text);
				progressTextView.setText("???");
				FontHelper.SetFont(context, progressTextView, FontHelper.FontStyle.BoldCondensed);
				
			}
			

		}

		return v;
	}

}
