/*
 * Builds poster tiles for a grid of movies, each tile from a freshly inflated layout. A tile gets
 * a poster loaded through Glide from the first poster URL, the title and the DVD release date
 * written as month name and day. Failures while reading the poster or the date are caught, so the
 * tile still shows whatever could be filled in.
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
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.cp.api.Movie;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

    public class CouchPotatoGridListAdapter extends ArrayAdapter<Movie> {
            private Context context;
            private ArrayList<Movie> items;
            /**
             * Uses the full month name and day of month in the device's default locale, so a date
             * in March shows as, for example, "March 5". One formatter is shared by every tile
             * this adapter builds.
             */
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d", Locale.getDefault());

            public CouchPotatoGridListAdapter(Context c, int textViewResourceId, ArrayList<Movie> items) {
                super(c, textViewResourceId, items);
                context = c;
                this.items = items;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Always inflates a fresh view; convertView is not reused
                View v = null;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.couchpotato_gridposter_item, null);
                }

                Movie o = items.get(position);
                if (o != null) {
                    ImageView iv = (ImageView) v.findViewById(R.id.couchpotato_gridposter_image);
                    // Stays null when any link of the info, images, poster chain is missing or the
                    // poster list is empty. That case sets the placeholder background and skips
                    // the Glide load entirely.
                    URI uri = null;
                    try
                    {
                        uri = URI.create(o.getInfo().getImages().getPoster().get(0));
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                        iv.setBackgroundResource(R.drawable.cp_bg_scaler);
                    }
                    if (iv != null)
                    {
                        // Glide receives the URI converted back to a string, so only posters that
                        // URI.create accepted are ever loaded.
                        if (iv != null && uri != null)
                            Glide.with(context).load(uri.toString()).centerCrop().placeholder(R.drawable.cp_bg_scaler).crossFade().into(iv);
                    }
                    TextView tv = (TextView) v.findViewById(R.id.couchpotato_gridposter_title);
                    if (tv != null)
                        tv.setText(o.getTitle());

                    tv = (TextView) v.findViewById(R.id.couchpotato_gridposter_releasedate);
                    if (tv != null)
                    {
                        // Any exception here, such as missing info or release data, is swallowed
                        // and leaves the layout's default text in the view.
                        try
                        {
                            //display the DVD release date, or ??? when it is unknown

                            if(o.getInfo().getRelease_date().getDvd() == 0)
                                tv.setText("???");
                            else
                            {
                                // The DVD value is taken as seconds and turned into milliseconds.
                                // Multiplying by 1000L keeps the product in long arithmetic; for
                                // example, 86400 becomes 86,400,000 ms, one day after the epoch.
                                Date date = new Date(o.getInfo().getRelease_date().getDvd() * 1000L);
                                tv.setText(dateFormatter.format(date));
                            }

                        }catch(Exception e) {}
                    }
                }
                return v;
            }
}
