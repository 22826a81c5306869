// Stand-in for the OpenUDID library (not served by any registry): one random id a device, kept in SharedPreferences.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
	private static final String PREFS = "openudid_prefs";
	private static final String KEY = "openudid";
	private static String sOpenUDID;

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		sOpenUDID = prefs.getString(KEY, null);
		if (sOpenUDID == null) {
			// Always random here; OpenUDID first tries the device's ANDROID_ID.
			sOpenUDID = UUID.randomUUID().toString();
			prefs.edit().putString(KEY, sOpenUDID).apply();
		}
	}

	public static String getOpenUDID() {
		return sOpenUDID;
	}
}
