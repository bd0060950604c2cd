/*
 * Renders search results as rows with an icon, a title and a description. getView reuses or
 * inflates the row. It picks the album drawable when Type is "Album" and the artist drawable for
 * any other type. It then copies Title and Description into their views.
 */
package com.solvonix.sabconnect.headphoneslistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.headphones.SearchResultItem;

import java.util.List;

public class HeadphonesSearchResultsListAdapter extends ArrayAdapter<SearchResultItem> {
	
	private List<SearchResultItem> items;
	private Context context;

	public HeadphonesSearchResultsListAdapter(Context c, int textViewResourceId, List<SearchResultItem> items) {
		super(c, textViewResourceId,items);
		this.context = c;
		this.items = items;

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// A new row is inflated only when the list offers no recycled view.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.headphones_add_results_listitem, null);
		}

		SearchResultItem item = items.get(position);
		// A null item returns the recycled view with its previous contents.
		if (item != null) {
			
			// Type must be non-null for equals. The icon is set in both branches, so a recycled
			// row never keeps the previous result's picture.
			if(item.Type.equals("Album"))
				((ImageView)v.findViewById(R.id.headphones_add_results_listitem_icon)).setImageResource(R.drawable.album);
			else
				((ImageView)v.findViewById(R.id.headphones_add_results_listitem_icon)).setImageResource(R.drawable.artist);
			

			TextView tt = (TextView) v.findViewById(R.id.headphones_add_results_listitem_title);
			if (tt != null) {
				tt.setText(item.Title);
			}                            

			TextView tt2 = (TextView) v.findViewById(R.id.headphones_add_results_listitem_description);
			if (tt2 != null) {
				tt2.setText(item.Description);
			}           
		}

		return v;
	}

}
