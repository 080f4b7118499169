package se.syrevio.cynolor;

import android.util.Log;

/**
 * Wrapper for invalidating the options menu.
 * Currently only logs and does nothing else.
 */
public class ApiLevel11Wrapper {
	/**
	 * The act argument is not used.
	 */
	public static void invalidateOptionsMenu(IsoBrowserActivity act){
		Log.d("ApiLevel11Wrapper", "FIXME:We're not doing anything!");
	}
}
