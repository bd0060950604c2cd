/*
 * Lays out one row per Release, showing its score, name, size, provider, age and quality label,
 * and reuses recycled row views. Because rows are recycled, per-release visual state such as the
 * strikethrough and colour of ignored releases is set in both directions, not only when it
 * applies. Failures while parsing size or age show ??? instead. The first row's quality label
 * always gets the green background, and every other row gets blue.
 */
package com.solvonix.sabconnect.couchpotatolistadapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.cp.api.Release;
import com.solvonix.sabconnect.helpers.Helpers;

import java.util.List;

public class CouchPotatoReleasesListAdapter extends ArrayAdapter<Release> {
    private Context context;
    private List<Release> items;

    public CouchPotatoReleasesListAdapter(Context c, int textViewResourceId, List<Release> items) {
        super(c, textViewResourceId, items);
        context = c;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.couchpotato_release_listitem, null);
        }

        Release o = items.get(position);
        if (o != null)
        {
            TextView tv = (TextView) v.findViewById(R.id.couchpotato_release_listitem_score);
            // Score, title and provider are skipped when the release has no info, so a recycled
            // row keeps its earlier text for those fields.
            if(tv != null && o.getInfo() != null)
                tv.setText(o.getInfo().getScore());

            tv = (TextView) v.findViewById(R.id.couchpotato_release_listitem_title);
            if(tv != null && o.getInfo() != null) {

                tv.setText(o.getInfo().getName());
                // An ignored release gets a strikethrough and its own colour. The flag is added
                // with a bitwise OR so the view's other paint flags stay intact.
                if(o.getStatus().equals("ignored"))
                {
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tv.setTextColor(context.getResources().getColor(R.color.couchpotato_ignoredrelease_color));
                }
                else
                {
                    // Clearing the flag with AND NOT is needed because a recycled view may still
                    // carry the strikethrough from an ignored release shown earlier.
                    tv.setPaintFlags(tv.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    tv.setTextColor(context.getResources().getColor(R.color.couchpotato_activerelease_color));
                }
            }

            tv = (TextView) v.findViewById(R.id.couchpotato_release_listitem_size);
            if(tv != null) {
                try
                {
                    // The size string is parsed as a double and multiplied by 1024*1024 before
                    // formatting; for example, "1.5" becomes 1,572,864. Missing info or an
                    // unparsable string falls into the catch and shows ???.
                    tv.setText(Helpers.GetStringSizeFromBytes(Double.parseDouble(o.getInfo().getSize())*1024*1024));
                }catch (Exception e){tv.setText("???");}
            }

            tv = (TextView) v.findViewById(R.id.couchpotato_release_listitem_provider);
            // Provider and its extra text are joined with no separator between them.
            if(tv != null && o.getInfo() != null)
                tv.setText(o.getInfo().getProvider() + o.getInfo().getProvider_extra());

            tv = (TextView) v.findViewById(R.id.couchpotato_release_listitem_age);
            if(tv != null)
            {
                String releaseAge = "???";
                try
                {
                    // Ages of zero or below read Today, and positive ones gain a d suffix, so "3"
                    // gives "3d". A missing or non-integer age leaves the default ???.
                    if(Integer.parseInt(o.getInfo().getAge()) <= 0)
                        releaseAge = "Today";
                    else
                        releaseAge = o.getInfo().getAge() + "d";
                }catch(Exception e) {}

                tv.setText(releaseAge);
            }

            tv = (TextView) v.findViewById(R.id.couchpotato_release_listitem_quality);
            if(tv != null)
            {
                String qualityName = Helpers.GetLabelForQualityString(o.getQuality());
                tv.setText(qualityName);
                // Only position 0 is highlighted green, whatever the release's own data says.
                if(position == 0)
                    tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corner_green));
                else
                    tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corner_blue));
            }
        }

        return v;
    }

}
