/*
 * Single entry point for a session: it hands every argument unchanged to TermsImpl and returns the
 * result as the Terms interface.
 */
package com.velteno.libterms;

import android.app.Activity;

/**
 * Creates terms sessions.
 */
public final class TermsFactory
{
    private TermsFactory()
    {
    }

    public static Terms getInstance(Activity activity, TermsListener listener, boolean preCoppa, Terms.TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig, boolean isChina, String resourcePackageName)
    {
        return new TermsImpl(activity, listener, preCoppa, complianceLevel, uiConfig, isChina, resourcePackageName);
    }
}
