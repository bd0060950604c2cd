/*
 * Fills a grid of show posters. Each cell caches its image and title views in a ViewHolder stored
 * as the view's tag. When a show has no poster URL but its cache flag says a poster exists, the
 * URL is fetched through the SickBeard API. Picasso then loads it into the image view with the
 * title hidden. Otherwise a built-in poster drawable is shown with the show name over it.
 */
package com.solvonix.sabconnect.sickbeardlistadapters;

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
import com.solvonix.sabconnect.helpers.PicassoHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.sickbeard.Show;
import org.sickbeard.SickBeard;

public class Sickbeard_ShowGridListAdapter extends ArrayAdapter<Show> {

    private ArrayList<Show> items;
    Picasso picasso;
    SickBeard sickbeardApi;

    private Context context;

	/**
	 * Reassigned on every getView call to the holder of the cell being filled.
	 */
	ViewHolder holder;
	static class ViewHolder {
		ImageView iv;
		TextView title;
	}

	public Sickbeard_ShowGridListAdapter(Context c, int textViewResourceId, ArrayList<Show> items, SickBeard sbApi) {
		super(c, textViewResourceId, items);

        this.context = c;
        this.items = items;
        this.sickbeardApi = sbApi;
        // The Picasso instance comes from PicassoHelper's SickBeard loader, built once per
        // adapter.
        this.picasso = PicassoHelper.getSickbeardImageLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.nzbdrone_gridposter_item, null);
            holder = new ViewHolder();
            holder.iv = (ImageView) v.findViewById(R.id.sickbeard_gridposter_image);
            holder.title = (TextView) v.findViewById(R.id.sickbeard_showbanner_gridposter_title);
            v.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        Show show = items.get(position);
        if (show != null)
        {
        	TextView tt = holder.title;
        	String posterUrl = show.posterUrl;
        	try {
        		// The API lookup is tried only when the cache flag is set; any exception is
        		// printed and posterUrl stays null, which leads to the fallback branch.
        		if (posterUrl == null && show.cache.poster)
        			posterUrl = sickbeardApi.showGetPoster(show.id).toString();
        	} catch (Exception e) {e.printStackTrace();}

            // Both a URL and the cache flag are required, so a show with a URL but no cached
            // poster still gets the placeholder.
            if(posterUrl != null && show.cache.poster)
        	{
        		tt.setVisibility(View.GONE);
        		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. fit() with
        		// centerCrop() scales the poster to fill the cell's bounds, cropping any overflow.
        		picasso.load(posterUrl)
        			.config(Bitmap.Config.RGB_565)
        			.fit()
        			.centerCrop()
        			.into(holder.iv);
        	}
        	else
        	{
        		// Without a poster, the placeholder image is set and the show name is made visible
        		// over it.
        		holder.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.poster));
	            tt.setVisibility(View.VISIBLE);
	            tt.setText(show.showName);
	            FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
        	}
        }
        return v;
	}
}
