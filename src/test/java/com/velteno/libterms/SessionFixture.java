/*
 * Builds terms sessions on a fresh activity whose configuration downloads never leave the test:
 * each request is captured so the test can answer or fail it when it chooses. The fixture is also
 * the session's listener and appends one short word per callback to calls, in arrival order, so
 * tests compare callback sequences as lists. Helpers derive a config from a country code and
 * reload what the session persisted.
 */
package com.velteno.libterms;

import android.app.Activity;

import com.velteno.UnityHostFixture;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigurationDownloadController;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.model.MaxmindResult;
import com.velteno.libterms.model.TermsConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Terms sessions whose downloads the test answers, and a listener that records its calls.
 */
public abstract class SessionFixture extends UnityHostFixture implements TermsListener {

    protected final Activity game = unityActivity();
    protected final List<String> calls = new ArrayList<>();
    protected final Downloads downloads = new Downloads();

    /**
     * Counts the downloads asked for; the test answers the last one.
     */
    protected static class Downloads implements TermsConfigurationDownloadController {
        /**
         * Public so tests can check how many downloads a session, retry or restart started.
         */
        public int asked;
        /**
         * Only the latest listener is kept, so answer and fail act on the newest request; calling
         * either before any request throws a NullPointerException.
         */
        private TermsConfigControllerListener listener;

        @Override
        public void downloadTermsConfiguration(TermsConfigurationRequestParameters parameters, TermsConfigControllerListener listener) {
            asked++;
            this.listener = listener;
        }

        public void answer(TermsConfig config) {
            listener.termsDownloaded(config);
        }

        public void fail() {
            listener.termsDownloadFailed("test");
        }
    }

    protected TermsImpl session(boolean preCoppa, Terms.TermsComplianceLevel level, boolean isChina) {
        return new TermsImpl(game, this, downloads, null, preCoppa, level, null, isChina, null);
    }

    protected static TermsConfig config(String country) {
        // Derives the config a country lookup would give for that code, such as DE, US, FR or CN
        // in these tests.
        return new MaxmindResult().asTermsConfigFromCountry(country);
    }

    protected SharedData stored() {
        // Loads the persisted config on each call, so assertions see what was saved, not state
        // inside the session.
        SharedData sharedData = new SharedData(game);
        sharedData.loadStoredConfig();
        return sharedData;
    }

    @Override
    public void ageVerificationCriteriaMet() {
        calls.add("met");
    }

    @Override
    public void ageVerificationCriteriaNotMet() {
        calls.add("notMet");
    }

    @Override
    public void ageVerificationPendingDialogDisplay() {
        calls.add("pending");
    }

    @Override
    public void gappAdvisoryPendingDialogDisplay() {
        calls.add("gapp");
    }

    @Override
    public void countryIsRealNameSensitive() {
        calls.add("realName");
    }

    @Override
    public void countryRequiresImpressum() {
        calls.add("impressum");
    }
}
