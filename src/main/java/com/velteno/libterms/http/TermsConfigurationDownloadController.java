package com.velteno.libterms.http;

import com.velteno.libterms.model.TermsConfig;

/**
 * Downloads the terms configuration and reports the outcome to a listener.
 */
public interface TermsConfigurationDownloadController
{
    interface TermsConfigControllerListener
    {
        void termsDownloaded(TermsConfig termsConfig);

        void termsDownloadFailed(String reason);
    }

    /**
     * The async implementation calls exactly one listener method per request, on the UI thread.
     */
    void downloadTermsConfiguration(TermsConfigurationRequestParameters parameters, TermsConfigControllerListener listener);
}
