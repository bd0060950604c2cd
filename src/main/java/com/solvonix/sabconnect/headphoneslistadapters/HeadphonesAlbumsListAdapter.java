/*
 * Renders an artist's albums as rows with a cover thumbnail, a title and a coloured status line.
 * getView reuses or inflates the row. It loads the thumbnail through Glide when ThumbURL parses as
 * a URI and otherwise shows the built-in album drawable. The title is set in the Roboto Light face
 * that the constructor created once, so the font asset is not read for each row. Known statuses
 * map to a fixed label and colour; any other status is printed as-is in grey.
 */
package com.solvonix.sabconnect.headphoneslistadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.headphonesapi.ArtistAlbum;

import java.net.URI;
import java.util.List;

public class HeadphonesAlbumsListAdapter extends ArrayAdapter<ArtistAlbum> {

	private List<ArtistAlbum> items;
	private Context context;
	Typeface robotoLightFontType;
	
	public HeadphonesAlbumsListAdapter(Context c, int textViewResourceId, List<ArtistAlbum> items) {
		super(c, textViewResourceId,items);
		this.context = c;
		this.items = items;
		robotoLightFontType = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// Inflation happens only when there is no recycled row to reuse.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.headphones_artist_detail_album_listitem, null);
		}

		ArtistAlbum album = items.get(position);
		// A null album leaves the recycled view exactly as the previous row left it.
		if (album != null) {

			ImageView iv = (ImageView) v.findViewById(R.id.headphones_artist_detail_album_listitem_icon);
			if (iv != null) {
				URI uri = null;
				// URI.create throws on text that is not a valid URI and on a null ThumbURL. Either
				// case leaves uri null, so the row falls back to the static album drawable.
				try {
					uri = URI.create(album.ThumbURL);
				} catch (Exception ex) {ex.printStackTrace();}

				if (uri != null) {

					// Glide shows the album drawable while loading and crops the image to fill the
					// view. With DiskCacheStrategy.ALL it keeps both the source and the
					// transformed image on disk.
					Glide.with(context)
                            .load(uri.toString())
                            .centerCrop()
                            .placeholder(R.drawable.album)
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(iv);

				} else iv.setImageResource(R.drawable.album);
			}      

			TextView tt = (TextView) v.findViewById(R.id.headphones_artist_detail_album_listitem_title);
			if (tt != null) {
				tt.setText(album.AlbumTitle);
				tt.setTypeface(robotoLightFontType);
			}                            

			TextView tt2 = (TextView) v.findViewById(R.id.headphones_artist_detail_album_listitem_description);
			if (tt2 != null) {

				// Status has equals called on it, so it must be non-null. For example, "Wanted"
				// gets the wanted colour, while an unlisted value such as "Ignored" falls to the
				// last branch unchanged.
				if(album.Status.equals("Skipped"))
				{
					tt2.setText("Skipped");
					tt2.setTextColor(context.getResources().getColor(R.color.sickbeard_skipped_color));
				}
				else if(album.Status.equals("Wanted"))
				{
					tt2.setText("Wanted");
					tt2.setTextColor(context.getResources().getColor(R.color.sickbeard_wanted_color));
				}
				else if(album.Status.equals("Snatched"))
				{
					tt2.setText("Snatched");
					tt2.setTextColor(context.getResources().getColor(R.color.sickbeard_snatched_color));
				}
				else if(album.Status.equals("Downloaded"))
				{
					tt2.setText("Downloaded");
					tt2.setTextColor(context.getResources().getColor(R.color.sickbeard_downloaded_color));
				}
				else
				{
					tt2.setTextColor(context.getResources().getColor(R.color.ics_gray));
					tt2.setText(album.Status);
				}

			}           
		}

		return v;
	}

}
