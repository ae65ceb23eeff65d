/*
 * Builds the fallback theme used when the caller supplies none: five drawable ids are looked up by
 * name in the given resource package, and fixed text and link colours are set. A drawable that
 * cannot be found is logged and its id is stored as 0.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.graphics.Color;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.utils.TermsLog;

/**
 * Builds the default UI theme from the drawable resources of the given package.
 */
class TermsDefaultTheme {

    private final static String logTag = "TermsDefaultTheme";
	
	public static TermsUIConfig createDefaultConfig(Context context, String packageName) {
		TermsUIConfig config = new TermsUIConfig();
		config.acceptButtonBackgroundImage = getDrawableId("def_theme_button_bg_accept", context, packageName);
		config.activityBackgroundImage = getDrawableId("def_theme_background", context, packageName);
		config.ageSeekBarThumbImage = getDrawableId("def_theme_seekbar_button", context, packageName);
		config.ageSeekBarProgressImage = getDrawableId("def_theme_seekbar_progress", context, packageName);
		config.ageSeekBarTextBackgroundImage = getDrawableId("def_theme_seekbar_box", context, packageName);
		config.labelColor = Color.WHITE;
		config.ageSeekBarTextColor = Color.BLACK;
		config.linkTextColor = 0xFF2FFFA7;
		config.acceptButtonTextColor = Color.WHITE;
		return config;
	}

	/**
	 * Returns the drawable's resource id, or 0 after logging when the package has no drawable of
	 * that name.
	 */
	private static int getDrawableId(String name, Context context, String packageName) {
		int resId = context.getResources().getIdentifier(name, "drawable", packageName);
		if (resId == 0) {
            TermsLog.e(logTag,"Unable to get resource ID for " + name + " [package " + packageName + "]");

		}
		return resId;
	}
}
