/*
 * Fills a grid of series posters using a Picasso loader obtained once from PicassoHelper. Each
 * cell keeps its image and title views in a ViewHolder stored in the row tag. A series with a
 * poster URL shows only the image. One without a URL shows a bundled placeholder with the title
 * text drawn on it.
 */
package com.solvonix.sabconnect.nzbdronelistadapters;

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
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;
import com.solvonix.sabconnect.nzbdroneapi.Series;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NZBDrone_ShowGridListAdapter extends ArrayAdapter<Series> {

    private ArrayList<Series> items;
    Picasso picasso;
    
    private Context context;
    
	ViewHolder holder;
	static class ViewHolder {
		ImageView iv;
		TextView title;
	}
	
	public NZBDrone_ShowGridListAdapter(Context c, int textViewResourceId, ArrayList<Series> items) {
		super(c, textViewResourceId, items);
		
        this.context = c;
        this.items = items;
        // The loader is obtained once per adapter and shared by all cells.
        this.picasso = PicassoHelper.getSonarrImageLoader(context);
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

        Series show = items.get(position);
        if (show != null) 
        {
        	TextView tt = holder.title;
            
            // A non-empty poster URL hides the title. The image is decoded as RGB_565, which uses
            // two bytes per pixel instead of four, and is resized to the view's size and
            // center-cropped.
            if(!NzbDroneAPI.GetImageTypeFromSeries(show, NzbDroneAPI.ImageType.poster).isEmpty())
        	{
        		picasso.load(NzbDroneAPI.GetImageTypeFromSeries(show, NzbDroneAPI.ImageType.poster))
        			.config(Bitmap.Config.RGB_565)
        			.fit()
        			.centerCrop()
        			.into(holder.iv);
        		tt.setVisibility(View.GONE);
        	}
        	else
        	{
        		// Cancelling stops a pending poster load from a previous series on this recycled
        		// view from later replacing the placeholder.
        		picasso.cancelRequest(holder.iv);
        		holder.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.poster));
	            tt.setVisibility(View.VISIBLE);
	            tt.setText(show.getTitle());
	            // The font is applied on each call, because the title view is reused across
	            // series.
	            FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
        	}
            
        }
        return v;
	}	
}
