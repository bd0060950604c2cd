/*
 * Shows the same banner list with alphabetical fast-scroll sections, but the series title is
 * overlaid only while a banner loads or after it fails, then hidden once the image arrives. The
 * constructor configures the shared ImageLoader singleton and builds the section maps in one pass
 * over the items; those maps are built only there. getView reuses rows through a ViewHolder and
 * loads banners asynchronously, using a listener that toggles the title.
 */
package com.solvonix.sabconnect.nzbdronelistadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.AuthImageDownloader;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;
import com.solvonix.sabconnect.nzbdroneapi.Series;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class NZBDroneShowBannerNoTitleListAdapter extends ArrayAdapter<Series> 
implements SectionIndexer  {
	private Context context;
	private ArrayList<Series> items;
	/**
	 * Maps the item index where each letter first appears to that letter, in the order getSections
	 * returns them.
	 */
	private LinkedHashMap<Integer, String> sectionList = new LinkedHashMap<Integer, String>();
	/**
	 * Maps every item index to the section that was current when that item was scanned.
	 */
	private HashMap<Integer, Integer> sectionPositions = new HashMap<Integer, Integer>();
	/**
	 * Maps each section index to the item index where that section starts.
	 */
	private HashMap<Integer, Integer> positionsForSection = new HashMap<Integer, Integer>();
	private DisplayImageOptions options;
	
	int width, height, numOfBanners = 9;
		
	public NZBDroneShowBannerNoTitleListAdapter(Context c, int tvid, ArrayList<Series> items) {
		super(c, tvid, items);
		context = c;
		this.items = items;
		// Each new adapter passes this configuration to the ImageLoader singleton's init: an
		// age-limited disc cache, an 8 MB LRU memory cache, AuthImageDownloader, and a single
		// loading thread.
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "/Android/data/com.solvonix.sabconnect/cache/");
		ImageLoader imageLoader = ImageLoader.getInstance();
		// get the singleton ImageLoader instance and configure it:
		ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(context)
				.discCache( new LimitedAgeDiscCache( cacheDir, 7889231L ))
				.memoryCache(new LRULimitedMemoryCache(8 * 1024 * 1024)) // 8MB
				.imageDownloader(new AuthImageDownloader(context))
				.denyCacheImageMultipleSizesInMemory()
				.threadPoolSize(1)
				.build();
		
		// init the singleton instance:
		imageLoader.init(imageConfig);
		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();

		if(items != null && items.size() > 0) {
			for(int i=0; i< items.size(); i++) {
				String title = items.get(i).getTitle();
				// A leading "The " is stripped, and the first letter is upper-cased, so "The
				// Office" and "office" both file under "O".
				if(title.startsWith("The ")) title = title.substring(4);
				String startchar = null;
				if(title != null && title.length() > 0)
					startchar = title.substring(0, 1).toUpperCase();
				if(startchar != null)
					if (!sectionList.containsValue(startchar)) {
						sectionList.put(new Integer(i), startchar);
						positionsForSection.put(sectionList.size()-1, i);
					}
				// Each item maps to the latest opened section, or to -1 if no section has opened
				// yet because the leading titles are empty.
				sectionPositions.put(i, sectionList.size()-1);
			}
		}
		Point point = Helpers.GetScreenSize(context);
		height = point.y;
		width = point.x;
	}
	
	/**
	 * Only iv, title, season and layout are filled from the row layout.
	 */
	static class ViewHolder {
		ImageView iv;
		TextView title;
		TextView season;
		RelativeLayout layout;
		View bg;
		View bggradient;
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final ViewHolder holder;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sickbeard_showbanner_notitle_listitem, null);
			
			holder = new ViewHolder();
            holder.iv = (ImageView)v.findViewById(R.id.sickbeard_showbanner_listitem_banner);
            holder.title = (TextView)v.findViewById(R.id.sickbeard_showbanner_listitem_banner_title);
            holder.season = (TextView)v.findViewById(R.id.sickbeard_showbanner_listitem_banner_season);
            holder.layout = (RelativeLayout)v.findViewById(R.id.sickbeard_showbanner_listitem_layout);
            v.setTag(holder);
            // This is set only at inflation: with a 1920-pixel screen height each row is 1920/9 =
            // 213 pixels.
            if(holder.layout != null && holder.layout.getLayoutParams() != null)
            	holder.layout.getLayoutParams().height = height/numOfBanners;
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		Series show = items.get(position);
		if (show != null) {
			final ImageView iv = holder.iv;
			final TextView tt = holder.title;
			TextView season = holder.season;
			View bg = holder.bg;
			View bggradient = holder.bggradient;
			// The title colour is reset to dark grey on every bind.
			tt.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
			
			if (iv != null && !NzbDroneAPI.GetImageTypeFromSeries(show, NzbDroneAPI.ImageType.banner).isEmpty()) {
				iv.getLayoutParams().height = height/numOfBanners;
				final ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(NzbDroneAPI.GetImageTypeFromSeries(show, NzbDroneAPI.ImageType.banner),
					iv, options, 
						new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									iv.setImageDrawable(context.getResources().getDrawable(R.drawable.sonarr_banner_bg));
									// Visibility is restored because a recycled row may have had
									// its title set to GONE by an earlier onLoadingComplete.
									tt.setVisibility(View.VISIBLE);
									tt.setText(show.getTitle());
									tt.setBackgroundColor(context.getResources().getColor(R.color.pitch_black));
								}
								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
									iv.setImageDrawable(context.getResources().getDrawable(R.drawable.sonarr_banner_bg));
									tt.setVisibility(View.VISIBLE);
									tt.setText(show.getTitle());
									tt.setBackgroundColor(context.getResources().getColor(R.color.pitch_black));
								}
								@Override
								public void onLoadingCancelled(String imageUri, View view) {}
								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {

										// The tag is a once-only flag, so only the first banner
										// completed in each ImageView fades in.
										if(iv.getTag() == null) {
											Animation fadeinAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
											fadeinAnimation.setFillAfter(true);
											iv.setTag(true);
											iv.startAnimation(fadeinAnimation);


									}
									// Once the banner is shown, the title is removed from the
									// layout (GONE), not just made invisible.
									tt.setVisibility(View.GONE);
								}
					});
			} else {
				// Without a banner URL the placeholder is set and the series title is shown.
				ImageLoader.getInstance().cancelDisplayTask(iv);
				iv.setImageDrawable(context.getResources().getDrawable(R.drawable.sonarr_banner_bg));
				tt.setVisibility(View.VISIBLE);
				tt.setText(show.getTitle());
				tt.setBackgroundColor(context.getResources().getColor(R.color.pitch_black));
			}
		}
		return v;
	}
	
	@Override
	public int getPositionForSection(int section) {
		// A section with no recorded start falls back to item 0.
		return (positionsForSection.get(section) != null) ? positionsForSection.get(new Integer(section)) : 0;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		// A position with no recorded section falls back to section 0.
		return (sectionPositions.get(position) != null) ? sectionPositions.get(position) : 0;
	}

	@Override
	public Object[] getSections() {
		// Returns the letters in first-appearance order, matching the section indexes in
		// positionsForSection.
		return sectionList.values().toArray();
	}
}
