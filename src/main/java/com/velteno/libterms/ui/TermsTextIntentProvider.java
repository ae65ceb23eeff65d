/*
 * Builds view intents that open legal documents in a browser, with each URL read from a string
 * resource named "velteno_" plus an id in the given package. A blank preferred URL falls back to a
 * default URL resource. The terms of service and the end-user licence agreement both resolve to
 * the user agreement.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.StringUtils;

public final class TermsTextIntentProvider {
	
	/**
	 * Empty marker type; each call site passes a new anonymous instance of it.
	 */
	private interface TermsLinkTarget {}

	private final String packageName;
	private final TermsConfig config;
	private final Context context;

	public TermsTextIntentProvider(TermsConfig config, Context context, String packageName) {
		this.config = config;
		this.context = context;
		this.packageName = packageName;
	}
	
	/**
	 * Returns null when the string is missing, whether getIdentifier gives 0 or the lookup throws
	 * NotFoundException.
	 */
	private String getVeltenoString(final String stringId) {
		
		String result = null;
		
		try {
			int resId = context.getResources().getIdentifier("velteno_" + stringId, "string", packageName);
			if (resId != 0) {
				result = context.getString(resId);
			}
		} catch (Resources.NotFoundException e) {
			// Missing resource: fall through and return null
		}
		
		return result;
	}

	/**
	 * A null URL becomes an empty Uri; FLAG_ACTIVITY_NEW_TASK lets the intent start from a context
	 * that is not an activity.
	 */
	private Intent buildViewIntent(String url) {
		Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse(url != null ? url : ""));
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return result;
	}

    /**
     * The preferred URL is used when not blank; otherwise the fallback is used, and a missing
     * fallback gives a blank link.
     */
    private Intent resolveUrlIntent(String preferredUrlId, TermsLinkTarget type, String fallbackUrlId) {
    	
    	String url, defaultUrl;

        url = getVeltenoString(preferredUrlId);

        if (StringUtils.isNotBlank(url)) {
            return buildViewIntent(url);
        } else {
            defaultUrl = getVeltenoString(fallbackUrlId);
            return buildViewIntent(defaultUrl);
        }
    }
    
    /**
     * Gives the same intent as intentForUserAgreement.
     */
    public Intent intentForTermsOfService() {
        return intentForUserAgreement();
    }
    
    public Intent intentForPrivacyPolicy() {
        return resolveUrlIntent("privacyPolicyUrl", new TermsLinkTarget() {}, "defaultPrivacyPolicyUrl");
    }

    /**
     * Gives the same intent as intentForUserAgreement.
     */
    public Intent intentForEndUserLicenseAgreement() {
        return intentForUserAgreement();
    }

    public Intent intentForUserAgreement() {
		return resolveUrlIntent("userAgreementUrl", new TermsLinkTarget() {}, "defaultUserAgreementUrl");
	}

}
