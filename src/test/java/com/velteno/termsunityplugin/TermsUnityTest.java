/*
 * Robolectric tests that drive TermsUnity the way a Unity game would: callbacks are registered
 * under ids 0 to 5, a terms session is initialised, and the tests check the UnitySendMessage lines
 * that come back, the country config saved to SharedData, the advisory activity, the texts and
 * URLs, and the state after close. JUnit builds a new instance for every test, so each test gets
 * its own host activity and plug-in from the field initialisers. Registration has to come first,
 * because a callback with nothing registered sends no message.
 */
package com.velteno.termsunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velteno.UnityHostFixture;
import com.velteno.libterms.Terms;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.ui.GAPPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TermsUnityTest extends UnityHostFixture {

    /**
     * The compliance level is passed as its enum ordinal, because initialiseTermsSessionOnUIThread
     * takes it as an int.
     */
    private static final int AGE_SENSITIVE = Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE.ordinal();

    private final Activity unity = unityActivity();
    private final TermsUnity plugin = new TermsUnity(unity);

    /**
     * Ties each id to the GameObject Terms and the method On plus the enum constant at that index,
     * so the constant PENDING_DIALOG_DISPLAY gives OnPENDING_DIALOG_DISPLAY.
     */
    private void registerAll() {
        for (int id = 0; id < 6; id++) {
            plugin.registerForTermsNotification(id, "Terms", "On" + AgeVerificationCallbackIdentifier.values()[id]);
        }
    }

    /**
     * The real-name message arrives only after the background country download, as the first test
     * shows, so returning after it leaves the session fully set up. With chinaOnly true the
     * advisory tests expect the GAPP advisory to be required.
     */
    private void initialise(boolean chinaOnly) throws InterruptedException {
        registerAll();
        plugin.initialiseTermsSessionOnUIThread(false, false, AGE_SENSITIVE, chinaOnly, null);
        waitFor(() -> unityMessages().contains("OnCOUNTRY_IS_REAL_NAME_SENSITIVE"));
    }

    @Test
    public void initialiseDecidesTheDialogAndDownloadsTheCountryConfig() throws Exception {
        registerAll();
        plugin.initialiseTermsSessionOnUIThread(false, false, AGE_SENSITIVE, false, null);
        // Straight after the call only the pending-dialog callback has fired, and the
        // country-dependent ones come later.
        assertEquals("UnitySendMessage(Terms, OnPENDING_DIALOG_DISPLAY, )\n", unityMessages());

        waitFor(() -> unityMessages().contains("OnCOUNTRY_IS_REAL_NAME_SENSITIVE"));
        assertTrue(unityMessages().contains("UnitySendMessage(Terms, OnCOUNTRY_REQUIRES_IMPRESSUM, )"));
        // A new SharedData reads back what the plug-in stored, so this checks the saved copy
        // rather than the plug-in's own fields.
        SharedData stored = new SharedData(unity);
        stored.loadStoredConfig();
        assertEquals("DE", stored.getCountryCode());
        assertEquals(Integer.valueOf(16), stored.getLastTermsConfig().getAgeRequired());
        assertTrue(stored.getEuDialogText());
    }

    @Test
    public void eachCallbackReachesUnityAndAnInvalidIdIsRefused() {
        registerAll();
        // Ids 6 and -1 lie outside 0 to 5. The expected output holds no Other line, so both
        // registrations must be refused without replacing a valid one.
        plugin.registerForTermsNotification(6, "Other", "OnLast");
        plugin.registerForTermsNotification(-1, "Other", "OnNegative");
        plugin.ageVerificationCriteriaMet();
        plugin.ageVerificationCriteriaNotMet();
        plugin.ageVerificationPendingDialogDisplay();
        plugin.countryIsRealNameSensitive();
        plugin.gappAdvisoryPendingDialogDisplay();
        plugin.countryRequiresImpressum();
        StringBuilder expected = new StringBuilder();
        // Each of the six calls above fires the callback whose enum index matches its position, so
        // the expected lines follow values() order.
        for (int id = 0; id < 6; id++) {
            expected.append("UnitySendMessage(Terms, On").append(AgeVerificationCallbackIdentifier.values()[id]).append(", )\n");
        }
        assertEquals(expected.toString(), unityMessages());
    }

    @Test
    public void anUnregisteredCallbackSendsNothing() {
        plugin.ageVerificationCriteriaMet();
        assertEquals("", unityMessages());
    }

    @Test
    public void theAdvisoryShowsForItsTimeThenCloses() throws Exception {
        initialise(true);
        assertTrue(plugin.isGAPPAdvisoryRequired());
        assertTrue(unityMessages().contains("UnitySendMessage(Terms, OnGAPP_ADVISORY_PENDING_DIALOG_DISPLAY, )"));

        plugin.showGAPPAdvisoryOnUIThread();
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(GAPPActivity.class.getName(), started.getComponent().getClassName());
        // The display time travels as an intent extra, and the default of -1 makes a missing extra
        // fail the check.
        assertEquals(1000L, started.getLongExtra("healthAdvisoryDisplayMillis", -1));

        ActivityController<GAPPActivity> advisory = Robolectric.buildActivity(GAPPActivity.class, started).setup();
        TextView text = (TextView) ((ViewGroup) advisory.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(string("velteno_gappAdvisory"), text.getText().toString());
        assertFalse(advisory.get().isFinishing());
        // Advancing the main looper by exactly the 1000 ms from the extra is what makes the
        // activity finish, and before that it is still showing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(advisory.get().isFinishing());
    }

    @Test
    public void textsAndUrlsComeFromTheVeltenoStrings() throws Exception {
        initialise(false);
        assertEquals("https://terms.example/user-agreement", plugin.urlForUserAgreement());
        assertEquals("https://terms.example/privacy-policy", plugin.urlForPrivacyPolicy());
        assertEquals("User Agreement", plugin.textForUserAgreementButton());
        assertEquals("Privacy Policy", plugin.textForPrivacyPolicyButton());
        assertEquals(string("velteno_realNameSensitive_dialogText"), plugin.textForRealNameSensitiveDialog());
    }

    @Test
    public void closeEndsTheSession() throws Exception {
        initialise(true);
        plugin.closeTermsSessionOnUIThread();
        assertNull(plugin.urlForUserAgreement());
        assertNull(plugin.textForRealNameSensitiveDialog());
        assertFalse(plugin.isGAPPAdvisoryRequired());
    }
}
