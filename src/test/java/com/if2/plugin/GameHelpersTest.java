/*
 * Drives the game-side helper classes against Robolectric's shadowed Android services and checks
 * what reaches the game host: the Wi-Fi MAC address, a device id that is made, stored and sent or
 * taken from other apps' id services, the app's own id service reply, save-file listing and
 * reading, and resource lookup by name. Messages to the host are read from the printed log the
 * inherited fixture collects, and the asynchronous id sync is awaited through the fixture's
 * waitFor loop, which idles the main looper between checks.
 */
package com.if2.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;

import com.velteno.UnityHostFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameHelpersTest extends UnityHostFixture {

    /**
     * JUnit makes a new test instance per test, so each test configures its own activity's package
     * manager, preferences and Wi-Fi shadows.
     */
    private final Activity unity = unityActivity();

    /**
     * Reads the id from the same private preferences file and key the id code writes; null means
     * nothing has been stored yet.
     */
    private String storedId() {
        return unity.getSharedPreferences("IronForce2OPENUDIDPREFS", Context.MODE_PRIVATE).getString("IronForce2OPENUDID", null);
    }

    /**
     * Another app's device-id service, whose reply echoes the caller's int plus echoOffset.
     */
    private void otherApp(int number, final String id, final int echoOffset) {
        // The number makes each package distinct, so several services answering the same action
        // can be registered side by side and all found through the intent filter.
        ComponentName service = new ComponentName("com.other.game" + number, "com.other.game.UdidService");
        shadowOf(unity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(unity.getPackageManager()).addIntentFilterForService(service, new IntentFilter("org.OpenUDID.GETUDID"));
        Intent bind = new Intent("org.OpenUDID.GETUDID").setComponent(service);
        // Binding to exactly this intent yields the binder below; an echoOffset of 0 replies with
        // the caller's int unchanged, and any other offset makes the echo mismatch.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Reads the request's int before writing, and replies int first, then id, the same
                // order the app's own service uses in the binder test.
                reply.writeInt(data.readInt() + echoOffset);
                reply.writeString(id);
                return true;
            }
        });
    }

    /**
     * getUUID may finish later, so this returns only after a ReciveUUID message has been logged
     * and then reports the stored id, letting tests compare what was sent with what was kept.
     */
    private String syncedId() throws InterruptedException {
        new FeatureManager(unity).getUUID();
        waitFor(() -> unityMessages().contains("ReciveUUID"));
        return storedId();
    }

    @Test
    public void theMacAddressReachesStateController() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) unity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        new FeatureManager(unity).getMacAddress();
        // The whole log must be exactly this one line, so a single message carries the raw address
        // to StateController.
        assertEquals("UnitySendMessage(StateController, ReciveMacAddress, 0a:1b:2c:3d:4e:5f)\n", unityMessages());
    }

    @Test
    public void aNewDeviceIdIsMadeStoredAndSentThenKept() throws Exception {
        // With no other id services registered, the first sync has to create the id itself.
        String id = syncedId();
        assertNotNull(id);
        // A second call must resend the stored id rather than make a new one, so the log holds the
        // identical line twice.
        new FeatureManager(unity).getUUID();
        String sent = "UnitySendMessage(StateController, ReciveUUID, " + id + ")\n";
        assertEquals(sent + sent, unityMessages());
    }

    @Test
    public void theIdMostOtherAppsAnswerIsKeptAndAnAnswerThatDoesNotEchoTheQuestionIsNotCounted() throws Exception {
        // Honest answers are id-a twice and id-b once; id-wrong comes three times but fails the
        // echo check. Counted, id-wrong would win three to two, so id-a winning shows mismatched
        // answers are dropped.
        otherApp(1, "id-b", 0);
        otherApp(2, "id-a", 0);
        otherApp(3, "id-a", 0);
        for (int wrong = 4; wrong < 7; wrong++) {
            otherApp(wrong, "id-wrong", 1);
        }
        assertEquals("id-a", syncedId());
    }

    @Test
    public void theServiceAnswersWithTheCallersIntThenTheStoredId() throws Exception {
        assertTrue(unity.getPackageManager().queryIntentServices(new Intent("org.OpenUDID.GETUDID"), 0).stream()
                .anyMatch(r -> r.serviceInfo.name.equals(IronForce2OpenUDIDService.class.getName())));
        // commit writes synchronously, so the id is in place before the service is bound.
        unity.getSharedPreferences("IronForce2OPENUDIDPREFS", Context.MODE_PRIVATE).edit().putString("IronForce2OPENUDID", "device-1").commit();
        IBinder binder = Robolectric.setupService(IronForce2OpenUDIDService.class).onBind(new Intent("org.OpenUDID.GETUDID"));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // A negative value shows the int comes back exactly as sent.
        data.writeInt(-42);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        // Rewinds the reply so reading starts at the int written first.
        reply.setDataPosition(0);
        assertEquals(-42, reply.readInt());
        assertEquals("device-1", reply.readString());
    }

    @Test
    public void filesAreListedAndReadWhileStorageIsMounted() throws Exception {
        File folder = new File(unity.getExternalFilesDir(null), "saves");
        folder.mkdirs();
        File save = new File(folder, "slot1.txt");
        // 3000 copies of a three-byte UTF-8 character plus "end" make 9003 bytes, so the text only
        // matches if it is read in full and decoded as UTF-8.
        String text = new String(new char[3000]).replace('\0', '\u3042') + "end";
        Files.write(save.toPath(), text.getBytes("UTF-8"));

        // getFiles lists the folder's one file and gives null, not an empty array, for a folder
        // that does not exist.
        assertArrayEquals(new File[] {save}, FileUtill.getFiles(folder.getPath()));
        assertNull(FileUtill.getFiles(new File(folder, "missing").getPath()));
        // readFromSD checks the storage state: mounted gives the full text, unmounted gives an
        // empty string though the file is still there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(text, FileUtill.readFromSD(save.getPath()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", FileUtill.readFromSD(save.getPath()));
    }

    @Test
    public void resourcesAreFoundByNameAfterInit() {
        ResourcesUtilCtrol.init(unity);
        assertEquals("Retry", ResourcesUtilCtrol.getRString("velteno_retry"));
        assertNotEquals(0, ResourcesUtilCtrol.getLayout("terms"));
        assertNotNull(ResourcesUtilCtrol.getDrawable("kprogresshud_spinner"));
    }

    @Test
    public void missingResourcesGivePlaceholdersAsDocumented() {
        // After destroy, strings come back wrapped in double exclamation marks, layouts as 0 and
        // drawables as null.
        ResourcesUtilCtrol.destroy();
        assertEquals("!!velteno_retry!!", ResourcesUtilCtrol.getRString("velteno_retry"));
        assertEquals(0, ResourcesUtilCtrol.getLayout("terms"));
        assertNull(ResourcesUtilCtrol.getDrawable("kprogresshud_spinner"));
        ResourcesUtilCtrol.init(unity);
        // Once initialised, an unknown name gives an empty string from getRString; only
        // getStringOrPlaceholder gives the wrapped placeholder.
        assertEquals("", ResourcesUtilCtrol.getRString("no_such_string"));
        assertEquals("!!no_such_string!!", ResourcesUtilCtrol.getStringOrPlaceholder("no_such_string"));
    }
}
