/*
 * Robolectric tests for SmartControlService, run inside a started AppService subclass that records
 * every broadcast it sends. Each update method must write its JSON into a xiri folder in the app
 * data directory, then send one CALL broadcast to each voice-service package. Null input must
 * throw before anything is sent. Start requests carrying "_command" and "_action" extras check
 * routing to the Listener. Fake installed packages check which package startXiriService targets.
 */
package com.iflytek.xiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.util.AndroidRuntimeException;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SmartControlServiceTest {
    /** An app's AppService; it keeps a copy of each broadcast, since the SDK reuses one intent. */
    public static class TvAppService extends AppService {
        final List<Intent> sent = new ArrayList<Intent>();

        @Override
        public void sendBroadcast(Intent intent) {
            sent.add(new Intent(intent));
            super.sendBroadcast(intent);
        }
    }

    private final List<String> calls = new ArrayList<String>();
    private ServiceController<TvAppService> controller;
    private TvAppService service;
    private SmartControlService smartControl;

    @Before
    public void setUp() {
        // create() runs only onCreate; the controller is kept so start() can later deliver intents
        // through onStartCommand.
        controller = Robolectric.buildService(TvAppService.class).create();
        service = controller.get();
        // Each Listener callback appends one string to calls, so order and arguments are checked
        // in one assertion; for example, EXECUTE with id 1, cmd power_on and value max becomes "1
        // power_on max".
        smartControl = new SmartControlService(service, new SmartControlService.Listener() {
            public void onOpenSetting() {
                calls.add("open");
            }
            public void onExecute(String id, String cmd, Object value) {
                calls.add(id + " " + cmd + " " + value);
            }
            public void onApplyScene(String scene) {
                calls.add("scene " + scene);
            }
        }) {};
    }

    /**
     * Reads the file from the xiri folder beside the files directory, decodes it as UTF-8 and
     * returns its "_smart_control" object; a missing file throws, so the helper also proves the
     * write happened.
     */
    private JSONObject saved(String name) throws Exception {
        File f = new File(service.getFilesDir().getParentFile(), "xiri/" + name);
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), "utf-8")).getJSONObject("_smart_control");
    }

    /** Checks that one broadcast went to each voice-service package and returns the last. */
    private Intent announced(String action) {
        // Exactly two sends are expected, and their order is asserted too: tv.yuyin first, then
        // com.iflytek.xiri.
        assertEquals(2, service.sent.size());
        assertEquals("tv.yuyin", service.sent.get(0).getPackage());
        assertEquals("com.iflytek.xiri", service.sent.get(1).getPackage());
        for (Intent intent : service.sent) {
            assertEquals("tv.yuyin.smartcontrol.CALL", intent.getAction());
            assertEquals(action, intent.getStringExtra("_action"));
            assertEquals(service.getPackageName(), intent.getStringExtra("packagename"));
        }
        // Both intents passed the shared checks, so the second one serves for assertions on
        // call-specific extras.
        return service.sent.get(1);
    }

    @Test
    public void updateDevicesWritesTheListThenTellsBothPackages() throws Exception {
        // A Device with only its id set shows that unset fields are left out; it serializes as
        // {"id":"2"}.
        SmartControlService.Device unknown = new SmartControlService.Device();
        unknown.id = "2";
        smartControl.updateDevices(new SmartControlService.Device[] {
                new SmartControlService.Device("1", SmartControlService.DEVICE_LIGHT, "lamp", "hall", "on"), unknown});

        JSONObject devices = saved("smart_control_devices.xiri");
        assertEquals("[{\"id\":\"1\",\"type\":\"LIGHT\",\"name\":\"lamp\",\"room\":\"hall\",\"status\":\"on\"},{\"id\":\"2\"}]",
                devices.getJSONArray("devices").toString());
        announced("UPDATE_DEVICES");
    }

    @Test
    public void updateScenesWritesTheScenesThenTellsBothPackages() throws Exception {
        smartControl.updateScenes(new String[] {"movie", "sleep"});

        assertEquals("[\"movie\",\"sleep\"]", saved("smart_control_scenes.xiri").getJSONArray("scenes").toString());
        announced("UPDATE_SCENES");
    }

    @Test
    public void updateDeviceStatusWritesAFileOfItsOwnAndSendsIdAndStatus() throws Exception {
        // "?>>" is "Pz4+" in standard Base64: the file name must take the URL-safe "Pz4-".
        smartControl.updateDeviceStatus("?>>", "off");

        // The expected name is computed with the same Base64 call rather than written out, so the
        // check follows the encoder's exact output.
        String name = "smart_control_device_status_" + Base64.encodeToString("?>>".getBytes("utf-8"), Base64.URL_SAFE) + ".xiri";
        assertEquals("[{\"id\":\"?>>\",\"status\":\"off\"}]", saved(name).getJSONArray("devices").toString());
        Intent intent = announced("UPDATE_DEVICE_STATUS");
        assertEquals("?>>", intent.getStringExtra("id"));
        assertEquals("off", intent.getStringExtra("status"));
    }

    @Test
    public void missingInputThrowsAndBroadcastsNothing() {
        try {
            smartControl.updateDevices(null);
            fail();
        } catch (AndroidRuntimeException expected) {
        }
        try {
            smartControl.updateScenes(null);
            fail();
        } catch (AndroidRuntimeException expected) {
        }
        try {
            smartControl.updateDeviceStatus(null, "on");
            fail();
        } catch (AndroidRuntimeException expected) {
        }
        // One check covers all three failed calls: none of them may have broadcast before
        // throwing.
        assertTrue(service.sent.isEmpty());
    }

    /**
     * The extras must come in name, value pairs. Each call delivers one start request through
     * onStartCommand on the same service.
     */
    private void start(String command, String action, String... extras) {
        Intent intent = new Intent().putExtra("_command", command).putExtra("_action", action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void startRequestsOfTheVoiceServiceReachTheListener() {
        start("_smart_control", "OPEN_SETTING");
        start("_smart_control", "EXECUTE", "id", "1", "cmd", "power_on", "value", "max");
        start("_smart_control", "APPLY_SCENE", "scene", "movie");
        // REBOOT is an action the Listener has no callback for, and "_other" is a command nothing
        // handles; neither may add to calls.
        start("_smart_control", "REBOOT");
        start("_other", "OPEN_SETTING");

        assertEquals(Arrays.asList("open", "1 power_on max", "scene movie"), calls);
    }

    /**
     * Installs a package with a VoiceService component that answers tv.yuyin.START, so resolving
     * that action finds this package.
     */
    private void offerService(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ShadowPackageManager packageManager = shadowOf(service.getPackageManager());
        packageManager.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".VoiceService");
        packageManager.addServiceIfNotPresent(component);
        IntentFilter filter = new IntentFilter("tv.yuyin.START");
        // SubService asks for MATCH_DEFAULT_ONLY, which matches only filters in this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForService(component, filter);
    }

    private Intent started() {
        // getNextStartedService returns null when the call started nothing.
        smartControl.startXiriService(new Intent("tv.yuyin.START"));
        return shadowOf(service.getApplication()).getNextStartedService();
    }

    @Test
    public void startXiriServicePrefersTvYuyinAndIsDroppedWhenNoPackageOffersIt() throws Exception {
        // With no package offering the action, the start request is dropped.
        assertNull(started());

        offerService("com.iflytek.xiri");
        Intent intent = started();
        assertEquals("com.iflytek.xiri", intent.getPackage());
        assertEquals(service.getPackageName(), intent.getStringExtra("packagename"));

        // Once both packages offer the action, tv.yuyin is chosen over com.iflytek.xiri.
        offerService("tv.yuyin");
        assertEquals("tv.yuyin", started().getPackage());
    }
}
