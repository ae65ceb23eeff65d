/*
 * Runs a terms-and-age-verification session for an Android app, keeping its state in a persisted
 * SharedData that most steps reload or save. Construction validates inputs and resets state when
 * the compliance level changed since the last run. It then requests a config download when the
 * stored config is absent or over 14 days old. It derives which dialogs are needed from the
 * compliance level and any server overrides, and tells a weakly held listener the outcome.
 * Download callbacks store the new config, rerun that derivation, broadcast
 * TERMS_DOWNLOAD_FINISHED and inform the listener again. Acceptance and retry events come from the
 * terms activity through a weak observer.
 */
package com.velteno.libterms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.velteno.libterms.config.VeltenoSharedDataHandler;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.REST.Restlet.MaxmindRestletServiceController;
import com.velteno.libterms.http.TermsConfigurationDownloadController;
import com.velteno.libterms.http.TermsConfigurationDownloadControllerAsyncImpl;
import com.velteno.libterms.http.TermsConfigurationDownloadResult;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.GAPPActivity;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;
import com.velteno.libterms.ui.TermsTextIntentProvider;
import com.velteno.libterms.utils.DeviceUtils;
import com.velteno.libterms.utils.LocalisationResourceUtils;
import com.velteno.libterms.utils.TermsLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves three roles: the public Terms API, the download controller's listener, and the observer
 * of terms activity events, which it receives through the activityObserver wrapper registered in
 * the constructor.
 */
public final class TermsImpl implements Terms, TermsConfigurationDownloadController.TermsConfigControllerListener, Observer
{
    /**
     * Staleness limit shared by both download paths. 14 days is 1,209,600,000 ms, so a config
     * checked 15 days ago is fetched again and one checked 13 days ago is kept.
     */
    private static final long MAX_CONFIG_AGE_MILLIS = TimeUnit.DAYS.toMillis(14);
    /**
     * Fallback display time for the advisory screen when no config, or no display time in it, is
     * available.
     */
    private static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
    private static boolean downloadAborted = false;

    /**
     * One-shot guard so the listener hears ageVerificationPendingDialogDisplay at most once per
     * session, and not after a result was reported.
     */
    private boolean ageVerificationDialogShown = false;
    /**
     * Set as soon as a result is reported. After that, neither a pending-dialog notice nor another
     * result is sent, so later calls from the download or accept paths stay silent.
     */
    private boolean termsDialogShown = false;

    /**
     * Base address of the configuration service; getServerUrl percent-decodes it before use.
     */
    private static final String TERMS_SERVER_URI = "https://config.example";
    /**
     * When the constructor receives null, downloadTermsConfigIfStale creates this lazily on its
     * first download.
     */
    private TermsConfigurationDownloadController downloadController;
    /**
     * May be null, in which case the terms dialog intent carries no uiConfig extra.
     */
    private TermsUIConfig uiConfig;

    private final Activity activity;
    private TermsComplianceLevel complianceLevel;
    private SharedData sharedData;
    /**
     * Together with complianceLevel, selects one of six default dialog rules in
     * populateSharedDataWithTermsDialogLogic and enables the wait-for-config case in
     * isPreCoppaAgeGatedWithoutConfig.
     */
    private boolean preCoppa = false;
    /**
     * When true, the GAPP advisory is required whatever the server config or device locale says.
     */
    private boolean isChina;

    /**
     * Set only after a listener actually received gappAdvisoryPendingDialogDisplay, so a collected
     * listener does not use up the notice.
     */
    private boolean gappAdvisoryNotified = false;

    /**
     * Held weakly so the session does not keep the app's listener alive; every notify helper
     * silently skips the call once it has been collected.
     */
    private final WeakReference<TermsListener> listenerRef;
    private LocalisationResourceUtils localisationUtils;
    private DeviceUtils deviceUtils;

    /**
     * Receives the "over" or "under" age compliance string from updateUserAgeCompliance.
     */
    private VeltenoSharedDataHandler sharedDataHandler;

    /**
     * Appears only in the public startup log line.
     */
    public static final String BUILD = "build-26";

    // Written by the background download task and by the UI thread's callbacks
    private volatile TermsConfigurationDownloadResult lastDownloadResult;
    /**
     * Read by updateDownloadState to choose between the waiting, retry and done states.
     */
    private volatile boolean downloadInProgress = false;
    private volatile boolean downloadFailed = false;

    // The observable singleton holds only this weak observer, so a dropped session can be collected
    private final Observer activityObserver = new WeakObserver(this);

    public TermsImpl(Activity activity, TermsListener listener, boolean preCoppa, TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig, boolean isChina, String resourcePackageName)
    {
        this(activity, listener, null, null, preCoppa, complianceLevel, uiConfig, isChina, resourcePackageName);
    }

    /**
     * Delegate constructor that provides the default shared data handler, localisation utils and device utils
     * @param activity The activity - used to perform operations such as reading preferences
     * @param listener A listener that will be informed on respective dialog displays
     * @param downloadController An implementation of TermsConfigurationDownloadController used to download the latest Terms details
     * @param sharedData A SharedData object that will be used to access state
     * @param preCoppa Determines whether or not the application should run in pre-coppa.
     * @param complianceLevel The Terms compliance level.
     * @param uiConfig An instance of TermsUIConfig that will be used to customise the various UI elements of the application
     *                 (Reject button text etc). Passing in null will result in all modifications using the default values
     * @param isChina Whether the application is running in China.
     * @param resourcePackageName The resource package name to use when looking up localisable text. Passing null will use the default package.
     */
    TermsImpl(Activity activity, TermsListener listener, TermsConfigurationDownloadController downloadController, SharedData sharedData, boolean preCoppa, TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig, boolean isChina, String resourcePackageName)
    {
        this(activity, listener, downloadController, sharedData, preCoppa, complianceLevel, uiConfig, isChina, resourcePackageName, new VeltenoSharedDataHandler(activity),
                LocalisationResourceUtils.getInstance(), DeviceUtils.getInstance());
    }

    /**
     * Main constructor
     * @param activity The activity - used to perform operations such as reading preferences
     * @param listener A listener that will be informed on respective dialog displays
     * @param downloadController An implementation of TermsConfigurationDownloadController used to download the latest Terms details
     * @param sharedData A SharedData object that will be used to access state
     * @param preCoppa Determines whether or not the application should run in pre-coppa.
     * @param complianceLevel The Terms compliance level.
     * @param uiConfig An instance of TermsUIConfig that will be used to customise the various UI elements of the application
     *                 (Reject button text etc). Passing in null will result in all modifications using the default values
     * @param isChina Whether the application is running in China.
     * @param resourcePackageName The resource package name to use when looking up localisable text. Passing null will use the default package.
     * @param sharedDataHandler The handler for the SharedData.
     * @param localisationUtils The localisation utils.
     * @param deviceUtils The device utils.
     */
    TermsImpl(Activity activity, TermsListener listener, TermsConfigurationDownloadController downloadController, SharedData sharedData, boolean preCoppa, TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig, boolean isChina, String resourcePackageName, VeltenoSharedDataHandler sharedDataHandler,
                      LocalisationResourceUtils localisationUtils, DeviceUtils deviceUtils)
    {
        // This log call dereferences complianceLevel, so a null level fails here with a
        // NullPointerException before any of the argument checks below run.
        TermsLog.d("Terms", "Terms constructing [listener " + listener + "][configController " + downloadController + "][preCoppa " + preCoppa + "][isChina " + isChina + "][resPkg " + resourcePackageName + "][cmpLvl " + complianceLevel.name() + "]");
        // The checks run in this order, so when both listener and activity are null, the listener
        // message is the one reported.
        if (listener == null)
        {
            throw new IllegalArgumentException("TermsListener must be set on construction of Terms");
        }
        else if (activity == null)
        {
            throw new IllegalArgumentException("No activity");
        }
        else if (sharedDataHandler == null)
        {
            throw new IllegalArgumentException("VeltenoSharedDataHandler must be set on construction of Terms");
        }
        else if(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT == complianceLevel)
        {
            // The retired level is refused before any state is touched or any observer is
            // registered.
            throw new UnsupportedOperationException("Fully Compliant compliance level is no longer supported. Please change the compliance level to Fully Compliant Child Safe or Adult Content");
        }

        this.isChina = isChina;
        this.uiConfig = uiConfig;

        // The registration is undone in finalize, or by WeakObserver on the next event after this
        // session has been collected.
        TermsActivityObservable.getInstance().addObserver(activityObserver);

        listenerRef = new WeakReference<>(listener);

        this.localisationUtils = localisationUtils;
        this.deviceUtils = deviceUtils;

        this.activity = activity;
        this.downloadController = downloadController;
        this.preCoppa = preCoppa;
        this.complianceLevel = complianceLevel;

        // A caller-supplied SharedData is used as given; otherwise one is built from the activity.
        this.sharedData = sharedData;
        if(this.sharedData == null)
        {
            this.sharedData = new SharedData(activity);
        }
        // Load, set, then save: the resource package is persisted at once, so getLocalisedString
        // and TermsTextIntentProvider read it through getResourcePackageNameOrDefault.
        this.sharedData.loadStoredConfig();
        this.sharedData.setResourcePackageName(resourcePackageName);
        this.sharedData.saveStoredConfig();

        this.sharedDataHandler = sharedDataHandler;

        // Check if the terms compliance changed for resource migration
        migrateComplianceLevel(this.sharedData, complianceLevel);

        // Check for config staleness and get the latest terms config from the service
        downloadTermsConfigIfStale(this.sharedData);
        // The migration has already run, so a level change, which clears the check date, forces
        // the download above. This derivation uses whatever config is already stored, because the
        // download reports back later through termsDownloaded, which runs this step again with
        // fresh data.
        populateSharedDataWithTermsDialogLogic(this.sharedData);
        // The GAPP flag is persisted here, but the listener is told about it only from
        // termsDownloaded.
        updateGappAdvisoryRequired(this.sharedData);

        // We have the config now - lets work out what to display...
        if(!isPreCoppaAgeGatedWithoutConfig() && !isTermsDialogRequiredToBeDisplayed())
        {
            // The age compliance string is written now only when no dialog is pending and the
            // pre-COPPA wait for config does not apply. Otherwise the user's age is not settled
            // yet, and the accept branch of update writes the string later.
            updateUserAgeCompliance();
        }

        // For a pre-COPPA age-gated or age-sensitive session with no stored config this says
        // nothing; termsDownloaded calls it again once a config arrives.
        informListenerIfTermsDialogRequired();

        TermsLog.publicAPI("Terms", "*** [TermsSDK] " + BUILD + " v1.0 build 0 (" + "release" + ") ***");
    }

    /**
     * On a background thread, downloads the latest age verification data if the stored configuration is stale.
     * At its conclusion the TERMS_DOWNLOAD_FINISHED event is broadcast via TermsObservable
     */
    public void startAsyncDownload()
    {
        // Each call creates its own single-thread executor, so calls are not queued behind one
        // another.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs the staleness check on the worker thread. When the config is fresh
                    // nothing is fetched, and lastDownloadResult keeps whatever value it had
                    // before.
                    startDownloadIfStale();
                }
                catch (RuntimeException e)
                {
                    // An unreachable service throws; the run then counts as failed.
                    TermsLog.e("Terms", "Terms config download threw " + e);
                    // Replacing the result stops the success check below from reading an earlier
                    // run's value.
                    lastDownloadResult = new TermsConfigurationDownloadResult(null, false);
                }
                // Saved from the worker thread whether or not a download happened.
                sharedData.saveStoredConfig();

                // Success needs no abort plus either no result at all or a result whose error is
                // recoverable. For example, a first call while the config is fresh never
                // downloads, leaves the result null and reports success.
                boolean successful = (!downloadAborted) && (lastDownloadResult == null || lastDownloadResult.errorIsRecoverable);
                TermsObservable.getInstance().setDownloadWasSuccessful(successful);
                // Observers hear the finish event before downloadInProgress is cleared.
                TermsObservable.getInstance().notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);
                // Cleared here because startDownloadIfStale set it to true before the blocking
                // download.
                downloadInProgress = false;
            }
        });
        // The thread ends once the task has run.
        executor.shutdown();
    }

    @Override
    public void finalize() throws Throwable
    {
        // Removes the wrapper from the singleton. If this never runs, WeakObserver removes itself
        // on the first event after collection.
        TermsActivityObservable.getInstance().deleteObserver(activityObserver);
        super.finalize();
    }

    /**
     * Passes events on to the session while it is alive, and drops itself once it is collected.
     */
    private static final class WeakObserver implements Observer
    {
        /**
         * The singleton holds a strong reference only to this wrapper, so the session itself stays
         * collectable.
         */
        private final WeakReference<Observer> observerRef;

        WeakObserver(Observer observer)
        {
            observerRef = new WeakReference<>(observer);
        }

        @Override
        public void update(Observable o, Object arg)
        {
            Observer observer = observerRef.get();
            if (observer == null)
            {
                // Removing itself during a notification is harmless, because java.util.Observable
                // notifies from a copy of its observer list.
                o.deleteObserver(this);
            }
            else
            {
                // Forwards the observable and the event unchanged to the session's update.
                observer.update(o, arg);
            }
        }
    }

    /**
     * Applies the same 14-day rule as downloadTermsConfigIfStale. This path, however, blocks on a
     * REST call and records a result object instead of receiving listener callbacks.
     */
    private void startDownloadIfStale()
    {
        // only DL if 2 weeks stale, or if no check date is stored (-1)
        long millisSinceLastCheckedDate = sharedData.getMillisSinceLastCheckedDate();
        if (millisSinceLastCheckedDate == -1 || millisSinceLastCheckedDate > MAX_CONFIG_AGE_MILLIS)
        {
            // Marks the session as waiting while the blocking call runs.
            downloadInProgress = true;
            startDownloadOfLatestAgeVerificationData();
        }
        else
        {
            downloadInProgress = false;
            Log.d(getClass().getSimpleName(), "TermsConfig is up to date");
        }
    }

    @Override
    public void startDownloadOfLatestAgeVerificationData()
    {
        Log.d(getClass().getSimpleName(), "Starting Maxmind");
        // Blocks until a freshly created REST service controller returns. The field is volatile,
        // so this worker-thread write is visible to startAsyncDownload's success check.
        lastDownloadResult = createMaxmindController().downloadConfiguration();
    }

    private MaxmindRestletServiceController createMaxmindController()
    {
        return new MaxmindRestletServiceController();
    }

    @Override
    public void userRequestedRetryDownload()
    {
        // The event is sent before the staleness check. If the stored config is still fresh, no
        // download starts and this call produces no finish event.
        TermsObservable.getInstance().notifyEvent(TermsObservable.Events.CONFIG_DOWNLOAD_RESTARTED);
        downloadTermsConfigIfStale(sharedData);
    }

    @Override
    public Intent intentForTermsDialogActivity()
    {
        Intent termsDialogIntent = new Intent(activity, TermsActivity.class);
        termsDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        termsDialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The extra is omitted when uiConfig is null, which the constructor docs describe as using
        // the default values.
        if (uiConfig != null)
        {
            termsDialogIntent.putIntegerArrayListExtra("uiConfig", uiConfig.uiConfigAsArrayList());
        }
        return termsDialogIntent;
    }

    @Override
    public Intent intentForGAPPAdvisory()
    {
        Intent gappAdvisoryIntent = new Intent(activity, GAPPActivity.class);
        // NO_HISTORY keeps the advisory off the back stack once the user leaves it.
        gappAdvisoryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        gappAdvisoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        gappAdvisoryIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Display time in milliseconds, as computed by getChinaAdvisoryDisplayMillis.
        gappAdvisoryIntent.putExtra("healthAdvisoryDisplayMillis", getChinaAdvisoryDisplayMillis());

        return gappAdvisoryIntent;
    }

    private long getChinaAdvisoryDisplayMillis()
    {
        final TermsConfig lastTermsConfig = sharedData.getLastTermsConfig();
        if (lastTermsConfig == null)
        {
            // With no config stored yet, the advisory shows for one second.
            return ONE_SECOND_MILLIS;
        }

        Integer displaySeconds = lastTermsConfig.getChinaAdvisoryDisplaySeconds();
        // If the server sent no display seconds, the delay is one second. Otherwise the delay is the
        // configured number of seconds, for example 5 seconds gives 5000 ms.
        return (displaySeconds == null) ? ONE_SECOND_MILLIS : TimeUnit.SECONDS.toMillis(displaySeconds);
    }

    @Override
    public Intent intentForTermsOfService()
    {
        // Terms of service, end user license agreement and user agreement all resolve to the same
        // intent; their button texts likewise share one string.
        return intentForUserAgreement();
    }

    @Override
    public Intent intentForPrivacyPolicy()
    {
        // A new provider is built on each call, so it always uses the latest stored config and
        // resource package.
        TermsTextIntentProvider termsIntentProvider = new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault());
        return termsIntentProvider.intentForPrivacyPolicy();
    }

    @Override
    public Intent intentForEndUserLicenseAgreement()
    {
        return intentForUserAgreement();
    }

    @Override
    public Intent intentForUserAgreement()
    {
        TermsTextIntentProvider termsIntentProvider = new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault());
        return termsIntentProvider.intentForUserAgreement();
    }

    @Override
    public String textForTermsOfServiceButton()
    {
        return textForUserAgreementButton();
    }

    @Override
    public String textForPrivacyPolicyButton()
    {
        // Returns null when the resource is missing; see getLocalisedString.
        return getLocalisedString("privacyPolicyButton");
    }

    @Override
    public String textForEndUserLicenseAgreementButton()
    {
        return textForUserAgreementButton();
    }

    @Override
    public String textForUserAgreementButton()
    {
        return getLocalisedString("userAgreementButton");
    }

    @Override
    public boolean isGAPPAdvisoryRequired()
    {
        // Recomputed from the current config and locale on each call, rather than read from the
        // flag persisted by updateGappAdvisoryRequired.
        return isGappAdvisoryRequired(sharedData.getLastTermsConfig());
    }

    @Override
    public String textForRealNameSensitiveDialog()
    {
        return getLocalisedString("realNameSensitive_dialogText");
    }

    /**
     * Returns null instead of throwing when the application context is missing or no matching
     * string resource exists; either case is only logged.
     */
    private String getLocalisedString(String localisationKey)
    {
        String legalTextString = null;
        Context applicationContext = activity.getApplicationContext();
        if(applicationContext != null)
        {
            Resources res = applicationContext.getResources();
            // Keys are looked up with a "velteno_" prefix in the stored resource package. For
            // example, "privacyPolicyButton" resolves to the string resource
            // velteno_privacyPolicyButton.
            int id = res.getIdentifier("velteno_" + localisationKey, "string", this.sharedData.getResourcePackageNameOrDefault());
            // Resources.getIdentifier returns 0 when no resource matches the name, type and
            // package.
            if(id != 0)
            {
                legalTextString = applicationContext.getString(id);
            }
            else
            {
                TermsLog.w("Terms", "Failed to find identifier for string with id velteno_" + localisationKey + " from resources in package " + this.sharedData.getResourcePackageNameOrDefault());
            }
        }
        else
        {
            TermsLog.e("Terms", "Invalid context when trying to find string from resources");
        }

        return legalTextString;
    }

    /**
     * Leads to one of three outcomes: wait silently (pre-COPPA gated or sensitive session without
     * a config), announce a pending dialog, or report the verification result.
     */
    private void informListenerIfTermsDialogRequired()
    {
        if (isPreCoppaAgeGatedWithoutConfig())
        {
            TermsLog.d("Terms", "informListenerIfTermsDialogRequired - preCOPPA age gated game without download - not doing anything yet");
        }
        else if (isTermsDialogRequiredToBeDisplayed())
        {
            informAgeVerificationPendingDialogDisplay();
        }
        else
        {
            informAgeVerificationResult();
        }
    }

    private void informListenerIfGappAdvisoryRequired()
    {
        // Reads the flag that updateGappAdvisoryRequired persisted just before, in
        // termsDownloaded.
        if (sharedData.getGappAdvisoryRequired() && !gappAdvisoryNotified)
        {
            TermsListener listener = listenerRef.get();
            if (listener != null)
            {
                listener.gappAdvisoryPendingDialogDisplay();
                gappAdvisoryNotified = true;
            }
        }
    }

    private void informListenerIfImpressumRequired(TermsConfig termsConfig)
    {
        // A missing config or a missing flag means no impressum.
        Boolean displayImpressumObject = termsConfig != null ? termsConfig.getDisplayImpressum() : null;
        boolean displayImpressum = displayImpressumObject != null ? displayImpressumObject.booleanValue() : false;
        if (displayImpressum)
        {
            notifyImpressumRequired();
        }
    }

    /**
     * True only for pre-COPPA sessions at AGE_GATED or AGE_SENSITIVE that have never stored a
     * config. Such a session tells the listener nothing until the download arrives.
     */
    private boolean isPreCoppaAgeGatedWithoutConfig()
    {
        return preCoppa &&
                (complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) &&
                sharedData.getLastTermsConfig() == null;
    }

    private void informAgeVerificationPendingDialogDisplay()
    {
        // Skipped once either a pending notice or a result has been sent.
        if (!ageVerificationDialogShown && !termsDialogShown)
        {
            // Marked before calling out, so the guard holds even when the listener has been
            // collected.
            ageVerificationDialogShown = true;

            TermsListener listener = listenerRef.get();
            if (listener != null)
            {
                listener.ageVerificationPendingDialogDisplay();
            }
        }
    }

    private void informAgeVerificationResult()
    {
        if (!termsDialogShown)
        {
            // Marked before the switch, so a result is reported at most once, even when no
            // listener receives it.
            termsDialogShown = true;
            switch (complianceLevel)
            {
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                    throw new UnsupportedOperationException("Fully Compliant compliance level is no longer supported. Please change the compliance level to Fully Compliant Child Safe or Adult Content");

                // These levels always report the criteria as met, without an age check.
                case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT:
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT:
                    notifyAgeVerificationMet();
                    break;

                case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                    // Only age-sensitive sessions compare the stored age; a user with no stored
                    // age counts as not old enough.
                    if (isUserOldEnough())
                    {
                        notifyAgeVerificationMet();
                    }
                    else
                    {
                        notifyAgeVerificationNotMet();
                    }

                    break;
                default:
                    throw new IllegalStateException("Unsupported compliance level");
            }
        }
    }

    private void notifyAgeVerificationMet()
    {
        TermsListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.ageVerificationCriteriaMet();
        }
    }

    private void notifyAgeVerificationNotMet()
    {
        TermsListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.ageVerificationCriteriaNotMet();
        }
    }

    private int getRequiredAge()
    {
        // Starts from the global minimum. A stored config with ageRequired 16 replaces it, so a
        // user who accepted at 15 is then not old enough.
        int ageRequired = ServerConfig.GLOBAL_MINIMUM_AGE;
        final TermsConfig lastTermsConfig = sharedData.getLastTermsConfig();
        if (lastTermsConfig != null && lastTermsConfig.getAgeRequired() != null)
        {
            ageRequired = lastTermsConfig.getAgeRequired();
        }

        return ageRequired;
    }

    /**
     * Asynchronous counterpart of startDownloadIfStale: it hands the request to the download
     * controller and returns. Results arrive later in termsDownloaded or termsDownloadFailed, with
     * this session as the listener.
     */
    private void downloadTermsConfigIfStale(SharedData sharedData)
    {
        // -1 means no check date is stored, for example after flushCache or after a compliance
        // level change.
        Long millisSinceLastCheckedDate = sharedData.getMillisSinceLastCheckedDate();
        if (millisSinceLastCheckedDate == -1 || millisSinceLastCheckedDate > MAX_CONFIG_AGE_MILLIS)
        {
            TermsLog.d("Terms", "Starting TermsConfigurationDownloadController...");
            if(downloadController == null)
            {
                downloadController = createDownloadController();
            }

            String serverUrl = getServerUrl();
            TermsLog.d("Terms", "Using Server URL: " + serverUrl);
            String applicationName = deviceUtils.getApplicationName(activity);
            // The request carries the session's SharedData, its COPPA and compliance settings, the
            // app name and the localisation helper to the controller.
            TermsConfigurationRequestParameters parameters = new TermsConfigurationRequestParameters(activity, this.sharedData, serverUrl, preCoppa, complianceLevel, applicationName, localisationUtils);
            downloadController.downloadTermsConfiguration(parameters, this);
        }
        else
        {
            TermsLog.d("Terms", "TermsConfig is up-to-date");
        }
    }

    private TermsConfigurationDownloadController createDownloadController()
    {
        return new TermsConfigurationDownloadControllerAsyncImpl(activity);
    }

    /**
     * Percent-decodes the constant as UTF-8. An empty result throws IllegalArgumentException, and
     * the undecoded constant is returned only if UTF-8 is reported as unsupported.
     */
    private String getServerUrl()
    {
        try
        {
            String url = URLDecoder.decode(TERMS_SERVER_URI, "UTF-8");

            if (url == null || url.length() == 0)
            {
                throw new IllegalArgumentException("Could not parse the terms configuration url");
            }

            return url;
        }
        catch (UnsupportedEncodingException e)
        {
            TermsLog.e("Terms", "Unsupported encoding" + e);
            return TERMS_SERVER_URI;
        }
    }

    /**
     * Picks default flags from preCoppa and complianceLevel, applies server overrides from the
     * stored config, then persists all three flags. The log codes spell the result: upper-case T,
     * A and U mean terms acceptance required, age gate required and under-age may pass, while
     * lower case means false, so "TAu" is post-COPPA age gated.
     */
    private void populateSharedDataWithTermsDialogLogic(SharedData sharedData)
    {
        // All three stay false if no branch below matches.
        boolean ageGateRequired = false;
        boolean termsAcceptRequired = false;
        boolean canPassUnderAge = false;

        // Pre-COPPA, fully compliant (or child-safe / adult content)
        boolean isPreCoppaFullyCompliantDialogLogic = preCoppa && (complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT);

        // Pre-COPPA, age sensitive
        boolean isPreCoppaAgeSensitiveDialogLogic = preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE;

        // Pre-COPPA, age gated
        boolean isPreCoppaAgeGatedDialogLogic = preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED;

        boolean isPostCoppaOrClosedBoardingFullyCompliantDialogLogic = ((preCoppa == false) && (complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT));

        boolean isPostCoppaAgeSensitiveLogic = preCoppa == false && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE;
        boolean isPostCoppaAgeGatedLogic = preCoppa == false && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED;

        // #### determine default dialog logic - can be overridden by remote settings if we have it ####

        // pre-COPPA, fully compliant (or child-safe) - show nothing
        if (isPreCoppaFullyCompliantDialogLogic)
        {
            // NO age verify dialog, NO age over check, go to game page
            TermsLog.d("Terms", "Dialog logic: pre-coppa & fully compliant - tau");
            ageGateRequired = false;
            termsAcceptRequired = false;
            canPassUnderAge = false;
        }
        // pre-COPPA, age sensitive game - under age users may pass
        else if (isPreCoppaAgeSensitiveDialogLogic)
        {
            TermsLog.d("Terms", "Dialog logic: pre-coppa & age sensitive - taU");
            ageGateRequired = false;
            termsAcceptRequired = false;
            canPassUnderAge = true;
        }
        // pre-COPPA, age gated game - show nothing
        else if (isPreCoppaAgeGatedDialogLogic)
        {
            TermsLog.d("Terms", "Dialog logic: pre-coppa & age gated - tau");
            ageGateRequired = false;
            termsAcceptRequired = false;
            canPassUnderAge = false;
        }
        // post-COPPA, fully compliant - no age gate, terms acceptance required
        else if (isPostCoppaOrClosedBoardingFullyCompliantDialogLogic)
        {
            TermsLog.d("Terms", "Dialog logic: post-coppa & fully compliant - TaU");
            ageGateRequired = false;
            termsAcceptRequired = true;
            canPassUnderAge = true;
        }
        // post-COPPA, age sensitive - age gate and terms acceptance, under age users may pass
        else if (isPostCoppaAgeSensitiveLogic)
        {
            TermsLog.d("Terms", "Dialog logic: post-coppa & age sensitive - TAU");
            ageGateRequired = true;
            termsAcceptRequired = true;
            canPassUnderAge = true;
        }
        else if (isPostCoppaAgeGatedLogic)
        {
            TermsLog.d("Terms", "Dialog logic: post-coppa & age gated - TAu");
            ageGateRequired = true;
            termsAcceptRequired = true;
            canPassUnderAge = false;
        }

        // In the constructor this is the previous run's config; in termsDownloaded it is the
        // config just saved.
        TermsConfig lastTermsConfig = this.sharedData.getLastTermsConfig();

        if (lastTermsConfig != null)
        {
            // #### apply server overrides ####

            // server override - NO age gate
            if (lastTermsConfig.getAgeRequired() != null && lastTermsConfig.getAgeRequired() == 0 && ageGateRequired)
            {
                // ageRequired 0 can only turn an age gate off, never on. For example, post-COPPA
                // AGE_SENSITIVE (TAU) with ageRequired 0 becomes TaU.
                ageGateRequired = false;
                TermsLog.w("Terms", "Dialog logic: Server override - disabled age gate");
            }

            // server override - NO terms accept
            if (lastTermsConfig.getRequiresTermsAccept() != null && lastTermsConfig.getRequiresTermsAccept() == false && termsAcceptRequired)
            {
                // When present, requiresTermsAccept forces acceptance either way: false here, true
                // below. canPassUnderAge has no server override.
                termsAcceptRequired = false;
                TermsLog.w("Terms", "Dialog logic: Server override - disabled terms acceptance");
            }

            // server override - YES terms accept
            if (lastTermsConfig.getRequiresTermsAccept() != null && lastTermsConfig.getRequiresTermsAccept() == true && termsAcceptRequired == false)
            {
                termsAcceptRequired = true;
                TermsLog.w("Terms", "Dialog logic: Server override - enabled terms acceptance");
            }

            // copy across server information so we display the correct dialog
            Boolean remoteEuDialogText = lastTermsConfig.getEuDialogText();
            // When the server sends no value, the stored EU dialog setting is not touched.
            if (remoteEuDialogText != null)
            {
                sharedData.setEuDialogText(lastTermsConfig.getEuDialogText());
                TermsLog.w("Terms", "Dialog logic: Server override - EU dialog text " + lastTermsConfig.getEuDialogText());
            }
            else
            {
                TermsLog.w("Terms", "Dialog logic: Defaulting dialog to text to ROW as have no data");
            }
        }

        // Persisted so that isTermsDialogRequiredToBeDisplayed reads these same flags.
        sharedData.setTermAcceptanceRequired(termsAcceptRequired);
        sharedData.setAgeGateRequired(ageGateRequired);
        sharedData.setCanPassUnderAge(canPassUnderAge);
        sharedData.saveStoredConfig();
    }

    /**
     * The persisted flag is the one informListenerIfGappAdvisoryRequired checks.
     */
    private void updateGappAdvisoryRequired(SharedData sharedData)
    {
        final TermsConfig lastTermsConfig = sharedData.getLastTermsConfig();
        sharedData.setGappAdvisoryRequired(isGappAdvisoryRequired(lastTermsConfig));
        sharedData.saveStoredConfig();
    }

    /**
     * Maps the two volatile flags to one of three persisted states: in progress means waiting,
     * failed means go straight to retry, otherwise neither. Both download callbacks clear
     * downloadInProgress first, so from them the result is retry or done.
     */
    private void updateDownloadState(SharedData sharedData)
    {
        boolean isWaitingForData = true;
        boolean isStraightToRetry = false;
        if (downloadInProgress)
        {
            // still waiting for the download to finish
        }
        else if (downloadFailed)
        {
            isWaitingForData = false;
            isStraightToRetry = true;
        }
        else
        {
            isWaitingForData = false;
        }

        sharedData.setIsWaitingForData(isWaitingForData);
        sharedData.setIsStraightToRetry(isStraightToRetry);
        sharedData.saveStoredConfig();
    }

    /**
     * Precedence: isChina first, then the server's shouldDisplayChinaAdvisory when present, then
     * the device locale.
     */
    private boolean isGappAdvisoryRequired(TermsConfig termsConfig)
    {
        if (isChina)
        {
            return true;
        }

        Locale deviceLocale = localisationUtils.deviceLocale();
        if (termsConfig != null && termsConfig.getShouldDisplayChinaAdvisory() != null)
        {
            return termsConfig.getShouldDisplayChinaAdvisory();
        }
        return isChineseLocale(deviceLocale);
    }

    private boolean isChineseLocale(Locale deviceLocale)
    {
        String cnLang = Locale.SIMPLIFIED_CHINESE.getLanguage();
        String cnCountry = Locale.SIMPLIFIED_CHINESE.getCountry();
        boolean isHansScript = isHansScript(deviceLocale);
        // Requires language zh plus either country CN or the Hans script. For example, zh_CN
        // qualifies, and zh_TW with script Hans qualifies, but zh_TW with no script does not.
        return deviceLocale.getLanguage().equals(cnLang) && (deviceLocale.getCountry().equals(cnCountry) || isHansScript);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isHansScript(Locale deviceLocale)
    {
        // Locale.getScript is only available from API 21, so older devices never count as using
        // the Hans script.
        return deviceUtils.isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.LOLLIPOP) &&
                deviceLocale.getScript().equals("Hans");
    }

    /**
     * On first run this stores the level. On a later change it clears the cached config and check
     * date, so the next staleness check downloads again, and it sets reacceptIsPending for the
     * transitions that need the dialog shown again.
     */
    private void migrateComplianceLevel(SharedData sharedData, TermsComplianceLevel complianceLevel)
    {
        TermsComplianceLevel previousTermsComplianceLevel = sharedData.getPreviousTermsComplianceLevel();
        if (previousTermsComplianceLevel == null)
        {
            sharedData.setPreviousTermsComplianceLevel(complianceLevel);
            sharedData.saveStoredConfig();
        }
        else if(previousTermsComplianceLevel != complianceLevel)
        {
            TermsLog.w("Terms", "Compliance level change detected!");

            // Computed before the config is cleared, so the age threshold comes from the old
            // config.
            boolean userRegisteredAsUnderAge = isUserOldEnough() == false;

            // Make sure our next foray gets fresh data
            sharedData.setDateLastCheckedDate(null);
            sharedData.setLastTermsConfig(null);
            sharedData.setReacceptIsPending(false);

            if(previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT ||
                    previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT ||
                    previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT)
            {
                // Changed from CHILDSAFE/FULLYCOMPLIANT not been asked age in a previous game
                if(complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED)
                {
                    sharedData.setReacceptIsPending(true);
                    // Age 0 makes the user count as under age until they enter an age again.
                    sharedData.setAgeOfUserOnAccept(0);
                }
            }
            else if(previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE)
            {
                // Changed age sensitive game to age gated game and the player is under age
                if(complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED)
                {
                    // Example: with a required age of 13, a user stored at age 12 must accept
                    // again when moving from AGE_SENSITIVE to AGE_GATED; a user stored at 18 does
                    // not.
                    if(userRegisteredAsUnderAge)
                    {
                        sharedData.setReacceptIsPending(true);
                    }
                }
            }
            else if(previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED)
            {
                // Changed age gated game to age sensitive game and the player is under age
                if(complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE && userRegisteredAsUnderAge)
                {
                    sharedData.setReacceptIsPending(true);
                }
            }

            if(sharedData.getReacceptIsPending())
            {
                TermsLog.w("Terms", "Compliance level change necessitates a re-display of the dialog");
            }

            sharedData.setPreviousTermsComplianceLevel(complianceLevel);
            sharedData.saveStoredConfig();
        }
    }

    /**
     * Determines whether the terms dialog has to be displayed
     * @return true if the application should display the T&C dialog
     */
    private boolean isTermsDialogRequiredToBeDisplayed()
    {
        // if populateSharedDataWithTermsDialogLogic determined no dialog is required, do not display it
        if (sharedData.getTermAcceptanceRequired() != null && sharedData.getTermAcceptanceRequired() == false && sharedData.getAgeGateRequired() != null && sharedData.getAgeGateRequired() == false)
        {
            // Both flags must be explicitly false here; null flags, meaning never derived, fall
            // through to the acceptance checks.
            TermsLog.d("Terms", "isTermsDialogRequiredToBeDisplayed - populateSharedDataWithTermsDialogLogic determined that it's not required");
            return false;
        }
        else if (sharedData.getHasAcceptedOnFirstRun() != null && sharedData.getHasAcceptedOnFirstRun())
        {
            // get reaccept variable
            if (sharedData.getReacceptIsPending() != null && sharedData.getReacceptIsPending())
            {
                TermsLog.d("Terms", "isTermsDialogRequiredToBeDisplayed - pending reaccept");
                return true;
            }
            else
            {
                TermsLog.d("Terms", "isTermsDialogRequiredToBeDisplayed - not required - inform that we're all good");
                return false;
            }
        }
        else
        {
            // A first-run acceptance that is null or false always needs the dialog.
            TermsLog.d("Terms", "isTermsDialogRequiredToBeDisplayed - still not accepted on first run");
            return true;
        }
    }

    @Override
    public void termsDownloadFailed(String reason)
    {
        // Sets the failure flags, persists the retry state and broadcasts an unsuccessful finish.
        // The listener is not informed.
        TermsLog.d("Terms", "Terms config download failed [reason " + reason + "]");
        downloadFailed = true;
        downloadInProgress = false;
        // Reloading picks up values saved elsewhere before this session writes and saves its own.
        sharedData.loadStoredConfig();
        updateDownloadState(sharedData);

        TermsObservable termsObservable = TermsObservable.getInstance();
        termsObservable.setDownloadWasSuccessful(false);
        termsObservable.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);
    }

    @Override
    public void termsDownloaded(TermsConfig termsConfig)
    {
        TermsLog.d("Terms", "Terms config downloaded [termsConfig " + termsConfig + "]");
        downloadFailed = false;
        downloadInProgress = false;
        sharedData.loadStoredConfig();
        updateDownloadState(sharedData);
        // The server's reaccept flag replaces the stored one only when present.
        if (termsConfig.getRequiresReaccept() != null)
        {
            sharedData.setReacceptIsPending(termsConfig.getRequiresReaccept());
        }

        if (termsConfig.getCountryCode() != null)
        {
            sharedData.setCountryCode(termsConfig.getCountryCode());
        }

        // Stamping the current time restarts the 14-day window.
        sharedData.setDateLastCheckedDate(new Date());
        sharedData.setLastTermsConfig(termsConfig);
        // Rerun with the new config, so the overrides apply before the listener is informed.
        populateSharedDataWithTermsDialogLogic(sharedData);
        updateGappAdvisoryRequired(sharedData);
        sharedData.saveStoredConfig();

        TermsObservable termsObservable = TermsObservable.getInstance();
        termsObservable.setDownloadWasSuccessful(true);
        // Observers hear of the finish before the listener callbacks below.
        termsObservable.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);
        // Sends a result or pending notice only if the one-shot guards allow it; a session that
        // already reported a result at construction stays silent here.
        informListenerIfTermsDialogRequired();
        informListenerIfGappAdvisoryRequired();
        informListenerIfImpressumRequired(termsConfig);
        informListenerIfRealNameSensitive(termsConfig);
    }

    private void informListenerIfRealNameSensitive(TermsConfig termsConfig)
    {
        // Unlike the impressum, a missing config or missing flag counts as real-name sensitive, so
        // the listener is told.
        boolean isRealNameSensitive = termsConfig != null && termsConfig.getRealNameSensitive() != null ? termsConfig.getRealNameSensitive().booleanValue() : true;
        if (isRealNameSensitive)
        {
            notifyRealNameSensitive();
        }
    }

    private void notifyRealNameSensitive()
    {
        TermsListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.countryIsRealNameSensitive();
        }
    }

    private void notifyImpressumRequired()
    {
        TermsListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.countryRequiresImpressum();
        }
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Any argument that is not a TermsActivityObservable.Events throws ClassCastException, and
        // a null argument throws NullPointerException from the switch.
        switch ((TermsActivityObservable.Events) arg)
        {
            case DIALOG_ACCEPT_WAS_PRESSED:
                // Reloaded first, so values written elsewhere are not lost when this handler
                // saves.
                sharedData.loadStoredConfig();
                sharedData.setAgeOfUserOnAccept(TermsActivityObservable.getInstance().getAgeOnAcceptance());
                if(sharedData.getLastTermsConfig() != null)
                {
                    sharedData.setVersionUserAccepted(sharedData.getLastTermsConfig().getVersion());
                }
                else
                {
                    // Version 0 records an acceptance made without any downloaded config.
                    sharedData.setVersionUserAccepted(0);
                }

                sharedData.setHasAcceptedOnFirstRun(true);
                sharedData.setReacceptIsPending(false);
                // Saved before the compliance update, so the stored age and acceptance state are
                // already persisted.
                sharedData.saveStoredConfig();

                // The age is known now, so the compliance string is written here even when the
                // constructor skipped it.
                updateUserAgeCompliance();
                // Does nothing if a result was already reported in this session.
                informAgeVerificationResult();
                break;
            case USER_REQUESTED_RETRY_DOWNLOAD:
                userRequestedRetryDownload();
                break;
            default:
                throw new IllegalStateException("Unknown event while observing TermsActivity");
        }
    }

    private void updateUserAgeCompliance()
    {
        sharedDataHandler.setUserAgeCompliance(getAgeComplianceValue());
    }

    private boolean isUserOldEnough()
    {
        Integer ageOfUserOnAccept = sharedData.getAgeOfUserOnAccept();
        int ageRequired = getRequiredAge();
        // Example: with no stored age the result is false; age 13 against a required age of 13 is
        // true.
        return ageOfUserOnAccept != null && ageOfUserOnAccept >= ageRequired;
    }

    String getAgeComplianceValue()
    {
        return getAgeComplianceString(complianceLevel, isUserOldEnough());
    }

    /**
     * Only AGE_SENSITIVE depends on the user's age. Adult-content, age-gated and fully compliant
     * levels always give "over", and child-safe always gives "under".
     */
    private String getAgeComplianceString(TermsComplianceLevel complianceLevel, boolean isUserOldEnough)
    {
        String ageCompliance;
        switch (complianceLevel)
        {
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
            case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT:
                ageCompliance = "over";
                break;
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT:
                ageCompliance = "under";
                break;
            case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                ageCompliance = isUserOldEnough ? "over" : "under";
                break;
            default:
                TermsLog.e("Terms", "Unsupported compliance level: " + complianceLevel);
                // An unknown level is logged and treated as "over".
                ageCompliance = "over";
                break;
        }
        return ageCompliance;
    }

    /**
     * Clearing the config and check date makes the next staleness check see -1 and download again.
     * Acceptance, age and reaccept state are left as they are.
     */
    public void flushCache()
    {
        TermsLog.i("Terms", "*** Clearing Cache ***");
        sharedData.loadStoredConfig();
        sharedData.setLastTermsConfig(null);
        sharedData.setDateLastCheckedDate(null);
        sharedData.saveStoredConfig();
    }
}
