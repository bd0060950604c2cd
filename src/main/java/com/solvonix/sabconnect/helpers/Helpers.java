/*
 * Static helpers and process-wide state shared by the app. The public static fields hold values
 * that any class can read and overwrite: the event bus, navigation drawer text, a download rate,
 * and cached profile, quality and indexer lists. The methods cover several jobs: formatting sizes,
 * times and titles; parsing settings strings typed by the user ("local,remote", "port/dir",
 * "user:pass@url"); sizing, enabling and animating views; and saving indexer lists and string
 * arrays to private storage. The methods do not depend on each other, apart from GetCPProfileByID,
 * which reads CouchPotatoProfileList and returns null until that list is assigned.
 */
package com.solvonix.sabconnect.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.cp.api.Movie;
import com.solvonix.sabconnect.cp.api.ProfileJson;
import com.solvonix.sabconnect.cp.api.Release;
import com.solvonix.sabconnect.newznabapi.NewznabItem;
import com.solvonix.sabconnect.searchproviders.NewznabIndexer;

import de.greenrobot.event.EventBus;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helpers
{
    /**
     * Created by the first getBus call; every later caller gets the same instance.
     */
    private static EventBus mBus;
    /**
     * These status strings start as placeholder text and keep it until some caller overwrites
     * them.
     */
    public static String NavDrawerServerStatus = "Refreshing server info";
    public static String NavDrawerServerDescription = "...";
    public static Long NzbGetDownloadRate = 0L;
    /**
     * Null until assigned; only CouchPotatoProfileList is read here, and GetCPProfileByID checks
     * it for null.
     */
    public static List<Object> CouchPotatoQualityList;
    public static List<ProfileJson> CouchPotatoProfileList;
    public static ArrayList<NewznabIndexer> SearchIndexerList;

    /**
     * Posters and subscribers must both obtain the bus here to reach each other, because the bus
     * exists only once and is created lazily.
     */
    public static EventBus getBus() {
        if (mBus == null) {
            mBus = new EventBus();
        }
        return mBus;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "hELLO wORLD" gives "Hello
     * world"; null or empty input gives "".
     */
    public static String toProperCase(String s) {
        return s != null && s.length() > 0 ? s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase() : "";
    }
    
	/**
	 * Uses the largest 1024-based unit that the value reaches, so 1536 gives "1.5 KB" and
	 * 1073741824 gives "1 GB". Values below 1, including 0 and negatives, match no divider and
	 * take the byte fallback, so 0 gives "0 B".
	 */
	public static String GetStringSizeFromBytes(double value) {
        // Listed largest first, so the first divider the value reaches decides the unit.
        long[] dividers = new long[] { 1099511627776L, 1073741824L, 1048576L, 1024L, 1L };
        String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
        String result = null;
        
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (value >= divider) {
                result = format(value, divider, units[i]);
                break;
            }
         }
        return result != null ? result : format(value, 1L, "B");
	}
	
	/**
	 * The "#,##0.#" pattern keeps at most one decimal and drops a ".0", so 1.5 gives "1.5" and 2.0
	 * gives "2". Separators follow the default locale.
	 */
	private static String format(double value, long divider, String unit) {
		double result = divider > 1 ? value / (double) divider : value;
		return new DecimalFormat("#,##0.#").format(result) + " " + unit;
	}
	
    /**
     * Converts 24-hour "H:MM" to 12-hour text: "13:05" gives "1:05pm", "0:30" gives "12:30am" and
     * "12:00" gives "12:00pm". Text that already contains "am" or "pm" is returned unchanged. Text
     * that does not split into exactly two parts returns null. Non-numeric parts throw
     * NumberFormatException.
     */
    public static String getSonarr12HourTime(String time) {
    	if (time.contains("am") || time.contains("pm"))
    		return time;
    	
    	String[] times = time.split(":");
    	String ampm = "";
    	if (times != null && times.length == 2) { // We got a valid 24-hour string
    		int hours = Integer.parseInt(times[0]);
    		int minutes = Integer.parseInt(times[1]);
    		
    		if (hours >= 12) {
    			ampm = "pm";
    			if (hours > 12)
    				hours -= 12;
    		} else {
    			ampm = "am";
    			if (hours == 0)
    				hours = 12;
    		}
    		
    		// Minutes are padded to two digits; hours are not padded, so "9:07" stays "9:07am".
    		time = hours + ":" + ((minutes < 10) ? "0" : "") + minutes + ampm;
    	} else {
    		time = null;
    	}
    	
    	return time;
    }
    
    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset. Returns null if the MD5 algorithm is unavailable.
     */
    public static String MD5(String md5) {
        String s = null;
    	try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
              // OR-ing in 0x100 always gives three hex digits, so substring(1,3) yields a
              // zero-padded byte: 0x0A becomes "10a", then "0a".
              sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
           }
            s = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
		return s;
    }

    /**
     * Scales by density and rounds half up, so 10 dp at density 2.0 gives 20.5, truncated to 20
     * px.
     */
    public static int ConvertDPtoPx(int heightInDP, Context context) {
        // Convert the dps to pixels, based on density scale
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scale = metrics.density;
        int height_in_px = (int) (heightInDP * scale + 0.5f);
        return height_in_px;
    }
    
    /**
     * Width and height in pixels of the default display, read through the deprecated Display
     * getters.
     */
    public static Point GetScreenSize(Context c) {
    	WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	@SuppressWarnings("deprecation")
		Point size = new Point(display.getWidth(), display.getHeight());
    	return size;
    }
    
    /**
     * Keeps only the last path segment, normally the title id, and appends it to the mobile title
     * base. split drops trailing empty pieces, so a URL ending in "/tt123/" still yields "tt123".
     */
    public static String GetMobileIMDbURLFromFull(String url) {
    	String[] segments = url.split("/");
    	return "http://m.imdb.com/title/" + segments[segments.length-1];
	}
    
    /**
     * Expects only the numeric part of the id; the "tt" prefix is added here.
     */
    public static String GetMobileIMDbURLFromID(String id) {
    	return "http://m.imdb.com/title/tt" + id;
	}
    
	/**
	 * Text before the first slash becomes the port and the remaining segments are rejoined with
	 * "/" as the dir, so "1234/a/b" gives port "1234" and dir "a/b". Null or empty input returns a
	 * freshly constructed result untouched.
	 */
	public static SickbeardPortDirResult GetSickbeardPortAndDir(String portString) // "1234/sickbeard"
	{
	    SickbeardPortDirResult result = new SickbeardPortDirResult();
        
        if (portString == null || portString.length() <= 0)
            return result;
        
        // Array should be [0]=1234 [1]=sickbeard
        String [] strings = portString.split("/");
        
        if (strings.length > 0)
            result.port = strings[0];
        
        if (strings.length > 1)
        {
            for (int i=1; i<strings.length; i++)
            {
                result.dir += strings[i];
                if (i < strings.length-1) // don't apply trailing slash after the last segment
                    result.dir += "/";
            }
        }

        
        return result;
	}	
    
	/**
	 * Splits on commas and trims each piece, so " a , b " gives Local "a" and Remote "b". A single
	 * value fills only Local, leaving Remote as "". Pieces after the second are ignored, and ",b"
	 * gives Local "" and Remote "b".
	 */
	public static LocalAndRemoteAddress GetLocalAndRemoteAddress(String addresses) 
	{
	    LocalAndRemoteAddress LaRa = new LocalAndRemoteAddress();
	    
	    if (addresses == null || addresses.length() <= 0)
	        return LaRa;
	    
	    String [] strings = addresses.split(",");
	    if (strings.length > 1) {
	        LaRa.Local = strings[0].trim();
	        LaRa.Remote = strings[1].trim();
	    } else {
	        LaRa.Local = strings[0].trim();
	    }
	    
		return LaRa;
	}
	
	/**
	 * Same splitting rules as GetLocalAndRemoteAddress, applied to a "local,remote" port pair.
	 */
	public static LocalAndRemotePort GetLocalAndRemotePort(String ports) 
	{
	    LocalAndRemotePort LaRp = new LocalAndRemotePort();
	    
	    if (ports == null || ports.length() <= 0)
	        return LaRp;
	    
	    String [] strings = ports.split(",");
	    if (strings.length > 1) {
	        LaRp.Local = strings[0].trim();
	        LaRp.Remote = strings[1].trim();
	    } else {
	        LaRp.Local = strings[0].trim();
	    }
	    
		return LaRp;
	}
	
	public static UrlAndAuth GetUrlAndAuth(String urlString) {
		UrlAndAuth result = new UrlAndAuth();

        if (urlString == null || urlString.length() <= 0)
            return result;
        
        // The lookahead matches only an '@' with no later '@', so at most two parts come back and
        // the password may contain '@'.
        String [] strings = urlString.split("@(?=[^@]*$)");
        
        if (strings.length == 1) {
        	result.URL = strings[0];
        }
        if (strings.length == 2) {
        	// The scheme is removed so that its colon is not read as the user/password separator.
        	// Only text up to a second colon is kept as the password.
        	String [] authInfos = strings[0].replace("https://", "").replace("http://", "").split(":");
        	if (authInfos.length > 0) result.User = authInfos[0]; 
        	if (authInfos.length > 1) result.Pass = authInfos[1];
        	result.URL = strings[1];
        }
        
        return result;
	}
	
	/**
	 * Sets a fixed 340 dp height, converted to pixels, whenever an adapter is attached; the items
	 * themselves are never measured. With no adapter the view is left as is.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
	{
	    ListAdapter listAdapter = listView.getAdapter(); 

	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = ConvertDPtoPx(340, listView.getContext());
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
	
	/**
	 * Height is the item count times the given per-row dp, converted to pixels, so 5 rows at 48 dp
	 * give 240 dp.
	 */
	public static void setSettingsListViewHeightBasedOnChildren(ListView listView, int height)
	{
	    ListAdapter listAdapter = listView.getAdapter(); 

	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = ConvertDPtoPx(listView.getCount() * height, listView.getContext());
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
	
	/**
	 * Maps three lowercase ids to display labels and returns any other value unchanged; null input
	 * throws NullPointerException.
	 */
	public static String GetLabelForQualityString(String qualityString) {
		// Replace some certain ones
		if (qualityString.equals("bd50")) {
			qualityString = "BR-Disk";
		} else if (qualityString.equals("brrip")) {
			qualityString = "BR-Rip";
		} else if (qualityString.equals("dvdrip")) {
			qualityString = "DVD-Rip";
		}
		
		return qualityString;
	}
	
	/**
	 * Linear scan that returns the first profile whose non-null id equals ProfileID. Returns null
	 * when the list is unset or nothing matches.
	 */
	public static ProfileJson GetCPProfileByID(String ProfileID) {
		if (CouchPotatoProfileList != null) {
			for (int i = 0; i < CouchPotatoProfileList.size(); i++) {
				if (CouchPotatoProfileList.get(i).id != null && CouchPotatoProfileList.get(i).id.equals(ProfileID)) return CouchPotatoProfileList.get(i);
			}
		}
		return null;
	}

	/**
	 * Chooses a badge background for one quality by scanning releases that have that quality. An
	 * "ignored" release returns red at once. Otherwise the last matching release decides: "done"
	 * gives green, "available" gives blue, and any other status gives gray. An empty list or no
	 * match gives gray.
	 */
	public static Integer GetDrawableForReleaseStatus(String quality, List<Release> releases) {
		int drawable = R.drawable.rounded_corner_gray;
				
		if (releases != null && releases.size() > 0) {
			for (int q = 0; q < releases.size(); q++) {
				if (releases.get(q).getQuality().equals(quality)) {
					if (releases.get(q).getStatus().equals("ignored")) {
						return R.drawable.rounded_corner_red;
					} else if (releases.get(q).getStatus().equals("done")) {
						drawable = R.drawable.rounded_corner_green;
					} else if (releases.get(q).getStatus().equals("available")) {
						drawable = R.drawable.rounded_corner_blue;
					} else {
						 drawable = R.drawable.rounded_corner_gray;
					}
				}
			}
		}
		return drawable;
	}

	/**
	 * True as soon as any non-null release has status "available"; a null movie or null release
	 * list gives false.
	 */
	public static Boolean ShouldShowInCPAvailableList(Movie m) {
		if (m != null && m.getReleases() != null) {
			for (int r = 0; r < m.getReleases().size(); r++) {
				if (m.getReleases().get(r) == null) continue;
				if (((Release) m.getReleases().get(r)).getStatus() != null && ((Release) m.getReleases().get(r)).getStatus().equals("available")) return true;
			}
			return false;
		} else {
			return false;
		}
	}

    /**
     * Min/max pair built by GetMinMaxForCategoryID; both stay 0 when no rule matches.
     */
    public static class FilterMinMax {
        public Integer Max;
        public Integer Min;

        public FilterMinMax(Integer min, Integer max) {
            Max = max;
            Min = min;
        }
    }

    /**
     * Selects which GlobalSettings filter string GetMinMaxForCategoryID parses.
     */
    public enum NewznabFilterType
    {
        Size,
        Grabs,
        Rating
    }

     /**
      * Uses IMDbTitle unless the regex finds a problem in it: a character outside letters, digits,
      * space and -():!&'?, the case-insensitive text " le " or "de" anywhere, or "le" at the
      * start. In that case the release Title is cleaned by the string overload instead. Without
      * IMDbTitle the raw Title is used, and "???" when both are missing.
      */
     public static String ParseSexyMovieTitle(NewznabItem nItem) {
        String title;

        if (nItem != null && nItem.IMDbTitle != null) {
            Pattern p = Pattern.compile("[^a-z0-9 \\-():!&'?]| le |de|\\Ale", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(nItem.IMDbTitle);
            boolean b = m.find();
            title = (b) ? ParseSexyMovieTitle(nItem.Title) : nItem.IMDbTitle;
        } else if (nItem != null && nItem.Title != null) {
            title = nItem.Title;
        } else {
            title = "???";
        }

         return title;
     }


    /**
     * Turns dots into spaces and keeps the text before the first 19xx or 20xx, so
     * "Some.Movie.2010.720p" gives "Some Movie ". A title that starts with a year gives "",
     * because split then yields a leading empty piece. Null input throws NullPointerException.
     */
    public static String ParseSexyMovieTitle(String titleToParse) {
        // Parse Movie Title
        String pattern = "19\\d{2}|20\\d{2}";
        Pattern splitter = Pattern.compile(pattern);
        String [] resultSens = splitter.split(titleToParse.replace(".", " ")); // First we format it back into normal
        String titleParsed = resultSens[0];
        // Drops a trailing " (" left by a bracketed year, so "Movie (2010)" becomes "Movie ( " and
        // then "Movie". The length check keeps substring in range for a bare "(".
        if (titleParsed.endsWith("(") && titleParsed.length() > 1)
            titleParsed = titleParsed.substring(0, titleParsed.length()-2);

        return titleParsed;
    }

    /**
     * Above one day only whole days are shown, so 90000 s gives "1d ". Otherwise hours and minutes
     * are shown, so 3900 s gives "1h 5m ". The comparisons are strict, so 60 s or less gives "".
     * Output keeps a trailing space, and a null argument throws on unboxing.
     */
    public static String GetSexyUpdateTimeString(Long seconds) {
        long msec = seconds * 1000;
        StringBuffer text = new StringBuffer("");
            if (msec > DateUtils.DAY_IN_MILLIS) {
                text.append(msec / DateUtils.DAY_IN_MILLIS).append("d ");
                msec %= DateUtils.DAY_IN_MILLIS ;
            } else
            {
                if (msec > DateUtils.HOUR_IN_MILLIS) {
                    text.append(msec / DateUtils.HOUR_IN_MILLIS).append("h ");
                    msec %= DateUtils.HOUR_IN_MILLIS;
                }
                if (msec > DateUtils.MINUTE_IN_MILLIS) {
                    text.append(msec / DateUtils.MINUTE_IN_MILLIS).append("m ");
                    msec %= DateUtils.MINUTE_IN_MILLIS;
                }
            }

        return text.toString();
    }

    /**
     * Recurses into nested groups so every descendant view gets the flag; viewGroup itself is not
     * changed.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
                }
            }
    }
    
    /**
     * Writes the whole list with Java serialization to app-private "indexers.bin", replacing any
     * earlier content. A null list leaves the file as it was. IO failures, including elements that
     * cannot be serialized, are printed and swallowed.
     */
    public static void SaveIndexersToFile(List<NewznabIndexer> indexerList, Context c)
    {
    	if (indexerList == null)
    		return;
    	
        FileOutputStream fos;      //for output streams
        try {    
        	fos = c.openFileOutput("indexers.bin", Context.MODE_PRIVATE);     
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(indexerList);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads back the list written by SaveIndexersToFile. Returns null when the file is missing or
     * cannot be read or deserialized.
     */
    public static List<NewznabIndexer> GetIndexersFromFile(Context c)
    {
    	List<NewznabIndexer> indexers = null;
        ObjectInputStream os;
        FileInputStream fileStream = null;
        String FILENAME = "indexers.bin";
        try {
            fileStream = c.openFileInput(FILENAME);
            os = new ObjectInputStream(fileStream);
            indexers = (List<NewznabIndexer>) os.readObject();
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closes the file stream on every path, including when the object stream was never
            // created.
            if (fileStream != null) try { fileStream.close(); } catch (IOException e) { }
        }
        return indexers;
    }

    /**
     * Reads the layout written by saveArray from "arraypreferences": the count under name_size and
     * the items under name_0 to name_{n-1}. An unknown name gives an empty list, and a missing
     * item comes back as null.
     */
    public static ArrayList<String> loadArray(String arrayName, Context mContext)
    {
        SharedPreferences prefs = mContext.getSharedPreferences("arraypreferences", 0);
        int size = prefs.getInt(arrayName + "_size", 0);
        ArrayList<String> array = new ArrayList<String>();
        for(int i=0;i<size;i++)
            array.add(prefs.getString(arrayName + "_" + i, null));
        return array;
    }

    /**
     * Stores the count and every item in a single commit and returns commit's result. When a
     * shorter array is saved, keys past the new size remain stored, but loadArray reads only up to
     * the stored size.
     */
    public static boolean saveArray(ArrayList<String> array, String arrayName, Context mContext)
    {
        SharedPreferences prefs = mContext.getSharedPreferences("arraypreferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.size());
        for(int i=0;i<array.size();i++)
            editor.putString(arrayName + "_" + i, array.get(i));
        return editor.commit();
    }

    public static void animateExpandView(final View v)
    {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height in pixels; 300 px at density 2.0 is 150 dp, which gives a 300 ms animation at 2
        // ms per dp.
        final int targetHeight = v.getMeasuredHeight();

        // Height is zeroed before the view becomes visible so it starts collapsed instead of
        // flashing at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height switches to WRAP_CONTENT, so later content changes
                // can still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion takes 2ms per dp of height
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);
        a.setInterpolator(new DecelerateInterpolator());
        v.startAnimation(a);
    }

    /**
     * Shrinks from the current measured height to zero and hides the view with GONE on the last
     * frame. With instantAnim the duration is 0, so the view hides on the first frame.
     */
    public static void animateCollapseView(final View v, boolean instantAnim)
    {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // With an initial height of 200 and an interpolated time of 0.25, the height
                    // becomes 200 - 50 = 150.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse takes 2ms per dp of height
        if (!instantAnim)
            a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);
        else
            a.setDuration(0);
        a.setInterpolator(new DecelerateInterpolator());
        v.startAnimation(a);
    }

    /**
     * Parses the chosen "cat:min-max,cat:min-max" setting and takes the first entry whose category
     * equals categoryID, so "2040:100-5000" with id "2040" gives 100 and 5000. Any exception ends
     * the search with the values set so far. This includes a malformed entry that comes before the
     * match, and such a case usually yields 0 and 0.
     */
    public static FilterMinMax GetMinMaxForCategoryID(String categoryID, NewznabFilterType type) {

        Integer min = 0, max = 0;
        try{

            if (type == NewznabFilterType.Size) {
                String[] filterSizes = GlobalSettings.NEWZNAB_FILTER_SIZES.split(",");
                for (int i = 0; i < filterSizes.length; i++) {
                    String[] catAndSizes = filterSizes[i].split(":");
                    String category = catAndSizes[0];
                    String sizes = catAndSizes[1];
                    if (categoryID.equals(category)) {
                        String[] minMax = sizes.split("-");
                        String minString = minMax[0];
                        String maxString = minMax[1];
                        min = Integer.parseInt(minString);
                        max = Integer.parseInt(maxString);
                        break;
                    }
                }
            } else if (type == NewznabFilterType.Grabs) {
                String[] filterSizes = GlobalSettings.NEWZNAB_FILTER_GRABS.split(",");
                for (int i = 0; i < filterSizes.length; i++) {
                    String[] catAndSizes = filterSizes[i].split(":");
                    String category = catAndSizes[0];
                    String sizes = catAndSizes[1];
                    if (categoryID.equals(category)) {
                        String[] minMax = sizes.split("-");
                        String minString = minMax[0];
                        String maxString = minMax[1];
                        min = Integer.parseInt(minString);
                        max = Integer.parseInt(maxString);
                        break;
                    }
                }
            } else if (type == NewznabFilterType.Rating) {
                String[] filterSizes = GlobalSettings.NEWZNAB_FILTER_RATING.split(",");
                for (int i = 0; i < filterSizes.length; i++) {
                    String[] catAndSizes = filterSizes[i].split(":");
                    String category = catAndSizes[0];
                    String sizes = catAndSizes[1];
                    if (categoryID.equals(category)) {
                        String[] minMax = sizes.split("-");
                        String minString = minMax[0];
                        String maxString = minMax[1];
                        min = Integer.parseInt(minString);
                        max = Integer.parseInt(maxString);
                        break;
                    }
                }
            }
        } catch (Exception ex){}


        return new FilterMinMax(min, max);
    }

    public static String getSecureString(String string) {
        String securerString = "";
        String[] strArr = string.split("@(?=[^@]*$)");
        if(strArr.length>1) {
            for(int i=0;i<strArr[0].length();i++) {
                securerString+="\u2022";
            }
            securerString = securerString+"@"+strArr[1];
            string = securerString;
        }
        return string;
    }
}
