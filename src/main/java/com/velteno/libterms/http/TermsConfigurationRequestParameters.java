/*
 * Bundles everything one download request needs: the activity, the stored state, the server
 * address, the age flags, the app name and the localisation helper. All fields are final and set
 * once in the constructor, so another thread that receives the object sees them fully set. The
 * objects they point to, such as the activity and SharedData, are still shared with the caller.
 */
package com.velteno.libterms.http;

import android.app.Activity;

import com.velteno.libterms.Terms;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.utils.LocalisationResourceUtils;

/**
 * What a download request is made for.
 */
public class TermsConfigurationRequestParameters
{
    public final Activity activity;
    public final SharedData sharedData;
    public final String serverUrl;
    public final boolean preCoppa;
    public final Terms.TermsComplianceLevel complianceLevel;
    public final String applicationName;
    public final LocalisationResourceUtils localisationUtils;

    public TermsConfigurationRequestParameters(Activity activity, SharedData sharedData, String serverUrl, boolean preCoppa, Terms.TermsComplianceLevel complianceLevel, String applicationName, LocalisationResourceUtils localisationUtils)
    {
        this.activity = activity;
        this.sharedData = sharedData;
        this.serverUrl = serverUrl;
        this.preCoppa = preCoppa;
        this.complianceLevel = complianceLevel;
        this.applicationName = applicationName;
        this.localisationUtils = localisationUtils;
    }
}
