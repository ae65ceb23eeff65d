package com.velteno.libterms.http;

import com.velteno.libterms.model.TermsConfig;

/**
 * The outcome of one download: the config, or null, and whether a later try may succeed.
 */
public class TermsConfigurationDownloadResult
{
    public final TermsConfig termsConfig;
    public final boolean errorIsRecoverable;

    /**
     * canTryAgain is stored as errorIsRecoverable; it matters only when termsConfig is null.
     */
    public TermsConfigurationDownloadResult(TermsConfig termsConfig, boolean canTryAgain)
    {
        this.termsConfig = termsConfig;
        this.errorIsRecoverable = canTryAgain;
    }
}
