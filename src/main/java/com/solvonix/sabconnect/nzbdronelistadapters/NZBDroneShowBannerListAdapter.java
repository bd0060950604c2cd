/*
 * Shows TV series as banner rows, each sized to a fixed fraction of the screen height, and
 * provides alphabetical fast-scroll sections for the list. The constructor configures the shared
 * Universal Image Loader singleton and builds three section maps in one pass over the items.
 * getView then loads each banner asynchronously, showing a placeholder and the title until the
 * image arrives. The SectionIndexer methods only read those maps, which are built only in the
 * constructor.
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
import com.solvonix.sabconnect.helpers.FontHelper;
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

public class NZBDroneShowBannerListAdapter extends ArrayAdapter<Series> 
implements SectionIndexer  {
	private Context context;
	private ArrayList<Series> items;
	/**
	 * Maps the item index where each letter first appears to that letter. Insertion order sets the
	 * section order that getSections returns.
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
	
	/**
	 * Row height is the screen height divided by numOfBanners, so about nine rows fill the screen.
	 */
	int width, height, numOfBanners = 9;
	
	public NZBDroneShowBannerListAdapter(Context c, int tvid, ArrayList<Series> items) {
		super(c, tvid, items);
		context = c;
		this.items = items;
		
		// Each new adapter passes this configuration to the ImageLoader singleton's init. The
		// configuration sets a disc cache that drops files past a fixed age, an 8 MB LRU memory
		// cache, AuthImageDownloader for requests, and one loading thread, so banners download one
		// at a time.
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
		// Banners are cached in memory and on disc, decoded as RGB_565 (no alpha, two bytes per
		// pixel), and stretched to exactly fill the ImageView.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();

		if(items != null && items.size() > 0) {
			for(int i=0; i< items.size(); i++) {
				String title = items.get(i).getTitle();
				// A leading "The " is dropped before taking the first letter, so "The Americans"
				// files under "A". The letter is upper-cased, so "arrow" and "Arrow" share a
				// section.
				if(title.startsWith("The ")) title = title.substring(4);
				String startchar = null;
				if(title != null && title.length() > 0)
					startchar = title.substring(0, 1).toUpperCase();
				if(startchar != null)
					if (!sectionList.containsValue(startchar)) {
						sectionList.put(new Integer(i), startchar);
						positionsForSection.put(sectionList.size()-1, i);
					}
				// Each item maps to the most recently opened section. If the leading titles are
				// empty, no section exists yet and the value stored is -1.
				sectionPositions.put(i, sectionList.size()-1);
			}
		}
		// The screen size is read once here, and every row height is derived from height.
		Point point = Helpers.GetScreenSize(context);
		height = point.y;
		width = point.x;
	}
	
	/**
	 * Caches a row's child views on the root view's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		ImageView iv;
		ImageView monitoredFlag;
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
			v = vi.inflate(R.layout.sickbeard_showbanner_listitem, null);
			
			holder = new ViewHolder();
            holder.iv = (ImageView)v.findViewById(R.id.sickbeard_showbanner_listitem_banner);
            holder.monitoredFlag = (ImageView)v.findViewById(R.id.sickbeard_showbanner_listitem_banner_monitoredflag);
            holder.title = (TextView)v.findViewById(R.id.sickbeard_showbanner_listitem_banner_title);
            holder.season = (TextView)v.findViewById(R.id.sickbeard_showbanner_listitem_banner_season);
            holder.bg = (View)v.findViewById(R.id.sickbeard_showbanner_listitem_blackbg);
            holder.bggradient = (View)v.findViewById(R.id.sickbeard_showbanner_listitem_blackbggradient);
            holder.layout = (RelativeLayout)v.findViewById(R.id.sickbeard_showbanner_listitem_layout);
            v.setTag(holder);
            // Heights are set only when a row is first inflated, and a recycled row keeps them.
            // With a 1920-pixel screen height, each row is 1920/9 = 213 pixels (integer division).
            if(holder.layout != null && holder.layout.getLayoutParams() != null)
            	holder.layout.getLayoutParams().height = height/numOfBanners;
            holder.bg.getLayoutParams().height = height/numOfBanners;
            holder.bggradient.getLayoutParams().height = height/numOfBanners;
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		Series show = items.get(position);
		if (show != null) {
			final ImageView iv = holder.iv;
			ImageView monitoredIV = holder.monitoredFlag;
			final TextView tt = holder.title;
			TextView ttSeason = holder.season;
			View bg = holder.bg;
			View bggradient = holder.bggradient;
			
			// A banner is requested only when the series has a non-empty banner URL. Otherwise the
			// placeholder and the bold title are shown directly.
			if (iv != null && !NzbDroneAPI.GetImageTypeFromSeries(show, NzbDroneAPI.ImageType.banner).isEmpty()) {
				iv.getLayoutParams().height = height/numOfBanners;
				final ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(NzbDroneAPI.GetImageTypeFromSeries(show, NzbDroneAPI.ImageType.banner),
					iv, options, 
						new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									// While the banner loads, the placeholder and the series title
									// stand in for it.
									iv.setImageDrawable(context.getResources().getDrawable(R.drawable.sonarr_banner_bg));
									tt.setText(show.getTitle());
									FontHelper.SetFont(context, tt, FontHelper.FontStyle.Condensed);
									
								}
								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
									iv.setImageDrawable(context.getResources().getDrawable(R.drawable.sonarr_banner_bg));
									tt.setText(show.getTitle());
									// On failure the title uses the bold font, the same as the
									// no-URL case.
									FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
								}
								@Override
								public void onLoadingCancelled(String imageUri, View view) {}
								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {

										// The tag works as a once-only flag. The first banner
										// completed in each ImageView fades in and stays visible
										// through setFillAfter. Later images in that same,
										// possibly recycled, view appear without animation.
										if(iv.getTag() == null) {
											Animation fadeinAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
											fadeinAnimation.setFillAfter(true);
											iv.setTag(true);
											iv.startAnimation(fadeinAnimation);


									}
								}
					});
			} else {
				iv.setImageDrawable(context.getResources().getDrawable(R.drawable.sonarr_banner_bg));
				tt.setVisibility(View.VISIBLE);
				tt.setText(show.getTitle());
				FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
			}
			
			// The flag drawable is set on every bind, so a recycled row always shows this series'
			// monitored state.
			if(show.getMonitored()) 
				monitoredIV.setImageDrawable(context.getResources().getDrawable(R.drawable.monitored_flag));
			else
				monitoredIV.setImageDrawable(context.getResources().getDrawable(R.drawable.unmonitored_flag));

			// The season field shows the network name.
			if (ttSeason != null && show.getNetwork() != null) {
				ttSeason.setText(show.getNetwork());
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
		// Returns the letters in first-appearance order, so section index i matches key i in
		// positionsForSection.
		return sectionList.values().toArray();
	}
}
