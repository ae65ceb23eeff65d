/*
 * Turns the download into a callback. Each call starts a new named thread that runs the country
 * lookup and builds either a config or a failure reason. It then posts exactly one callback to the
 * activity's UI thread: termsDownloaded when a config came back, otherwise termsDownloadFailed.
 */
package com.velteno.libterms.http;

import android.app.Activity;

import com.velteno.libterms.http.REST.Restlet.MaxmindRestletServiceController;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;

/**
 * Runs the country lookup on a background thread and reports to the listener on the UI thread.
 */
public class TermsConfigurationDownloadControllerAsyncImpl implements TermsConfigurationDownloadController
{
    private final Activity activity;

    public TermsConfigurationDownloadControllerAsyncImpl(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void downloadTermsConfiguration(TermsConfigurationRequestParameters parameters, final TermsConfigControllerListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays null if the lookup throws or its result carries no config; null is what
                // selects the failure callback.
                TermsConfig config = null;
                String reason;
                try
                {
                    TermsConfigurationDownloadResult result = new MaxmindRestletServiceController().downloadConfiguration();
                    config = result.termsConfig;
                    // Built even on success and used only when config is null. Example text: "No
                    // terms config [recoverable true]".
                    reason = "No terms config [recoverable " + result.errorIsRecoverable + "]";
                }
                catch (Exception e)
                {
                    TermsLog.e("Terms", "Terms config download threw " + e);
                    reason = e.toString();
                }
                report(listener, config, reason);
            }
        }, "TermsConfigDownload").start();
    }

    private void report(final TermsConfigControllerListener listener, final TermsConfig config, final String reason)
    {
        // The listener runs on the UI thread, so it may touch views directly.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (config != null)
                {
                    listener.termsDownloaded(config);
                }
                else
                {
                    listener.termsDownloadFailed(reason);
                }
            }
        });
    }
}
