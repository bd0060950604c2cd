/*
 * Maps a numeric indexer tag to one of seventeen indexer icon drawables.
 */
package com.solvonix.sabconnect.helpers;

import com.solvonix.sabconnect.R;

public class NewznabIconHelper {

	public static int GetIconByTag(int tag)
	{
		// Tags 0 through 16 each get their own drawable; any other value, negative ones included,
		// keeps this default of indexer_0.
		int icon = R.drawable.indexer_0;
		switch(tag)					
		{
			case 0: icon = R.drawable.indexer_0; break;
			case 1: icon = R.drawable.indexer_1; break;
			case 2: icon = R.drawable.indexer_2; break;
			case 3: icon = R.drawable.indexer_3; break;
			case 4: icon = R.drawable.indexer_4; break;
			case 5: icon = R.drawable.indexer_5; break;
			case 6: icon = R.drawable.indexer_6; break;
			case 7: icon = R.drawable.indexer_7; break;
			case 8: icon = R.drawable.indexer_8; break;
			case 9: icon = R.drawable.indexer_9; break;
			case 10: icon = R.drawable.indexer_10; break;
			case 11: icon = R.drawable.indexer_11; break;
			case 12: icon = R.drawable.indexer_12; break;
			case 13: icon = R.drawable.indexer_13; break;
			case 14: icon = R.drawable.indexer_14; break;
			case 15: icon = R.drawable.indexer_15; break;
			case 16: icon = R.drawable.indexer_16; break;
		}
		return icon;
	}

}
