/*
 * A single runnable test that acts as the game. It registers six named callbacks on the GameObject
 * TermsController, initialises a session, polls until the country config is stored, and prints
 * each getter. It then starts the terms and advisory screens and closes the session. Finally it
 * exercises the if2 helpers for device ids, files on external storage and resource lookup.
 * System.out is first set to the fixture's standardOut so the printed lines can be read.
 */
package com.velteno.termsunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.if2.plugin.FeatureManager;
import com.if2.plugin.FileUtill;
import com.if2.plugin.ResourcesUtilCtrol;
import com.velteno.UnityHostFixture;
import com.velteno.libterms.Terms;
import com.velteno.libterms.config.SharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Plays Unity's part: calls the plug-in as a game does and prints what each call returned. What
 * Unity receives is printed by the UnityPlayer stand-in. Run: mvn -q -B -ntp test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample extends UnityHostFixture {

    @Test
    public void playUnity() throws Exception {
        System.setOut(standardOut);
        Activity unity = unityActivity();
        TermsUnity plugin = new TermsUnity(unity);
        String[] methods = {"OnCriteriaMet", "OnCriteriaNotMet", "OnPendingDialogDisplay", "OnRealNameSensitive", "OnGAPPAdvisoryPending", "OnImpressumRequired"};
        for (int id = 0; id < methods.length; id++) {
            plugin.registerForTermsNotification(id, "TermsController", methods[id]);
        }
        plugin.initialiseTermsSessionOnUIThread(false, false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE.ordinal(), false, null);
        // The country download runs in the background; Unity's frames go on meanwhile
        SharedData stored = new SharedData(unity);
        // Each poll calls loadStoredConfig again, so a config written after an earlier check is
        // still seen, and waiting ends once getLastTermsConfig is non-null.
        waitFor(() -> {
            stored.loadStoredConfig();
            return stored.getLastTermsConfig() != null;
        });

        System.out.println("isGAPPAdvisoryRequired: " + plugin.isGAPPAdvisoryRequired());
        System.out.println("urlForUserAgreement: " + plugin.urlForUserAgreement());
        System.out.println("urlForPrivacyPolicy: " + plugin.urlForPrivacyPolicy());
        System.out.println("textForUserAgreementButton: " + plugin.textForUserAgreementButton());
        System.out.println("textForPrivacyPolicyButton: " + plugin.textForPrivacyPolicyButton());
        System.out.println("textForRealNameSensitiveDialog: " + plugin.textForRealNameSensitiveDialog());

        // Under Robolectric, startActivity records the intent instead of launching anything. The
        // loop below takes each recorded intent from the application and builds and sets up the
        // activity it names, until none is left.
        plugin.showTermsUIOnUIThread();
        plugin.showGAPPAdvisoryOnUIThread();
        Application application = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(application).getNextStartedActivity()) != null) {
            // Class.forName resolves the component's class name, and asSubclass throws
            // ClassCastException if that class is not an Activity.
            Activity shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            System.out.println("started and shown: " + shown.getClass().getSimpleName());
        }
        plugin.closeTermsSessionOnUIThread();
        System.out.println("after close, urlForUserAgreement: " + plugin.urlForUserAgreement());

        FeatureManager features = new FeatureManager(unity);
        features.getMacAddress();
        features.getUUID();
        // Runs whatever is still queued on the main looper before the storage part begins.
        shadowOf(Looper.getMainLooper()).idle();

        // A device with its storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder sits under the app's external files dir and holds one file, slot1.txt, with
        // the UTF-8 text level=3, for the two FileUtill reads below.
        File folder = new File(unity.getExternalFilesDir(null), "saves");
        folder.mkdirs();
        Files.write(new File(folder, "slot1.txt").toPath(), "level=3".getBytes("UTF-8"));
        System.out.println("FileUtill.getFiles: " + Arrays.toString(FileUtill.getFiles(folder.getPath())));
        System.out.println("FileUtill.readFromSD: " + FileUtill.readFromSD(new File(folder, "slot1.txt").getPath()));

        // init must be given the activity before the static lookups by name are used.
        ResourcesUtilCtrol.init(unity);
        System.out.println("ResourcesUtilCtrol.getRString(velteno_retry): " + ResourcesUtilCtrol.getRString("velteno_retry"));
        System.out.println("ResourcesUtilCtrol.getLayout(terms): " + ResourcesUtilCtrol.getLayout("terms"));
    }
}
