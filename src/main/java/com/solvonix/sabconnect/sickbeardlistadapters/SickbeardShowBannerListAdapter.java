/*
 * Builds show banner rows and supports fast-scroll section indexing by first letter. The
 * constructor walks the items once, drops a leading "The " from each title, and fills three maps
 * that later calls only read, so they reflect the list as it was passed in. Each row is sized to a
 * ninth of the screen height. Banners load through the Picasso instance from PicassoHelper, with
 * the bundled banner drawable as placeholder and fallback.
 */
package com.solvonix.sabconnect.sickbeardlistadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.PicassoHelper;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.sickbeard.Show;
import org.sickbeard.SickBeard;

public class SickbeardShowBannerListAdapter extends ArrayAdapter<Show> implements SectionIndexer {
	/**
	 * Maps the first position of each new letter to that letter. Insertion order matches section
	 * numbering, so getSections returns an array whose index is the section number.
	 */
	private LinkedHashMap<Integer, String> sectionList = new LinkedHashMap<Integer, String>();
	/**
	 * Maps every position to a section index.
	 */
	private HashMap<Integer, Integer> sectionPositions = new HashMap<Integer, Integer>();
	/**
	 * Maps each section index to the first position of that section.
	 */
	private HashMap<Integer, Integer> positionsForSection = new HashMap<Integer, Integer>();
	
	private Context context;
	private ArrayList<Show> items;
	SickBeard sickbeardApi;
	int height, width;
	/**
	 * Row height is the screen height divided by this count using integer division: a 1920-pixel
	 * screen gives 213-pixel rows.
	 */
	int numOfBanners = 9;
	Picasso picasso;

	public SickbeardShowBannerListAdapter(Context c, int textViewResourceId, ArrayList<Show> items, SickBeard sbApi) {
		super(c, textViewResourceId, items);
		context = c;
		this.items = items;
		sickbeardApi = sbApi;
		picasso = PicassoHelper.getSickbeardImageLoader(context);
		if(items != null && items.size() > 0) {
			for(int i = 0; i < items.size(); i++) {				
					String title = items.get(i).showName;
					if(title.startsWith("The "))
						title = title.substring(4);
					// Example: "The Wire" becomes "Wire", giving "W". Given "Alpha", "The Bravo"
					// and "Bones", sections are A at 0 and B at 1, sectionPositions is {0:0, 1:1,
					// 2:1}, and positionsForSection is {0:0, 1:1}.
					String startchar = title.substring(0, 1).toUpperCase();
					if(startchar != null && !sectionList.containsValue(startchar)) {
						sectionList.put(i, startchar);	
						positionsForSection.put(sectionList.size()-1, i);
					}
					// Each position maps to the most recently created section, so it matches its
					// own letter only when items are sorted by the stripped title.
					sectionPositions.put(i, sectionList.size()-1);
			}
		}


		Point point = Helpers.GetScreenSize(context);
		height = point.y;
		width = point.x;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// The holder caches child lookups per inflated view. The fixed heights are set only here
		// because recycled views keep them.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sickbeard_showbanner_listitem, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) v.findViewById(R.id.sickbeard_showbanner_listitem_banner);
			holder.activeIV = (ImageView) v.findViewById(R.id.sickbeard_showbanner_listitem_banner_monitoredflag);
			holder.title = (TextView) v.findViewById(R.id.sickbeard_showbanner_listitem_banner_title);
			holder.season = (TextView) v.findViewById(R.id.sickbeard_showbanner_listitem_banner_season);
			holder.bg = v.findViewById(R.id.sickbeard_showbanner_listitem_blackbg);
			holder.bggradient = v.findViewById(R.id.sickbeard_showbanner_listitem_blackbggradient);
			holder.layout = (RelativeLayout) v.findViewById(R.id.sickbeard_showbanner_listitem_layout);
			v.setTag(holder);
			if(holder.layout != null && holder.layout.getLayoutParams() != null)
				holder.layout.getLayoutParams().height = height / numOfBanners;
			holder.bg.getLayoutParams().height =height / numOfBanners;
			holder.bggradient.getLayoutParams().height =height / numOfBanners;
		} else
			holder = (ViewHolder)convertView.getTag();
		Show show = items.get(position);
		if (show != null) {
			holder.title.setText(show.showName);
			// A banner is requested only when the show's cache reports one. Otherwise the pending
			// Picasso request on the recycled view is cancelled first, so an earlier row's banner
			// cannot land on this row.
			if (holder.iv != null && show.cache.banner) {
				URI uri = null;
				try {
					uri = sickbeardApi.showGetBanner(show.id);
				} catch (Exception e) {
					e.printStackTrace();
					holder.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.banner));
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(show.showName);
				}
				holder.iv.getLayoutParams().height = height/numOfBanners;
				
				try {
					// fit() scales the image to the view bounds, and RGB_565 uses two bytes per
					// pixel instead of the default four.
					picasso.load(uri.toString())
					.placeholder(R.drawable.banner)
					.fit()
					.config(Bitmap.Config.RGB_565)
					.into(holder.iv);
				} catch(Exception e) {
					e.printStackTrace();
					picasso.cancelRequest(holder.iv);
					holder.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.banner));
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(show.showName);
				}				
			} else {
				picasso.cancelRequest(holder.iv);
				holder.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.banner));
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(show.showName);
			}
			// A paused show gets the x icon, and any other show gets the checkmark.
			if(show.paused)
				holder.activeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.x));
			else
				holder.activeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.checkmark));


			if(holder.season != null) {
				if(show.network != null)
					holder.season.setText(show.network);
			}
		}
		return v;
	}

	@Override
	public int getPositionForSection(int section) {		
		// A section with no recorded position falls back to position 0.
		return positionsForSection.get(section) != null ? positionsForSection.get(Integer.valueOf(section)) : 0;

	}

	@Override
	public int getSectionForPosition(int position) {
		// A position with no recorded section falls back to section 0.
		return sectionPositions.get(position) != null ? sectionPositions.get(position) : 0;
	}

	@Override
	public Object[] getSections() {
		return sectionList.values().toArray();
	}

	static class ViewHolder {
		ImageView iv;
		ImageView activeIV;
		TextView title;
		TextView season;
		View bg;
		View bggradient;
		RelativeLayout layout;
	}
}
