package com.velteno.libterms.http.REST;

import com.velteno.libterms.http.TermsConfigurationDownloadResult;

/**
 * A web service that gives the terms configuration for the caller.
 */
public interface TermsConfigurationRESTService
{
    /**
     * When the download fails, the result holds a null config.
     */
    TermsConfigurationDownloadResult downloadConfiguration();
}
