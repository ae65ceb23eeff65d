/*
 * Exercises TermsImpl, the session behind the terms dialog, mostly through the captured downloads
 * of SessionFixture and sometimes against a country lookup server. Tests check the links and
 * button texts the session gives, the events it broadcasts on TermsObservable, the flags it stores
 * for each compliance level and preCoppa value, how an earlier under-age acceptance meets a later
 * age-gated level, how the advisory is decided, and how lookup failures are stored. Acceptance is
 * simulated by setting an age on TermsActivityObservable and then sending the accept event, as the
 * activity does.
 */
package com.velteno.libterms;

import static com.velteno.libterms.Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED;
import static com.velteno.libterms.Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE;
import static com.velteno.libterms.Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT;
import static com.velteno.libterms.Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT;
import static com.velteno.libterms.Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.REST.Restlet.MaxmindRestletServiceController;
import com.velteno.libterms.http.TermsConfigurationDownloadResult;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;
import com.velteno.libterms.ui.TermsTextIntentProvider;

import geoip.CountryLookupServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TermsImplTest extends SessionFixture {

    /**
     * Filled by recordEvents in the order TermsObservable reports them.
     */
    private final List<Object> events = new ArrayList<>();

    private void recordEvents() {
        // The fixture deletes observers before and after each test, so this observer lasts only
        // for the current test.
        TermsObservable.getInstance().addObserver((observable, event) -> events.add(event));
    }

    private void accept(int age) {
        // Sets the age first so it is in place when the accept event is handled.
        TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
        TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
    }

    @Test
    public void termsIntentsAndTextsGiveTheUserAgreementForTermsOfServiceAndEula() throws Exception {
        // The factory uses the lookup at the configured URL; waiting for realName lets that
        // download finish before links are read.
        Terms terms = TermsFactory.getInstance(game, this, false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, new TermsUIConfig(), false, null);
        waitFor(() -> calls.contains("realName"));
        String userAgreement = "https://terms.example/user-agreement";
        assertEquals(userAgreement, terms.intentForUserAgreement().getDataString());
        assertEquals(userAgreement, terms.intentForTermsOfService().getDataString());
        assertEquals(userAgreement, terms.intentForEndUserLicenseAgreement().getDataString());
        assertEquals("https://terms.example/privacy-policy", terms.intentForPrivacyPolicy().getDataString());
        // Terms of service and the license agreement share the user agreement's link and button
        // text.
        assertEquals("User Agreement", terms.textForTermsOfServiceButton());
        assertEquals("User Agreement", terms.textForEndUserLicenseAgreementButton());
        assertEquals(TermsActivity.class.getName(), terms.intentForTermsDialogActivity().getComponent().getClassName());
        // The dialog intent carries the theme as a list of nine integers.
        assertEquals(9, terms.intentForTermsDialogActivity().getIntegerArrayListExtra("uiConfig").size());
    }

    @Test
    public void userRequestedRetryDownloadRestartsTheDownload() {
        recordEvents();
        Terms terms = session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false);
        downloads.fail();
        // Retrying after a failure starts a second download; the events show the failed download's
        // end first, then the restart.
        terms.userRequestedRetryDownload();
        assertEquals(2, downloads.asked);
        assertEquals(Arrays.asList(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED, TermsObservable.Events.CONFIG_DOWNLOAD_RESTARTED), events);
        downloads.answer(config("FR"));
        // The retried download's answer is stored as a first answer would be.
        assertEquals("FR", stored().getCountryCode());
    }

    @Test
    public void startAsyncDownloadBroadcastsItsEnd() throws Exception {
        recordEvents();
        // startAsyncDownload goes to the country lookup URL, not the captured downloads, so it
        // finishes without the test answering.
        session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false).startAsyncDownload();
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED), events);
        assertTrue(TermsObservable.getInstance().downloadWasSuccessful());
    }

    @Test
    public void startAsyncDownloadWithNoStoredConfigAsksTheServiceAndReportsItBeingDown() throws Exception {
        // Points the lookup at a URL the test expects to fail; the next test's setup sets the
        // property back.
        System.setProperty("maxmind.url", "http://127.0.0.1:9/geoip/v2.1/country/me");
        recordEvents();
        session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false).startAsyncDownload();
        waitFor(() -> !events.isEmpty());
        // An unreachable service still ends with a finished event, reported as unsuccessful.
        assertFalse(TermsObservable.getInstance().downloadWasSuccessful());
    }

    @Test
    public void aDroppedSessionNoLongerHearsTheTermsActivity() throws Exception {
        // Only a weak reference holds the first session, so it can be collected once nothing else
        // refers to it.
        WeakReference<TermsImpl> dropped = new WeakReference<>(session(false, TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, false));
        // The live session: the downloads fixture holds it as its listener
        session(false, TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, false);
        // Requests collection up to 50 times, 20 ms apart, about one second for the reference to
        // clear.
        for (int i = 0; i < 50 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(dropped.get());
        calls.clear();
        accept(16);
        // Both sessions report to this listener, so exactly one met shows the collected session no
        // longer reacts to the accept.
        assertEquals(Arrays.asList("met"), calls);
    }

    @Test
    public void aLinkMissingFromTheResourcePackageIsBlank() {
        // With the platform's own package the link resources are not found, and the links come out
        // as blank data strings.
        TermsTextIntentProvider links = new TermsTextIntentProvider(null, game, "android");
        assertEquals("", links.intentForUserAgreement().getDataString());
        assertEquals("", links.intentForPrivacyPolicy().getDataString());
    }

    @Test
    public void flushCacheMakesTheNextSessionDownloadAgain() {
        session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false);
        downloads.answer(config("FR"));
        TermsImpl fresh = session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false);
        // The second session reuses the stored config, so only one download has been asked for.
        assertEquals(1, downloads.asked);
        fresh.flushCache();
        // flushCache removes the stored config, so the next session has to download again.
        assertNull(stored().getLastTermsConfig());
        session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false);
        assertEquals(2, downloads.asked);
    }

    @Test
    public void dialogLogicPerComplianceLevelBeforeAnyDownload() {
        // level, preCoppa, then terms accept, age gate, under age may pass, and what the listener hears
        Object[][] cases = {
                {TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT, true, "tau", "[met]"},
                {TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT, true, "tau", "[met]"},
                {TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, true, "taU", "[]"},
                {TERMS_COMPLIANCE_LEVEL_AGE_GATED, true, "tau", "[]"},
                {TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT, false, "TaU", "[pending]"},
                {TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT, false, "TaU", "[pending]"},
                {TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, false, "TAU", "[pending]"},
                {TERMS_COMPLIANCE_LEVEL_AGE_GATED, false, "TAu", "[pending]"},
        };
        // An upper-case letter means the flag is set. With preCoppa, only the two fully compliant
        // content levels report met at once and no level needs terms acceptance; without it every
        // level needs terms and reports pending.
        for (Object[] c : cases) {
            calls.clear();
            // Deleting the stored data file makes each case start empty, so earlier cases cannot
            // affect its flags.
            new File(game.getFilesDir(), "Velteno-SharedData").delete();
            session((Boolean) c[1], (Terms.TermsComplianceLevel) c[0], false);
            SharedData flags = stored();
            String logic = (flags.getTermAcceptanceRequired() ? "T" : "t") + (flags.getAgeGateRequired() ? "A" : "a") + (flags.getCanPassUnderAge() ? "U" : "u");
            // All cases share one assertion, so the message names the level and preCoppa value
            // that failed.
            assertEquals(c[0] + " preCoppa " + c[1], c[2] + " " + c[3], logic + " " + calls);
        }
        // The plain fully compliant level is refused outright when building a session without
        // preCoppa.
        assertThrows(UnsupportedOperationException.class, () -> session(false, TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT, false));
    }

    @Test
    public void aPreCoppaAgeSensitiveGameDecidesOnceTheConfigArrives() {
        session(true, TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, false);
        // With preCoppa and age sensitive, nothing is decided until a config exists.
        assertEquals(Arrays.asList(), calls);
        // The server asks for terms acceptance, so the dialog is now pending
        downloads.answer(config("US"));
        assertEquals(Arrays.asList("pending", "realName"), calls);
    }

    @Test
    public void aServerAgeOfZeroTurnsTheAgeGateOff() {
        session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false);
        TermsConfig noAgeGate = config("US");
        // A required age of 0 turns the age gate off even for an age-gated game.
        noAgeGate.setAgeRequired(0);
        noAgeGate.setRequiresTermsAccept(false);
        downloads.answer(noAgeGate);
        assertFalse(stored().getAgeGateRequired());
        assertFalse(stored().getTermAcceptanceRequired());
    }

    @Test
    public void anUnderAgePlayerOfAnAgeSensitiveGameMustAcceptAgainWhenItBecomesAgeGated() {
        session(false, TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, false);
        downloads.answer(config("DE"));
        // 15 passes the age-sensitive game with under stored, which the later age-gated session
        // looks at.
        accept(15);
        assertEquals("under", android.preference.PreferenceManager.getDefaultSharedPreferences(game).getString("userAgeCompliance", null));
        calls.clear();

        session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false);
        // Because under is stored, the age-gated session marks reacceptance pending and reports
        // pending.
        assertTrue(stored().getReacceptIsPending());
        assertEquals(Arrays.asList("pending"), calls);
    }

    @Test
    public void anOldEnoughPlayerKeepsPlayingWhenTheGameBecomesAgeGated() {
        session(false, TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE, false);
        downloads.answer(config("DE"));
        // 16 is not stored as under for DE, unlike 15, so the later age-gated session needs no
        // reacceptance.
        accept(16);
        calls.clear();

        session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false);
        assertFalse(stored().getReacceptIsPending());
    }

    @Test
    public void theAdvisoryIsDecidedByTheChinaFlagThenTheConfigThenTheLocale() {
        // Saved so the finally block can restore the JVM-wide default locale for other tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            // With nothing stored, a Chinese default locale requires the advisory.
            assertTrue(session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false).isGAPPAdvisoryRequired());
            downloads.answer(config("DE"));
            // A stored DE config outweighs the locale, but the China flag outweighs the config.
            assertFalse(session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false).isGAPPAdvisoryRequired());
            assertTrue(session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, true).isGAPPAdvisoryRequired());

            Locale.setDefault(Locale.US);
            // With a US locale a stored CN config still requires it; once flushCache clears it,
            // the US locale decides.
            downloads.answer(config("CN"));
            assertTrue(session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false).isGAPPAdvisoryRequired());
            session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false).flushCache();
            assertFalse(session(false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, false).isGAPPAdvisoryRequired());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anAddressNotInTheTableIsAnUnrecoverableFailure() throws Exception {
        File table = File.createTempFile("countries", ".txt");
        // The table covers a single range that excludes loopback, so the test's own lookup finds
        // no country.
        Files.write(table.toPath(), "192.0.2.0/24 FR\n".getBytes("UTF-8"));
        CountryLookupServer elsewhere = new CountryLookupServer(table.toPath());
        try {
            System.setProperty("maxmind.url", elsewhere.url());
            TermsConfigurationDownloadResult result = new MaxmindRestletServiceController().downloadConfiguration();
            // A miss gives no config and is marked not recoverable, while a service that is down
            // throws instead.
            assertNull(result.termsConfig);
            assertFalse(result.errorIsRecoverable);

            recordEvents();
            // With a null download controller the session does the country lookup itself.
            new TermsImpl(game, this, null, null, false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, null, false, null);
            waitFor(() -> !events.isEmpty());
            assertFalse(TermsObservable.getInstance().downloadWasSuccessful());
            // The unrecoverable miss is stored as going straight to retry, with no waiting for
            // data.
            assertTrue(stored().getIsStraightToRetry());
            assertFalse(stored().getIsWaitingForData());
        } finally {
            // Stops only this extra server; the fixture's shared one stays up for later tests.
            elsewhere.stop();
        }
    }

    @Test
    public void aServiceThatIsDownIsReportedAsAFailure() throws Exception {
        System.setProperty("maxmind.url", "http://127.0.0.1:9/geoip/v2.1/country/me");
        // An unreachable service makes downloadConfiguration throw rather than return a result.
        assertThrows(RuntimeException.class, () -> new MaxmindRestletServiceController().downloadConfiguration());

        recordEvents();
        new TermsImpl(game, this, null, null, false, TERMS_COMPLIANCE_LEVEL_AGE_GATED, null, false, null);
        waitFor(() -> !events.isEmpty());
        assertFalse(TermsObservable.getInstance().downloadWasSuccessful());
        // After the failed lookup the listener still hears pending, so the dialog is still to be
        // shown.
        assertEquals(Arrays.asList("pending"), calls);
    }
}
