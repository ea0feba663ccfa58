/*
 * Keeps settings in the app's default SharedPreferences, always as strings: the float and long
 * overloads turn numbers into text on write, and the typed getters parse the text back, giving 0
 * when it is missing or unreadable. Also tells whether any activity can handle an intent.
 */
package com.solvino.movie.english.lite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.util.List;

public class CommonMethod {
	private static final String TAG = "ME";

    /**
     * Writes synchronously with commit. Any exception is swallowed, so the caller gets no sign
     * that the write failed.
     */
    public static void PutPreference(Context context, String key, String value) {
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {}
	}

	/**
	 * A value such as 1.5f is stored as the string "1.5", so it must be read back through
	 * GetfPreference.
	 */
	public static void PutPreference(Context context, String key, float value) {
		PutPreference(context, key, "" + value);
	}

	public static void PutPreference(Context context, String key, long value) {
		PutPreference(context, key, "" + value);
	}

	public static String GetPreference(Context context, String key) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String tmp = sharedPref.getString(key, null);
		if (tmp != null) {
			return tmp;
		}
		return null;
	}

	/**
	 * Returns 0.0f both for a missing key and for text that does not parse, so a stored 0 cannot
	 * be told apart from no value.
	 */
	public static float GetfPreference(Context context, String key) {
		String tmp = GetPreference(context, key);
		if (tmp != null) {
			try {
				return Float.parseFloat(tmp);
			} catch (Exception e) {
				return 0.0f;
			}
		}
		return 0.0f;
	}

	/**
	 * Same rule as the float reader: "42" gives 42, while an absent key or text such as "4.2"
	 * gives 0.
	 */
	public static long GetlPreference(Context context, String key) {
		String tmp = GetPreference(context, key);
		if (tmp != null) {
			try {
				return Long.parseLong(tmp);
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * True when at least one activity matches with MATCH_DEFAULT_ONLY, which is the kind of match
	 * that startActivity uses for an implicit intent.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = 
		packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			return true;
		}
		return false;
	}

}
