/*
 * Maps a Newznab category id string to an icon resource and a display name by its thousands block:
 * 1000s Console, 2000s Movies, 3000s Music, 4000s PC, 5000s TV, 6000s XXX, 7000s Other. Any other
 * number, or text that isn't an integer, falls back to the misc icon and "Other".
 */
package com.solvonix.sabconnect.newznabapi;

import com.solvonix.sabconnect.R;

public class NewznabHelper {

	public static int GetIconForCategoryId(String catid)
	{
		int Icon = R.drawable.misc;
		int ID = 0;
		try
		{
			// parseInt throws on null or non-numeric input; the catch keeps the misc default, so
			// "abc" yields R.drawable.misc.
			ID = Integer.parseInt(catid);

			if(ID >= 1000 && ID < 2000)
			{
				Icon = R.drawable.games; //Console
			}
			else if(ID >= 2000 && ID < 3000)
			{
				Icon = R.drawable.movies; //Movies
			}
			else if(ID >= 3000 && ID < 4000)
			{
				Icon = R.drawable.music; //Music
			}
			else if(ID >= 4000 && ID < 5000)
			{
				Icon = R.drawable.apps; //PC
			}
			else if(ID >= 5000 && ID < 6000)
			{
				Icon = R.drawable.tv; //TV
			}
			else if(ID >= 6000 && ID < 7000)
			{
				Icon = R.drawable.xxx; //XXX
			}
			else if(ID >= 7000 && ID < 8000)
			{
				Icon = R.drawable.misc; //Other
			}
		}
		catch(Exception e)
		{
		//do nothing
		}
		return Icon;
	}

	public static String GetCategoryNameForID(String catid)
	{
		String category = "Other";
		int ID = 0;
		try
		{
			// For example, "5040" lands in 5000–5999 and returns "TV", while "8010" matches no
			// block and stays "Other".
			ID = Integer.parseInt(catid);

			if(ID >= 1000 && ID < 2000)
			{
				category = "Console";
			}
			else if(ID >= 2000 && ID < 3000)
			{
				category = "Movies";
			}
			else if(ID >= 3000 && ID < 4000)
			{
				category = "Music";
			}
			else if(ID >= 4000 && ID < 5000)
			{
				category = "PC";
			}
			else if(ID >= 5000 && ID < 6000)
			{
				category = "TV";
			}
			else if(ID >= 6000 && ID < 7000)
			{
				category = "XXX";
			}
			else if(ID >= 7000 && ID < 8000)
			{
				category = "Other";
			}
		}
		catch(Exception e)
		{
			//do nothing
		}
		return category;
	}
	
}
