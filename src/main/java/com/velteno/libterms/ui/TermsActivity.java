/*
 * Shows a terms-acceptance and age-gate screen whose layout, views, strings and styles are all
 * looked up by name in the resource package chosen by SharedData. onCreate inflates the layout,
 * takes a UI theme from the intent, saved state or the default theme, wires the accept and age
 * controls, shows a progress HUD from the stored download state, and fills in the localised text.
 * While started it observes TermsObservable for download results, and it reports accept and retry
 * actions through TermsActivityObservable. A failed age check starts a timed lockdown whose
 * expiry, dialog flag and theme survive recreation through the saved instance state.
 */
package com.velteno.libterms.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.DeviceUtils;
import com.velteno.libterms.utils.GraphicsUtils;
import com.velteno.libterms.utils.LocalisationResourceUtils;
import com.velteno.libterms.utils.StringUtils;
import com.velteno.libterms.utils.TermsLog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

public final class TermsActivity extends Activity implements Observer {

    private final String logTag = this.getClass().getSimpleName();

    /**
     * Ids handed to showDialog and switched on in onCreateDialog; they must stay distinct.
     */
    private final int criteriaNotMetDialogId = 1;
    private final int declineErrorDialogId = 2;
    private final int declineErrorNoTermsDialogId = 3;

    /**
     * Null until an accept attempt fails the age check; the lockdown counts as active while this
     * time lies in the future.
     */
    private Date lockdownExpiryDate;
    /**
     * Set when the criteria-not-met dialog is shown, so onResume knows there may be one to dismiss
     * once the lockdown has expired.
     */
    private boolean lockdownDialogShown = false;
    /**
     * Comes from the intent extra, the saved state or the default theme, in that order of lookup.
     */
    private TermsUIConfig uiConfig;
    private SharedData sharedData;
    /**
     * At most one HUD exists at a time, because setProgressVisible dismisses the old one before
     * creating another.
     */
    private KProgressHUD progressHud;

    private static final String TERMS_LAYOUT_RESOURCE = "terms";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An absent or zero expiry is not written, so a restore leaves the field null and no
        // lockdown is active.
        if (lockdownExpiryDate != null && lockdownExpiryDate.getTime() != 0) { outState.putLong("lockdownExpiryTime", lockdownExpiryDate.getTime()); }
        outState.putBoolean("lockdownDialogWasDisplayed", lockdownDialogShown);
        // Saved as an integer list because a Bundle holds such lists directly; uiConfigFromList
        // rebuilds it on restore.
        if (uiConfig != null) { outState.putIntegerArrayList("termsUIConfig", uiConfig.uiConfigAsArrayList()); }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        restoreLockdownState(savedInstanceState);
    }

    /**
     * Copies the dialog flag, lockdown expiry and theme back from a bundle. A null bundle, as on a
     * first launch, changes nothing, and a missing key leaves its field as it is, except the flag,
     * which Bundle.getBoolean reads as false.
     */
    private void restoreLockdownState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            lockdownDialogShown = savedInstanceState.getBoolean("lockdownDialogWasDisplayed");
            if (savedInstanceState.containsKey("lockdownExpiryTime")) {
                lockdownExpiryDate = new Date(savedInstanceState.getLong("lockdownExpiryTime"));
            }
            if (savedInstanceState.containsKey("termsUIConfig")) {
                uiConfig = TermsUIConfig.uiConfigFromList(savedInstanceState.getIntegerArrayList("termsUIConfig"));
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden whenever this window has focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // getPackageName is overridden below, so this is the resource package from SharedData, and
        // every lookup by name in this class uses it.
        String packageName = getPackageName();
        int res = getBaseContext().getResources().getIdentifier(TERMS_LAYOUT_RESOURCE, "layout", packageName);
        // getIdentifier returns 0 for an unknown name; without the layout nothing else here can
        // work, so startup stops at once.
        if (res == 0) {
            throw new IllegalStateException("Failed to obtain terms layout resource (package " + packageName + ")");
        }
        setContentView(res);

        // An explicit theme from the caller wins; when the extra is absent the default theme is
        // built further down.
        ArrayList<Integer> uiConfigIds = getIntent().getIntegerArrayListExtra("uiConfig");
        if (uiConfigIds != null) {
            uiConfig = TermsUIConfig.uiConfigFromList(uiConfigIds);
        }

        // setupListeners writes "0" into the age text, so the age read by updateAcceptButtonState
        // comes from the seek bar progress, not from the blank-text case.
        setupListeners();
        updateAcceptButtonState();

        Log.e(logTag, "SPV onCreate()");
        // Brings the HUD in line with the stored state: a spinner while data is awaited, the retry
        // form when the state says to go straight to retry.
        setProgressVisible(getSharedData().getIsWaitingForData(), getSharedData().getIsStraightToRetry());

        if (uiConfig == null) {
            uiConfig = TermsDefaultTheme.createDefaultConfig(this, packageName);
        }
        if (uiConfig != null) {
            applyTheme(uiConfig);
        }

        // Throws when SharedData lacks either flag or when neither terms nor the age gate is
        // required.
        applyTermsText(getSharedData());

        // The observer is removed in onStop and added again in onRestart.
        TermsObservable.getInstance().addObserver(this);

        // Reads the same bundle that onRestoreInstanceState reads later; a null bundle on a first
        // launch changes nothing.
        restoreLockdownState(savedInstanceState);
    }

    /**
     * Replaces any current HUD; the failure flag picks the form. For example (true, false) shows
     * the loading spinner, (false, true) and (true, true) show the retry form, and (false, false)
     * leaves no HUD.
     */
    public void setProgressVisible(boolean isVisible, boolean isFail) {

        Log.e(logTag, "Set progress visible isVis " + isVisible + " isFail " + isFail);
        if (progressHud != null) {
            progressHud.dismiss();
            progressHud = null;
        }

        if (isVisible || isFail) {
            Log.i(logTag, "showing progress hud [isFailure " + isFail + "]");
            progressHud = createProgressHud(isFail).show();
        } else {
            Log.i(logTag, "not showing progress hud");
        }
    }

    /**
     * Called from update when a terms download reports failure.
     */
    public void configFailedToDownload() {
        Log.e(logTag, "SPV fail to download");
        setProgressVisible(false, true);
    }

    /**
     * Called from update when the download starts again after a retry request.
     */
    public void configDownloadRestarted() {
        Log.e(logTag, "SPV download restart");
        setProgressVisible(true, false);
    }

    /**
     * Returns the HUD unshown; the caller calls show(). The failure form carries a white-outlined
     * retry button, the other form only a loading label.
     */
    private KProgressHUD createProgressHud(boolean isFailure) {

        Log.w(logTag, "New version 2!");

        // 1. Configure a graphic drawable for the button
        ShapeDrawable shape = new ShapeDrawable();
        shape.setShape(new RectShape());
        shape.getPaint().setColor(Color.WHITE);
        shape.getPaint().setStrokeWidth(4.0f);
        shape.getPaint().setStyle(Paint.Style.STROKE);

        // 2. Initialize a clickable button
        Button button = new Button(this);
        // The spaces pad the button's width around the localised word.
        button.setText("     " + getVeltenoString("retry") + "     ");
        // View.setBackground exists only from API 16, so older devices keep the default button
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(shape); // THIS METHOD REQUIRES API LEVEL 16 OR ABOVE!
        }
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressRetryButtonClicked();
            }
        });

        // 3. Finally, create the KProgressHud object, using the button
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        // In the failure form, cancelling the HUD also asks for a retry, as the button does.
        if (isFailure) {
            hud.setLabel(getVeltenoString("unableToConnect"));
            hud.setCustomView(button)
                    .setCancellable(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            Log.w(logTag, "OnCancel()");
                            progressRetryButtonClicked();
                        }
                    });
        } else {
            hud.setLabel(getVeltenoString("loading"));
        }

        return hud;
    }

    /**
     * Only sends the retry request; the HUD changes once CONFIG_DOWNLOAD_RESTARTED comes back
     * through update.
     */
    public void progressRetryButtonClicked() {
        // Need to be prodded into pursuing the download
        TermsActivityObservable.getInstance().notifyEvent(
                TermsActivityObservable.Events.USER_REQUESTED_RETRY_DOWNLOAD
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onRestart, so download events are only handled while the activity is
        // started.
        TermsObservable.getInstance().deleteObserver(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TermsObservable.getInstance().addObserver(this);
        // Download events sent while stopped were missed, so the HUD follows the stored state.
        getSharedData().loadStoredConfig();
        setProgressVisible(getSharedData().getIsWaitingForData(), getSharedData().getIsStraightToRetry());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the lockdown ran out while the activity was in the background, the blocking dialog is
        // dismissed so the user can try again.
        if (!isLockdownActive() && lockdownDialogShown) {
            dismissDialog(criteriaNotMetDialogId);
        }
        // The age-gate flag may have changed while paused, so the accept button is re-evaluated.
        updateAcceptButtonState();
        setLayoutStableUi();
    }

    /**
     * From Lollipop, adds LAYOUT_FULLSCREEN to the existing flags; OR-ing keeps every flag already
     * set, and content is laid out behind the status bar.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setLayoutStableUi() {
        if (DeviceUtils.getInstance().isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.LOLLIPOP)) {
            int oldUiFlags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            getWindow().getDecorView().setSystemUiVisibility(oldUiFlags);
        }
    }

    /**
     * Every resource lookup here goes through this, so layout, ids, strings and styles all come
     * from SharedData's resource package.
     */
    @Override
    public String getPackageName() {
        return getSharedData().getResourcePackageNameOrDefault();
    }

    /**
     * All view ids carry a "velteno_" prefix; returns null when the id does not exist in the
     * package.
     */
    private View findVeltenoView(final String viewId) {
        int resId = getBaseContext().getResources().getIdentifier("velteno_" + viewId, "id", getPackageName());

        if (resId != 0) {
            return findViewById(resId);
        } else {
            return null;
        }
    }

    /**
     * Adds the "velteno_" prefix and returns null when no such string exists.
     */
    private String getVeltenoString(final String stringId) {
        String result = null;

        int resId = getBaseContext().getResources().getIdentifier("velteno_" + stringId, "string", getPackageName());
        if (resId != 0) {
            result = getString(resId);
        }

        return result;
    }

    /**
     * Wires the accept button and age seek bar; a missing view gives a NullPointerException that
     * is logged and rethrown, so a layout without these ids fails at startup.
     */
    private void setupListeners() {

        Button btn = (Button)findVeltenoView("acceptButton");

        try {
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    onAcceptClicked();
                }
            });
        } catch (NullPointerException ex) {
            TermsLog.e(logTag, "NullPointerException thrown updating the accept button UI component - is the Terms library res folder up-to-date? vbuild-26");
            throw ex;
        }

        final TextView ageText = (TextView)findVeltenoView("ageSeekBarText");
        try {
            ageText.setText("0");
        } catch (NullPointerException ex) {
            TermsLog.e(logTag, "NullPointerException thrown updating the age textfield UI component - is the Terms library res folder up-to-date?");
            throw ex;
        }

        final SeekBar bar = (SeekBar)findVeltenoView("ageSeekBar");
        try {
            // Read once, so the "+" suffix follows the maximum the seek bar had when the listener
            // was attached.
            final int maxProgress = bar.getMax();

            bar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        public void onStartTrackingTouch(SeekBar seekBar) { }
                        public void onStopTrackingTouch(SeekBar seekBar) { }

                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // At the top of the range the value reads as "and over", e.g. max 18
                            // shows "18+" while 17 shows "17".
                            if (progress >= maxProgress) {
                                ageText.setText(progress + "+");
                            } else {
                                ageText.setText("" + progress);
                            }
                            // Each move re-checks the button, so moving the age off 0 enables
                            // accept.
                            updateAcceptButtonState();
                        }

                    }
            );

        } catch (NullPointerException ex) {
            TermsLog.e(logTag, "NullPointerException thrown updating the age seek bar UI component - is the Terms library res folder up-to-date?");
            throw ex;
        }
    }

    /**
     * The button is disabled only when the age gate is required and the age reads 0; a disabled
     * button is also unfocusable and drawn at alpha 50 of 255.
     */
    private void updateAcceptButtonState() {
        final Button btn = (Button)findVeltenoView("acceptButton");

        Boolean disabled = false;

        // Age gate is required and user has not pressed the seekbar
        // The issue the user is facing: we can't differentiate between age 0 and user not touching the seekbar
        if (getAgeFromSeekBar() == 0 && getSharedData().getAgeGateRequired()) {
            disabled = true;
        }

        try {
            btn.setEnabled(!disabled);
            btn.setFocusable(!disabled);
            btn.getBackground().setAlpha(disabled ? 50 : 255);
        } catch (NullPointerException ex) {
            TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
            throw ex;
        }
    }

    /**
     * Called from onCreate and again after a successful download. It checks both flags, shows the
     * localised terms copy as HTML with clickable links, sets the accept label for the EU, the
     * rest of the world or no terms, and shows or hides the age controls.
     */
    private void applyTermsText(SharedData config) {

        if (config == null) {
            throw new IllegalArgumentException("No shared data");
        }
        if (config.getTermAcceptanceRequired() == null) {
            throw new IllegalArgumentException("No terms flag");
        }
        if (config.getAgeGateRequired() == null) {
            throw new IllegalArgumentException("No age flag");
        }
        // At least one of the terms or the age gate must be required.
        if (config.getTermAcceptanceRequired() == false && config.getAgeGateRequired() == false) {
            throw new IllegalStateException("Can't show a dialog with neither the terms nor the age gate required. The dialog should only be activated in response to the ageVerificationPendingDialogDisplay() callback.");
        }

        // We assume that the relevant config exists:

        String dialogCopy = LocalisationResourceUtils.getInstance().getTermsString(sharedData.getLastTermsConfig(), getApplicationContext(), getPackageName(), config.getEuDialogText());
        TextView termsCopyText = (TextView) findVeltenoView("iAcceptLabel");
        try {
            // The theme's link colour is kept; the fixed colour applies when the theme has none.
            termsCopyText.setLinkTextColor(uiConfig != null && uiConfig.linkTextColor != null ? uiConfig.linkTextColor : 0xFF00FF99);
            termsCopyText.setText(Html.fromHtml(dialogCopy));
            // LinkMovementMethod makes the links in the HTML copy respond to taps.
            termsCopyText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (NullPointerException ex) {
            TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
            throw ex;
        }

        // Accept button

        Button acceptButton = (Button) findVeltenoView("acceptButton");
        Button declineButton = (Button) findVeltenoView("declineButton");
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The flag is read at click time, so the dialog matches the config as it stands
                // after any download.
                showDialog(getSharedData().getTermAcceptanceRequired() ? declineErrorDialogId : declineErrorNoTermsDialogId);
            }
        });

        if (config.getTermAcceptanceRequired() == true) {

            try {
                termsCopyText.setVisibility(View.VISIBLE);

                // The EU flag chooses between the two accept labels when terms are shown.
                if (config.getEuDialogText() == true) {
                    acceptButton.setText(getVeltenoString("acceptButton_EU"));
                } else {
                    acceptButton.setText(getVeltenoString("acceptButton_ROW"));
                }

            } catch (NullPointerException ex) {
                TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw ex;
            }

        } else {

            try {
                termsCopyText.setVisibility(View.GONE);
                acceptButton.setText(getVeltenoString("acceptButtonNoTerms"));

            } catch (NullPointerException ex) {
                TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw ex;
            }

        }

        TextView ageSeekBarText = (TextView)findVeltenoView("ageSeekBarText");
        SeekBar ageSeekBar = (SeekBar) findVeltenoView("ageSeekBar");
        TextView textview = (TextView)findVeltenoView("ageLabelTextView");

        // The label, seek bar and age text appear only when the age gate is required.
        if (config.getAgeGateRequired() == true) {

            try {
                textview.setVisibility(View.VISIBLE);
                ageSeekBar.setVisibility(View.VISIBLE);
                ageSeekBarText.setVisibility(View.VISIBLE);
            } catch (NullPointerException ex) {
                TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw ex;
            }

        } else {

            try {
                textview.setVisibility(View.GONE);
                ageSeekBar.setVisibility(View.GONE);
                ageSeekBarText.setVisibility(View.GONE);
            } catch (NullPointerException ex) {
                TermsLog.e(logTag, "NullPointerException thrown updating a UI component - is the Terms library res folder up-to-date?");
                throw ex;
            }

        }

    }

    /**
     * Each non-null theme field overrides the layout's look; null fields leave the layout's own
     * styling in place.
     */
    private void applyTheme(TermsUIConfig uiConfig)
    {
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Button button = (Button)findVeltenoView("acceptButton");
        TextView textview = (TextView)findVeltenoView("ageLabelTextView");
        TextView termsCopyText = (TextView) findVeltenoView("iAcceptLabel");
        LinearLayout mainView = (LinearLayout) findVeltenoView("mainLayout");
        TextView ageSeekBarText = (TextView) findVeltenoView("ageSeekBarText");
        SeekBar ageSeekBar = (SeekBar) findVeltenoView("ageSeekBar");

        if(uiConfig.ageSeekBarTextBackgroundImage != null)
            ageSeekBarText.setBackgroundResource(uiConfig.ageSeekBarTextBackgroundImage);

        if(uiConfig.ageSeekBarThumbImage != null)
            ageSeekBar.setThumb(GraphicsUtils.createStateListDrawableForButtonUsingResource(this.getBaseContext(), uiConfig.ageSeekBarThumbImage));

        if(uiConfig.ageSeekBarProgressImage != null)
            ageSeekBar.setProgressDrawable(getResources().getDrawable(uiConfig.ageSeekBarProgressImage));

        if(uiConfig.acceptButtonBackgroundImage != null)
            GraphicsUtils.setBackground(button, GraphicsUtils.createStateListDrawableForButtonUsingResource(this.getBaseContext(), uiConfig.acceptButtonBackgroundImage));

        if(uiConfig.labelColor != null)
        {
            textview.setTextColor(uiConfig.labelColor);
            termsCopyText.setTextColor(uiConfig.labelColor);
        }

        if(uiConfig.linkTextColor != null)
        {
            termsCopyText.setLinkTextColor(uiConfig.linkTextColor);
        }

        if(uiConfig.acceptButtonTextColor != null)
            button.setTextColor(uiConfig.acceptButtonTextColor);

        if(uiConfig.ageSeekBarTextColor != null)
            ageSeekBarText.setTextColor(uiConfig.ageSeekBarTextColor);

        // Background
        if(uiConfig.activityBackgroundImage != null)
            GraphicsUtils.setBackground(mainView, GraphicsUtils.createStateListDrawableForButtonUsingResource(this.getBaseContext(), uiConfig.activityBackgroundImage));

    }

    /**
     * Returns the seek bar progress only when the age text is non-blank; a blank text, a missing
     * text view or a missing seek bar each give 0.
     */
    private Integer getAgeFromSeekBar() {
        // Bit of a hack: an empty age text means no age has been chosen yet
        TextView ageSeekBarTextView = (TextView)findVeltenoView("ageSeekBarText");
        if (ageSeekBarTextView != null && ageSeekBarTextView.getText() != null && !StringUtils.isBlank(ageSeekBarTextView.getText().toString())) {
            try {
                return ((SeekBar)findVeltenoView("ageSeekBar")).getProgress();
            } catch (NullPointerException ex) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * The wait is the last config's age-failure wait time, or the global default when the config
     * or that value is missing. For example, a wait of 300 seconds sets the expiry 300000 ms after
     * now.
     */
    private void startLockdown() {
        Integer waitTime = ServerConfig.GLOBAL_DEFAULT_WAIT_TIME_SECONDS;
        TermsConfig config = getSharedData().getLastTermsConfig();
        if (config != null && config.getAgeFailureWaitTime() != null ) {
            waitTime = getSharedData().getLastTermsConfig().getAgeFailureWaitTime();
        }
        lockdownExpiryDate = new Date();
        lockdownExpiryDate.setTime(lockdownExpiryDate.getTime() + TimeUnit.SECONDS.toMillis(waitTime));
    }

    /**
     * Strictly later than now counts as active; a null expiry means no lockdown.
     */
    private boolean isLockdownActive() {
        boolean result = false;
        if (lockdownExpiryDate != null && lockdownExpiryDate.getTime() > new Date().getTime()) {
            result = true;
        }
        return result;
    }

    /**
     * Accepts when the age is sufficient or under-age users may pass, publishing the age before
     * the accept event and then finishing. Otherwise it starts the lockdown and shows the blocking
     * dialog.
     */
    private void onAcceptClicked() {
        Integer age = getAgeFromSeekBar();
        if (isAgeSufficient()) {
            TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
            TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
            finish();
        } else if (getSharedData().getCanPassUnderAge()) {
            TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
            TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
            finish();
        } else {
            startLockdown();
            lockdownDialogShown = true;
            showDialog(criteriaNotMetDialogId);
        }
    }

    /**
     * Back goes to the home screen instead of finishing, so this screen cannot be left without
     * accepting.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Android creates managed dialogs through the two-argument form below; hosts that call this
     * older form (Robolectric does) get the same dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle)
    {

        // Looked up by name in the resource package; 0 when that style is missing.
        int styleId = getBaseContext().getResources().getIdentifier("termstheme", "style", getPackageName());

        switch (id)
        {
            // Menu and Search are consumed; Back opens the home screen but is not consumed.
            case criteriaNotMetDialogId:
                TermsAlertDialog criteriaNotMetDialog = new TermsAlertDialog(this, styleId, uiConfig, getPackageName());
                criteriaNotMetDialog.setDescription(getVeltenoString("criteriaNotMetDescription"));
                // Prevent the dialog from being dismissed by pressing the physical Back/Search/Menu buttons
                criteriaNotMetDialog.setCancelable(false);
                criteriaNotMetDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean blockEvent = false;
                        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                            blockEvent = true;
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        return blockEvent;
                    }
                });
                return criteriaNotMetDialog;
            // The two decline dialogs differ only in their description, chosen by whether terms
            // are required.
            case declineErrorDialogId:
                TermsAlertDialog errorDialog = new TermsAlertDialog(this, styleId, uiConfig, getPackageName());
                errorDialog.setDescription(getVeltenoString("declineErrorDescription"));
                errorDialog.setButtonText(getVeltenoString("declineErrorButton"));
                return errorDialog;
            case declineErrorNoTermsDialogId:
                TermsAlertDialog errorNoTermsDialog = new TermsAlertDialog(this, styleId, uiConfig, getPackageName());
                errorNoTermsDialog.setDescription(getVeltenoString("declineErrorDescriptionNoTerms"));
                errorNoTermsDialog.setButtonText(getVeltenoString("declineErrorButton"));
                return errorNoTermsDialog;
            // Unknown ids yield no dialog.
            default:
                return null;
        }
    }

    // Text changes can be needed
    @Override
    public void update(Observable obs, final Object event) {
        // The cast assumes this activity only observes TermsObservable; the view work runs on the
        // UI thread because notifications may come from another thread.
        final TermsObservable termsObservable = (TermsObservable)obs;
        Log.i(logTag, "TermsObservable - " + termsObservable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch ((TermsObservable.Events) event) {
                    case TERMS_DOWNLOAD_FINISHED:

                        Log.d(logTag, "Terms download finished, success: " + termsObservable.downloadWasSuccessful());

                        // On success the HUD is hidden and the stored config is reloaded before
                        // the text is redrawn, so the new terms appear; on failure the retry form
                        // is shown.
                        if (termsObservable.downloadWasSuccessful()) {
                            // Update the terms text, considering we now know about the latest terms config.
                            Log.e(logTag, "SPV off in update");
                            setProgressVisible(false, false);
                            getSharedData().loadStoredConfig();
                            applyTermsText(getSharedData());

                        } else {
                            Log.e(logTag, "config failed to download");
                            configFailedToDownload();
                        }

                        break;

                    case CONFIG_DOWNLOAD_RESTARTED:
                        configDownloadRestarted();
                        break;

                    default:
                        break;
                }
            }
        });
    }


    /**
     * True whenever the age gate is off. Otherwise the minimum is the last config's required age,
     * or the global minimum when there is no config or the value is missing or -1. For example, a
     * required age of 13 with the slider at 12 gives false, and at 13 gives true.
     */
    private boolean isAgeSufficient() {
        boolean result = true;
        if (getSharedData().getAgeGateRequired()) {
            Integer requiredAge = -1;
            int minimumAge = ServerConfig.GLOBAL_MINIMUM_AGE;
            if (getSharedData().getLastTermsConfig() != null && getSharedData().getLastTermsConfig().getAgeRequired() != null) {
                requiredAge = getSharedData().getLastTermsConfig().getAgeRequired();
            }
            if (requiredAge != -1) {
                minimumAge = requiredAge;
            }
            if (getAgeFromSeekBar() < minimumAge) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Built and loaded on first use; getPackageName depends on it, so the first call can come from
     * onCreate before anything else is set.
     */
    private SharedData getSharedData() {
        if (sharedData == null) {
            sharedData = new SharedData(getApplicationContext());
            sharedData.loadStoredConfig();
        }
        return sharedData;
    }

    /**
     * Registers a one-shot layout listener that removes itself on the first layout pass after the
     * change; the scroll view must exist, or this throws.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final View scrollView = findVeltenoView("scrollView");

        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

}
