/*
 * Turns a list of newznab categories into list rows, each showing an icon picked from the
 * category's ID and its name in a bold condensed font. getView reuses a recycled row when the list
 * supplies one and inflates the row layout only when it does not, then refills the icon and title
 * by position.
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
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.newznabapi.NewznabHelper;
import com.solvonix.sabconnect.newznabapi.NewznabServerProperties;
import com.solvonix.sabconnect.newznabapi.NewznabServerProperties.NewznabCategory;

import java.util.ArrayList;

public class GenericIndexerView_DirListAdapter extends ArrayAdapter<NewznabServerProperties.NewznabCategory> {

	private ArrayList<NewznabCategory> items;
	private Context context;
	
	public GenericIndexerView_DirListAdapter(Context c, int textViewResourceId, ArrayList<NewznabCategory> items) {
		super(c, textViewResourceId, items);
		this.context = c;
		// getView reads rows from this same list by position, so it must stay the list handed to
		// the superclass, which supplies the row count.
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if(v == null){
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.nzbmatrix_dirlistitem, null);
		}
		
		NewznabCategory directoryItem = this.items.get(position);
		if(directoryItem != null){
			ImageView iv = (ImageView) v.findViewById(R.id.nzbmatrix_dirlistitem_icon);
			if(iv != null){
				iv.setImageResource(NewznabHelper.GetIconForCategoryId(directoryItem.ID));
			}
			
			TextView tt = (TextView) v.findViewById(R.id.nzbmatrix_dirlistitem_title);
			if(tt != null){
				tt.setText(directoryItem.Name);
				FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
			}
		}
		
		return v;
	}
}
