/*
 * Shows the wanted movie list with a fast-scroll letter index and per-movie quality badges. The
 * constructor walks the items once to build three maps that the SectionIndexer methods query: the
 * letters that open sections, the first position of each section, and the section each position
 * falls in. getView binds poster, title, plot and year through a cached ViewHolder. It then shows
 * up to five quality badges, taken from the movie's profile, or from a finished release when no
 * profile matches. Each badge is coloured by the drawable Helpers picks for that quality.
 */
package com.solvonix.sabconnect.couchpotatolistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.cp.api.Movie;
import com.solvonix.sabconnect.cp.api.ProfileJson;
import com.solvonix.sabconnect.cp.api.Release;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CouchPotatoWantedStandardListAdapter extends ArrayAdapter<Movie> implements
SectionIndexer{

    /**
     * Caches a row's child views on the row through setTag, so a recycled row skips the
     * findViewById lookups. q1 to q5 are the five quality badge slots, in display order.
     */
    static class ViewHolder {
        ImageView icon;
        TextView year;
        TextView title;
        TextView description;
        TextView q1;
        TextView q2;
        TextView q3;
        TextView q4;
        TextView q5;
    }

    private Context context;
    private List<Movie> items;
    /**
     * A shared field, overwritten at the start of every getView call with the holder of the row
     * being bound. It only has meaning during that call.
     */
    ViewHolder holder;

    /**
     * Sections are computed once, here. Items added to or removed from the list later are not
     * reflected in the section maps.
     */
    public CouchPotatoWantedStandardListAdapter(Context c, int textViewResourceId, List<Movie> items) {
        super(c, textViewResourceId, items);
        context = c;
        this.items = items;

        // A null or empty list leaves all three maps empty, so every index lookup falls back to 0.
        if(items != null && items.size() > 0)
        {
            for(int i = 0; i < items.size(); i++)
            {
                String startchar = "";
                String title = "";
                // A null movie or a null title is grouped under the first character of "???".
                if(items.get(i) == null || items.get(i).getTitle() == null)
                    title = "???";
                else
                    title = items.get(i).getTitle();

                // A leading "The " is dropped, so "The Batman" files under B rather than T. Only
                // this exact capitalised prefix is removed.
                if(title.startsWith("The "))
                    title = title.substring(4);

                if(title.length() == 0)
                    title = "???";

                startchar = title.substring(0, 1).toUpperCase();
                if (startchar != null)
                {
                    // first position of each starting letter opens a new section
                    if(!sectionList.containsValue(startchar))
                    {
                        // Sections open in order of first appearance. A letter met again later,
                        // even after other letters, opens no new section because containsValue
                        // already finds it.
                        sectionList.put(i, startchar);
                        // The section just added has index size-1, which maps to its first
                        // position. For example, titles Alien, The Batman, Brave, Cars give
                        // sections A, B, C with first positions 0, 1, 3.
                        positionsForSection.put(sectionList.size() - 1, i);
                    }
                }
                // Every position maps to the most recently opened section, so in that example
                // positions 0, 1, 2, 3 map to sections 0, 1, 1, 2.
                sectionPositions.put(i, sectionList.size() - 1);
            }
        }
    }

    /**
     * Declared after the constructor but filled in before its body runs, because Java runs field
     * initialisers first. Keys are the positions that opened each section and values are the
     * letters, kept in insertion order.
     */
    private LinkedHashMap<Integer, String> sectionList = new LinkedHashMap<Integer, String>();
    /**
     * Maps each item position to its section index.
     */
    private HashMap<Integer, Integer> sectionPositions = new HashMap<Integer, Integer>();
    /**
     * Maps each section index to the position of its first item.
     */
    private HashMap<Integer, Integer> positionsForSection = new HashMap<Integer, Integer>();

    /**
     * An unknown section index returns position 0 rather than failing.
     */
    @Override
    public int getPositionForSection(int section)
    {
        return positionsForSection.get(section) != null ? positionsForSection.get(section) : 0;
    }

    /**
     * An unknown position falls back to section 0.
     */
    @Override
    public int getSectionForPosition(int position)
    {
        return sectionPositions.get(position) != null ? sectionPositions.get(position) : 0;
    }

    /**
     * Letters come back in insertion order, which is ascending position order and matches the
     * section indexes used by the other two methods.
     */
    @Override
    public Object[] getSections() {
        return sectionList.values().toArray();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A new row is inflated and its children looked up once. The holder is stored on the row,
        // so later reuse reads it back from the tag instead of searching again.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.couchpotato_wantedstandard_listitem, null);

            holder = new ViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.couchpotato_wantedtandard_listitem_icon);
            holder.year = (TextView) v.findViewById(R.id.couchpotato_wantedstandard_listitem_year);
            holder.title = (TextView) v.findViewById(R.id.couchpotato_wantedstandard_listitem_title);
            holder.description = (TextView) v.findViewById(R.id.couchpotato_wantedstandard_listitem_description);

            holder.q1 = (TextView) v.findViewById(R.id.couchpotato_wantedstandard_listitem_quality_1);
            holder.q2 = (TextView) v.findViewById(R.id.couchpotato_wantedstandard_listitem_quality_2);
            holder.q3 = (TextView) v.findViewById(R.id.couchpotato_wantedstandard_listitem_quality_3);
            holder.q4 = (TextView) v.findViewById(R.id.couchpotato_wantedstandard_listitem_quality_4);
            holder.q5 = (TextView) v.findViewById(R.id.couchpotato_wantedstandard_listitem_quality_5);

            v.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The size check guards against an empty list; otherwise the position is taken as valid.
        if(items.size() != 0) {
            Movie o = items.get(position);
            if (o != null) {
                // Stays empty when any part of the poster chain is missing or the poster list is
                // empty, since the catch absorbs that. An empty URL then selects the placeholder,
                // so a recycled row does not keep the previous poster.
                String url = "";
                try
                {
                    url = o.getInfo().getImages().getPoster().get(0);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                if (url != null && url.length() > 0)
                    Glide.with(context).load(o.getInfo().getImages().getPoster().get(0)).centerCrop().placeholder(R.drawable.cp_bg_scaler).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.icon);
                else {
                    Glide.clear(holder.icon);
                    holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.cp_bg_scaler));
                }


                //Populate the holder with text from the items
                if (o.getInfo() != null)
                {
                    // A null title shows "--". This whole branch is skipped when the movie has no
                    // info.
                    if (o.getTitle() != null)
                        holder.title.setText(o.getTitle());
                    else
                        holder.title.setText("--");
                }
                else
                    holder.title.setText(o.getTitle() != null ? o.getTitle() : "--");

                // Missing info or a missing plot shows fixed text, so a recycled row never keeps a
                // previous movie's plot.
                if (o.getInfo() != null && o.getInfo().getPlot() != null )
                    holder.description.setText(o.getInfo().getPlot());
                else
                    holder.description.setText("No plot found.");

                if(o.getInfo() != null)
                    holder.year.setText(String.valueOf(o.getInfo().getYear()));
                else
                    holder.year.setText("");


                // All five badges are hidden first so a recycled row drops badges left over from a
                // movie with more qualities. The loop below reveals only the slots this profile
                // fills.
                holder.q1.setVisibility(View.GONE);
                FontHelper.SetFont(context, holder.q1, FontHelper.FontStyle.Condensed);
                holder.q2.setVisibility(View.GONE);
                FontHelper.SetFont(context, holder.q2, FontHelper.FontStyle.Condensed);
                holder.q3.setVisibility(View.GONE);
                FontHelper.SetFont(context, holder.q3, FontHelper.FontStyle.Condensed);
                holder.q4.setVisibility(View.GONE);
                FontHelper.SetFont(context, holder.q4, FontHelper.FontStyle.Condensed);
                holder.q5.setVisibility(View.GONE);
                FontHelper.SetFont(context, holder.q5, FontHelper.FontStyle.Condensed);


                //Get the profile for the movie
                ProfileJson profile = Helpers.GetCPProfileByID(o.getProfile_id());
                if (profile == null)
                {
                    //No matching profile: fall back to the quality of a finished release
                    if (o.getReleases() != null && o.getReleases().size() > 0)
                    {
                        // Only the first release is checked. It counts only when its status is
                        // exactly "done" and it has a quality.
                        Release rel = o.getReleases().get(0);
                        if (rel != null)
                            if (rel.getStatus() != null && rel.getStatus().equals("done"))
                                if (rel.getQuality() != null)
                                {
                                    // The temporary profile carries only that one quality, so a
                                    // single badge is shown.
                                    ProfileJson temp = new ProfileJson();
                                    temp.qualities = new ArrayList<String>();
                                    temp.qualities.add(rel.getQuality());
                                    profile = temp;
                                }
                    }
                }

                // With neither a matching profile nor a finished first release, all five badges
                // stay hidden.
                if (profile != null)
                {

                    //Set the quality icons
                    for (int i = 0; i < profile.qualities.size(); i++)
                    {
                        // Qualities beyond the fifth are ignored because only five badge views
                        // exist. A profile with seven qualities shows its first five in q1 to q5.
                        if (i == 0) {
                            holder.q1.setVisibility(View.VISIBLE);
                            holder.q1.setText(Helpers.GetLabelForQualityString(profile.qualities.get(i)));
                            // Helpers chooses the badge drawable from this quality and the movie's
                            // releases. The returned resource ID also decides the text colour.
                            Integer color = Helpers.GetDrawableForReleaseStatus(profile.qualities.get(i), o.getReleases());
                            holder.q1.setBackgroundDrawable(context.getResources().getDrawable(color));
                            // Integer.equals compares resource IDs by value. Only the gray
                            // drawable selects the unavailable text colour; every other drawable
                            // gets the available one.
                            if (color.equals(R.drawable.rounded_corner_gray))
                                holder.q1.setTextColor(context.getResources().getColor(R.color.couchpotato_releaseunavailable_color));
                            else
                                holder.q1.setTextColor(context.getResources().getColor(R.color.couchpotato_releaseavailable_color));
                        }
                        else if (i == 1) {
                            holder.q2.setVisibility(View.VISIBLE);
                            holder.q2.setText(Helpers.GetLabelForQualityString(profile.qualities.get(i)));
                            Integer color = Helpers.GetDrawableForReleaseStatus(profile.qualities.get(i), o.getReleases());
                            holder.q2.setBackgroundDrawable(context.getResources().getDrawable(color));
                            if (color.equals(R.drawable.rounded_corner_gray))
                                holder.q2.setTextColor(context.getResources().getColor(R.color.couchpotato_releaseunavailable_color));
                            else
                                holder.q2.setTextColor(context.getResources().getColor(R.color.couchpotato_releaseavailable_color));
                        }
                        else if (i == 2) {
                            holder.q3.setVisibility(View.VISIBLE);
                            holder.q3.setText(Helpers.GetLabelForQualityString(profile.qualities.get(i)));
                            Integer color = Helpers.GetDrawableForReleaseStatus(profile.qualities.get(i), o.getReleases());
                            holder.q3.setBackgroundDrawable(context.getResources().getDrawable(color));
                            if (color.equals(R.drawable.rounded_corner_gray))
                                holder.q3.setTextColor(context.getResources().getColor(R.color.couchpotato_releaseunavailable_color));
                            else
                                holder.q3.setTextColor(context.getResources().getColor(R.color.couchpotato_releaseavailable_color));
                        }
                        else if (i == 3) {
                            holder.q4.setVisibility(View.VISIBLE);
                            holder.q4.setText(Helpers.GetLabelForQualityString(profile.qualities.get(i)));
                            Integer color = Helpers.GetDrawableForReleaseStatus(profile.qualities.get(i), o.getReleases());
                            holder.q4.setBackgroundDrawable(context.getResources().getDrawable(color));
                            if (color.equals(R.drawable.rounded_corner_gray))
                                holder.q4.setTextColor(context.getResources().getColor(R.color.couchpotato_releaseunavailable_color));
                            else
                                holder.q4.setTextColor(context.getResources().getColor(R.color.couchpotato_releaseavailable_color));
                        }
                        else if (i == 4) {
                            holder.q5.setVisibility(View.VISIBLE);
                            holder.q5.setText(Helpers.GetLabelForQualityString(profile.qualities.get(i)));
                            Integer color = Helpers.GetDrawableForReleaseStatus(profile.qualities.get(i), o.getReleases());
                            holder.q5.setBackgroundDrawable(context.getResources().getDrawable(color));
                            if (color.equals(R.drawable.rounded_corner_gray))
                                holder.q5.setTextColor(context.getResources().getColor(R.color.couchpotato_releaseunavailable_color));
                            else
                                holder.q5.setTextColor(context.getResources().getColor(R.color.couchpotato_releaseavailable_color));
                        }
                    }
                }
            }
        }

        return v;
    }
}
