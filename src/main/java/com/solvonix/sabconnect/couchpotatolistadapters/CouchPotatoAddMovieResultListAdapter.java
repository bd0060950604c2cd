/*
 * Binds movie search results into list rows, reusing a recycled row view when the list offers one.
 * Each row shows a poster loaded through Glide, plus the original title, year and plot of the
 * InfoJson at that position, read from the same list handed to ArrayAdapter.
 */
package com.solvonix.sabconnect.couchpotatolistadapters;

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
import com.solvonix.sabconnect.cp.api.InfoJson;

import java.util.ArrayList;

public class CouchPotatoAddMovieResultListAdapter extends ArrayAdapter<InfoJson> {
    private Context context;
    private ArrayList<InfoJson> items;

    /**
     * Keeps the caller's list itself rather than a copy, so getView reads whatever the list holds
     * at the moment a row is drawn.
     */
    public CouchPotatoAddMovieResultListAdapter(Context c, int textViewResourceId, ArrayList<InfoJson> items) {
        super(c, textViewResourceId, items);
        context = c;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Inflates only when no recycled view is given. A reused view still holds the previous
        // row's image and text until the code below overwrites them.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.couchpotato_addmovie_result_listitem, null);
        }

        InfoJson o = items.get(position);
        if (o != null)
        {
            ImageView iv = (ImageView) v.findViewById(R.id.couchpotato_result_listitem_icon);
            if (iv != null)
            {
                try {
                    if (iv != null) {
                        // An empty poster list or an empty first URL takes the placeholder branch.
                        // DiskCacheStrategy.ALL keeps both the downloaded image and the cropped
                        // one on disk.
                        if(o.images != null && o.images.poster != null && !o.images.poster.isEmpty() && o.images.poster.get(0).length() > 0)
                            Glide.with(context).load(o.images.poster.get(0)).centerCrop().placeholder(R.drawable.cp_bg_scaler).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(iv);
                        else {
                            Glide.clear(iv);
                            iv.setImageDrawable(context.getResources().getDrawable(R.drawable.cp_bg_scaler));
                        }
                    }
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }

            }

            TextView tv = (TextView) v.findViewById(R.id.couchpotato_result_listitem_title);
            if(tv != null)
                tv.setText(o.originalTitle);

            tv = (TextView) v.findViewById(R.id.couchpotato_result_listitem_year);
            if(tv != null)
                tv.setText((String.valueOf(o.year)));

            tv = (TextView) v.findViewById(R.id.couchpotato_result_listitem_description);
            if(tv != null)
                tv.setText(o.plot);
        }

        return v;
    }

}
