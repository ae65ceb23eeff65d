package com.velteno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;

import geoip.CountryLookupServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the country stand-in with the shipped table (loopback is DE), what Unity
 * received (the UnityPlayer stand-in prints it), and waiting for background work.
 */
public abstract class UnityHostFixture {

    /**
     * Static, so one server is started once and shared by every test in the JVM.
     */
    private static CountryLookupServer countryServer;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    protected PrintStream standardOut;

    @Before
    public void setUpHost() throws Exception {
        if (countryServer == null) {
            countryServer = new CountryLookupServer(Paths.get("stubs/geoip/country-table.txt"));
        }
        // Set before every test because some tests point maxmind.url elsewhere, and system
        // properties outlive a test.
        System.setProperty("maxmind.url", countryServer.url());
        // Both observables are singletons. Clearing them before and after keeps one test's
        // observers from hearing another test's events.
        TermsObservable.getInstance().deleteObservers();
        TermsActivityObservable.getInstance().deleteObservers();
        standardOut = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDownHost() {
        // Put back the stdout saved in setUpHost.
        System.setOut(standardOut);
        TermsObservable.getInstance().deleteObservers();
        TermsActivityObservable.getInstance().deleteObservers();
    }

    /**
     * Every UnitySendMessage so far, one "UnitySendMessage(object, method, message)" a line.
     */
    protected String unityMessages() {
        return printed.toString();
    }

    /**
     * A string of the app's resources, by name.
     */
    protected static String string(String name) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    protected static Activity unityActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idle first so work posted to the main thread runs before each check; background
            // threads get the sleep below.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
