package com.velteno.libterms.config;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * Keeps values for the game in the app's default SharedPreferences.
 */
public class VeltenoSharedDataHandler {

	public static final String USER_AGE_COMPLIANCE_KEY = "userAgeCompliance";

	private final Activity activity;

	public VeltenoSharedDataHandler(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @param ageCompliance "over" or "under"
	 */
	public void setUserAgeCompliance(String ageCompliance) {
		// Uses the default preferences file, not PREFS-style named files. apply() returns before
		// the write reaches disk.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(USER_AGE_COMPLIANCE_KEY, ageCompliance).apply();
	}
}
