/*
 * Fills a list with one row per string in the supplied list. Each call to getView inflates a new
 * row, shows the string as the row's title, stores it as the row's tag, and picks an icon by
 * comparing the string with the known service names or "Exit". getItem and getItemId read from the
 * same list, and the id is simply the position.
 */
package com.solvonix.sabconnect.GlobalListAdapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.R;

import java.util.ArrayList;

public class BackButtonMenuListAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * Held by reference as the caller passed it, so later changes to that list show up in getCount
	 * and getView.
	 */
	private final ArrayList<String> mItems;
	
	public BackButtonMenuListAdapter(Context context, ArrayList<String> items) {
		mContext = context;
		mItems = items;
	}
	
	@Override
	public int getCount() {	return mItems.size();}

	@Override
	public CharSequence getItem(int position) { return mItems.get(position);}

	@Override
	public long getItemId(int position) {return position;	}

	@Override
	public boolean hasStableIds() { return true;	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 
		// Each call builds a fresh row and ignores convertView.
		View listItem = View.inflate(mContext, R.layout.backbutton_menu_listitem, null);
		
		TextView tv = null;
		tv = (TextView) listItem.findViewById(R.id.backbutton_listitem_title);
		tv.setText((mItems.get(position)));
		// The tag holds the row's own string, so code holding the row view can tell which entry it
		// shows without knowing the position.
		listItem.setTag(mItems.get(position));
		
		// The match uses equals, so it is exact and case-sensitive, and the first matching name
		// wins. A string that matches no name gets no icon set here. A null entry would throw at
		// this line.
		if(mItems.get(position).equals(GlobalSettings.NAME_SABNZBD))
			((ImageView)listItem.findViewById(R.id.backbutton_listitem_icon)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.sab2_128));
		else if(mItems.get(position).equals(GlobalSettings.NAME_NZBGET))
			((ImageView)listItem.findViewById(R.id.backbutton_listitem_icon)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.nzbget_icon));
		else if(mItems.get(position).equals(GlobalSettings.NAME_SEARCH))
			((ImageView)listItem.findViewById(R.id.backbutton_listitem_icon)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.search_icon));
		else if(mItems.get(position).equals(GlobalSettings.NAME_SICKBEARD))
			((ImageView)listItem.findViewById(R.id.backbutton_listitem_icon)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.sickbeard_logo));
		else if(mItems.get(position).equals(GlobalSettings.NAME_NZBDRONE))
			((ImageView)listItem.findViewById(R.id.backbutton_listitem_icon)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.nzbdrone_icon));
		else if(mItems.get(position).equals(GlobalSettings.NAME_COUCHPOTATO))
			((ImageView)listItem.findViewById(R.id.backbutton_listitem_icon)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.cplogo));
		else if(mItems.get(position).equals(GlobalSettings.NAME_HEADPHONES))
			((ImageView)listItem.findViewById(R.id.backbutton_listitem_icon)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.headphoneslogo));
		else if(mItems.get(position).equals("Exit"))
			((ImageView)listItem.findViewById(R.id.backbutton_listitem_icon)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.exit));
			
		return listItem;
	}
	
	
}
