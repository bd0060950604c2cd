/*
 * Renders wanted albums as rows with a cover, the artist name as the title, and the album title
 * beneath it in a condensed font. getView reuses or inflates the row. It loads ThumbURL through
 * Glide when the text parses as a URI and falls back to the album drawable otherwise. It then
 * fills the two text views from the ArtistAlbum at that position.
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
import com.solvonix.sabconnect.helpers.FontHelper;

import java.net.URI;
import java.util.List;

public class HeadphonesWantedAlbumsListAdapter extends ArrayAdapter<ArtistAlbum> {
    private List<ArtistAlbum> items;
    private Context context;
    Typeface robotoLightFontType;

    public HeadphonesWantedAlbumsListAdapter(Context c, int textViewResourceId, List<ArtistAlbum> items) {
        super(c, textViewResourceId,items);
        this.context = c;
        this.items = items;
        // The Roboto Light face is read from the app's assets once, when the adapter is built.
        robotoLightFontType = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // Inflation happens only when there is no recycled row to reuse.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.headphones_wanted_album_listitem, null);
        }

        ArtistAlbum album = items.get(position);
        // A null album leaves the recycled row as it was.
        if (album != null) {

            ImageView iv = (ImageView) v.findViewById(R.id.headphones_wanted_album_listitem_icon);
            if (iv != null) {
                URI uri = null;
                // A null or malformed ThumbURL makes URI.create throw, which leaves uri null and
                // shows the album drawable instead.
                try {
                    uri = URI.create(album.ThumbURL);
                } catch (Exception ex) {ex.printStackTrace();}

                if (uri != null) {

                    // Glide shows the album placeholder while loading, centre-crops the cover and
                    // caches both the source and the result on disk.
                    Glide.with(context)
                            .load( uri.toString())
                            .centerCrop()
                            .placeholder(R.drawable.album)
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(iv);
                } else {
                    Glide.clear(iv);
                    iv.setImageResource(R.drawable.album);
                }
            }

            TextView tt = (TextView) v.findViewById(R.id.headphones_wanted_album_listitem_title);
            if (tt != null) {
                // The title line holds the artist name and the description holds the album title,
                // the reverse of HeadphonesAlbumsListAdapter's rows.
                tt.setText(album.ArtistName);
            }

            TextView tt2 = (TextView) v.findViewById(R.id.headphones_wanted_album_listitem_description);
            if (tt2 != null) {
                tt2.setText(album.AlbumTitle);
                // The condensed font is set on every bind, so a recycled row always shows the
                // album title in that face.
                FontHelper.SetFont(context, tt2, FontHelper.FontStyle.Condensed);
            }
        }

        return v;
    }
}
