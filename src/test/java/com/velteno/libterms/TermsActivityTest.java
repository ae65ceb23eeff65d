/*
 * Opens TermsActivity from a session's own dialog intent, after its captured download has been
 * answered, failed or left pending, then drives the age seek bar, buttons and dialogs through
 * Robolectric. Tests check what is stored, what the listener hears and which texts are shown.
 * Views are found by resource name with the velteno_ prefix, dialog texts are gathered from the
 * latest dialog still showing, and the controller field lets tests pause, stop, restart and resume
 * the open activity.
 */
package com.velteno.libterms;

import static com.velteno.libterms.Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED;
import static com.velteno.libterms.Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest extends SessionFixture {

    /**
     * Replaced by each open, so view lookups and lifecycle calls act on the activity opened last.
     */
    private ActivityController<TermsActivity> controller;

    private TermsActivity open(Terms terms) {
        // setup runs create, start and resume, so the activity is on screen before the test acts.
        controller = Robolectric.buildActivity(TermsActivity.class, terms.intentForTermsDialogActivity()).setup();
        return controller.get();
    }

    private TermsActivity openAfterDownload(Terms.TermsComplianceLevel level, TermsConfig config) {
        Terms terms = session(false, level, false);
        // Answering before opening means the activity starts with a stored config; clearing drops
        // callbacks the answer caused, so only the activity's own remain.
        downloads.answer(config);
        calls.clear();
        return open(terms);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(String name) {
        TermsActivity activity = controller.get();
        // An id missing from the resources resolves to 0 and gives a null view here.
        return (T) activity.findViewById(activity.getResources().getIdentifier("velteno_" + name, "id", activity.getPackageName()));
    }

    private void acceptAtAge(int age) {
        // The seek bar's progress is taken as the age: progress 17 is stored as age 17.
        this.<SeekBar>view("ageSeekBar").setProgress(age);
        this.<Button>view("acceptButton").performClick();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Buttons are TextViews, so their labels count; a visible TextView is not searched
        // further, and groups are walked depth first so texts keep layout order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is returned even after it is closed, so one no longer showing counts
        // as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static List<String> shownDialogTexts() {
        return texts(shownDialog().getWindow().getDecorView());
    }

    private static TermsConfig waitTime(TermsConfig config, int seconds) {
        // Sets how long an under-age player is locked out; 0 means the wait is already over at the
        // next resume.
        config.setAgeFailureWaitTime(seconds);
        return config;
    }

    @Test
    public void anOldEnoughPlayerChoosesAnAgeAndAccepts() {
        TermsActivity activity = openAfterDownload(TERMS_COMPLIANCE_LEVEL_AGE_GATED, config("DE"));
        Button accept = view("acceptButton");
        // Accept stays disabled until an age is chosen.
        assertFalse(accept.isEnabled());

        acceptAtAge(17);
        assertEquals(Integer.valueOf(17), stored().getAgeOfUserOnAccept());
        // The DE config's terms version, 0, is recorded as the version accepted.
        assertEquals(Integer.valueOf(0), stored().getVersionUserAccepted());
        assertEquals(Arrays.asList("met"), calls);
        // The age result is also written to default shared preferences, as over or under.
        assertEquals("over", PreferenceManager.getDefaultSharedPreferences(game).getString("userAgeCompliance", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnderAgePlayerOfAnAgeGatedGameIsLockedOutUntilTheWaitIsOver() {
        TermsActivity activity = openAfterDownload(TERMS_COMPLIANCE_LEVEL_AGE_GATED, config("DE"));
        acceptAtAge(15);
        assertEquals(Arrays.asList(string("velteno_criteriaNotMetDescription")), shownDialogTexts());
        // With the config's own wait, pausing and resuming keeps the not-met dialog up, the
        // activity open and the listener silent.
        controller.pause().resume();
        assertTrue(shownDialog() != null);
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList(), calls);

        // With a zero wait, the same pause and resume closes the dialog.
        openAfterDownload(TERMS_COMPLIANCE_LEVEL_AGE_GATED, waitTime(config("DE"), 0));
        acceptAtAge(15);
        assertTrue(shownDialog() != null);
        controller.pause().resume();
        assertTrue(shownDialog() == null);
    }

    @Test
    public void anUnderAgePlayerOfAnAgeSensitiveGamePassesWithCriteriaNotMet() {
        TermsActivity activity = openAfterDownload(TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, config("DE"));
        // 12 is under age, yet an age-sensitive game lets the player through with notMet, stores
        // under and finishes the activity.
        acceptAtAge(12);
        assertEquals(Arrays.asList("notMet"), calls);
        assertEquals("under", PreferenceManager.getDefaultSharedPreferences(game).getString("userAgeCompliance", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLoadingHudTurnsIntoARetryHudWhenTheDownloadFails() {
        open(session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false));
        assertEquals(Arrays.asList(string("velteno_loading")), shownDialogTexts());

        downloads.fail();
        // The retry label is padded with five spaces on each side.
        List<String> retryHud = Arrays.asList("     " + string("velteno_retry") + "     ", string("velteno_unableToConnect"));
        assertEquals(retryHud, shownDialogTexts());
        ((ViewGroup) ((ViewGroup) shownDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(2, downloads.asked);
        assertEquals(Arrays.asList(string("velteno_loading")), shownDialogTexts());

        downloads.fail();
        // Cancelling the retry dialog also starts a download once the main looper runs, making
        // three in all.
        shownDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, downloads.asked);

        // The answer closes the dialog, and DE gives the EU accept label.
        downloads.answer(config("DE"));
        assertTrue(shownDialog() == null);
        assertEquals(string("velteno_acceptButton_EU"), this.<Button>view("acceptButton").getText().toString());
    }

    @Test
    public void aRestartedTermsActivityStillFollowsTheDownload() {
        open(session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false));
        // After a full stop and restart the activity must still hear the failure and show the
        // retry dialog.
        controller.pause().stop().restart().resume();
        downloads.fail();
        assertTrue(shownDialogTexts().contains(string("velteno_unableToConnect")));

        controller.pause().stop();
        // An answer that arrives while stopped must still close the dialog once the activity
        // resumes.
        downloads.answer(config("DE"));
        controller.restart().resume();
        assertTrue(shownDialog() == null);
    }

    @Test
    public void aTermsActivityStartedAfterAFailedDownloadOpensOnTheRetryHud() {
        Terms terms = session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false);
        downloads.fail();
        // An activity opened only after the failure must still start on the retry dialog.
        open(terms);
        assertTrue(shownDialogTexts().contains(string("velteno_unableToConnect")));
    }

    @Test
    public void theTermsTextLinksToTheDocumentsAndDeclineExplainsWhyItCannotPass() {
        openAfterDownload(TERMS_COMPLIANCE_LEVEL_AGE_GATED, config("DE"));
        TextView terms = view("iAcceptLabel");
        assertEquals(string("velteno_iAcceptLabel_EU"), terms.getText().toString());
        // The label carries two URLSpans; sorting their URLs makes the check independent of span
        // order.
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), URLSpan.class);
        String[] urls = {links[0].getURL(), links[1].getURL()};
        Arrays.sort(urls);
        assertArrayEquals(new String[] {"https://terms.example/privacy-policy", "https://terms.example/user-agreement"}, urls);
        // Without LinkMovementMethod the spans would not respond to taps.
        assertTrue(terms.getMovementMethod() instanceof LinkMovementMethod);

        this.<Button>view("declineButton").performClick();
        assertEquals(Arrays.asList(string("velteno_declineErrorDescription"), string("velteno_declineErrorButton")), shownDialogTexts());
        ((ViewGroup) ((ViewGroup) shownDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(shownDialog() == null);

        TermsConfig noTerms = config("DE");
        // Without terms acceptance the decline message and accept label switch to their NoTerms
        // variants.
        noTerms.setRequiresTermsAccept(false);
        openAfterDownload(TERMS_COMPLIANCE_LEVEL_AGE_GATED, noTerms);
        this.<Button>view("declineButton").performClick();
        assertEquals(string("velteno_declineErrorDescriptionNoTerms"), shownDialogTexts().get(0));
        assertEquals(string("velteno_acceptButtonNoTerms"), this.<Button>view("acceptButton").getText().toString());
    }

    @Test
    public void theSeekBarsTopValueReadsEighteenPlus() {
        openAfterDownload(TERMS_COMPLIANCE_LEVEL_AGE_GATED, config("DE"));
        this.<SeekBar>view("ageSeekBar").setProgress(18);
        // The top value, 18, reads 18+; any lower value is shown as the plain number.
        assertEquals("18+", this.<TextView>view("ageSeekBarText").getText().toString());
        this.<SeekBar>view("ageSeekBar").setProgress(17);
        assertEquals("17", this.<TextView>view("ageSeekBarText").getText().toString());
    }

    @Test
    public void theDefaultThemeIsUsedWhenTheIntentCarriesNone() {
        openAfterDownload(TERMS_COMPLIANCE_LEVEL_AGE_GATED, config("DE"));
        // With no theme in the intent labels are white; a TermsUIConfig labelColor passed to the
        // session overrides it.
        assertEquals(Color.WHITE, this.<TextView>view("ageLabelTextView").getCurrentTextColor());

        TermsUIConfig theme = new TermsUIConfig();
        theme.labelColor = Color.YELLOW;
        open(new TermsImpl(game, this, downloads, null, false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, theme, false, null));
        assertEquals(Color.YELLOW, this.<TextView>view("ageLabelTextView").getCurrentTextColor());
    }

    @Test
    public void theTextsFollowTheStoredEuFlag() {
        // US selects the _ROW string variants instead of the _EU ones.
        openAfterDownload(TERMS_COMPLIANCE_LEVEL_AGE_GATED, config("US"));
        assertEquals(string("velteno_iAcceptLabel_ROW"), this.<TextView>view("iAcceptLabel").getText().toString());
        assertEquals(string("velteno_acceptButton_ROW"), this.<Button>view("acceptButton").getText().toString());
    }

    @Test
    public void backOpensTheHomeScreenInsteadOfSkippingTheDialog() {
        TermsActivity activity = openAfterDownload(TERMS_COMPLIANCE_LEVEL_AGE_GATED, config("DE"));
        // Back must not get past the terms dialog: it starts a home-screen intent and the activity
        // keeps running.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }
}
