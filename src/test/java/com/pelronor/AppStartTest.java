/*
 * Robolectric tests that take the app from the splash screen through the privacy dialog and
 * permission answers to MDMainActivity's root webview. They then drive the page bridge,
 * connectivity, push, lifecycle and shake events, and check the script the webview last ran. Some
 * state lasts beyond a single test, so the denial test clears MDConstants.apiPermissSet when it is
 * done.
 */
package com.pelronor;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensRootWindow() throws Exception {
        ActivityController<SplashActivity> splash = TestApp.launch();
        // The privacy dialog has to show first; accepting it is what leads to the permission
        // request.
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        TestApp.clickDialogText("同意");
        assertNotNull("permissions asked", shadowOf(splash.get()).getLastRequestedPermission());
        // With every permission granted, the splash goes on to install the widget and start the
        // main screen.
        TestApp.answerPermissions(splash.get(), true);

        // index.html under the release widget path shows that the widget was installed, and it is
        // also the file the root webview must load.
        File index = new File(MDFileUtil.getRealseWidgetPath(), "index.html");
        assertTrue("widget installed", index.exists());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MDMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MDMainActivity main = Robolectric.buildActivity(MDMainActivity.class, next).setup().get();
        TestApp.idle();
        String loaded = shadowOf(TestApp.rootWebview(main)).getLastLoadedUrl();
        System.out.println("root window loaded: " + loaded);
        assertEquals("file://" + index.getPath(), loaded);

        // a config without its appSetting block still opens the root window
        java.nio.file.Files.write(new File(MDFileUtil.getRealseWidgetPath(), "config.json").toPath(),
                "{\"defaultSrc\":\"index.html\"}".getBytes("UTF-8"));
        // checkVersion rereads the rewritten config before a new MDMainActivity is built from the
        // same intent, and the loaded URL must equal the first run's.
        MDConfigLoad.checkVersion();
        main = Robolectric.buildActivity(MDMainActivity.class, next).setup().get();
        assertEquals(loaded, shadowOf(TestApp.rootWebview(main)).getLastLoadedUrl());

        // the agreement is remembered: the next start asks nothing
        ShadowDialog.reset();
        // ShadowDialog.reset cleared earlier dialogs, so a null latest dialog proves this launch
        // showed none.
        TestApp.launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionsDeniedBeforeDoNotHoldTheSplash() {
        ActivityController<SplashActivity> splash = TestApp.launch();
        TestApp.clickDialogText("同意");
        // Every permission is denied here, and the second launch below must still move on.
        TestApp.answerPermissions(splash.get(), false);
        // the next start asks for none of them again, and goes on to the main screen
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Starts from the first launch were cleared, so next can only come from this second
        // launch.
        Intent next = shadowOf(TestApp.launch().get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MDMainActivity.class.getName(), next.getComponent().getClassName());
        MDConstants.apiPermissSet.clear();
    }

    @Test
    public void refusingPrivacyShowsRefusalThenExit() {
        ActivityController<SplashActivity> splash = TestApp.launch();
        // The privacy dialog is kept so it can be checked again after going back from the refusal
        // dialog.
        Dialog privacy = ShadowDialog.getLatestDialog();
        TestApp.clickDialogText("不同意");
        String refuse = RuntimeEnvironment.getApplication().getString(com.pelronor.mdmodule.R.string.permission_refuse);
        assertNotNull(TestApp.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refuse));
        TestApp.clickDialogText("返回");
        // "返回" leads back to the still-open privacy dialog without finishing. A second refusal
        // followed by "退出" is what finishes the splash.
        assertTrue(privacy.isShowing());
        assertFalse(splash.get().isFinishing());

        TestApp.clickDialogText("不同意");
        TestApp.clickDialogText("退出");
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void pageCallReachesBridgeAndCallsBack() throws Exception {
        MDWebview web = TestApp.rootWebview(TestApp.startRoot().get());
        TestApp.call(web, "", "addEventListener", "{\"name\":\"myevent\"}", "cb1");
        // a sync method returns its string to the page
        assertEquals("[\"myevent\"]", TestApp.call(web, "", "getEventList", "{}", null));
        // a main-thread method called from the page's thread runs on the main thread and calls back
        Thread page = new Thread(() -> TestApp.call(web, "", "getFocus", "{}", "cb2"));
        page.start();
        page.join();
        TestApp.idle();
        // The callback's payload is a JSON string escaped inside the script, and the assertion
        // message prints the whole script.
        assertTrue(TestApp.lastScript(web), TestApp.lastScript(web).startsWith("md.callback(\"cb2\",\"{\\\"code\\\":"));
        // an unknown module or method answers nothing
        assertNull(TestApp.call(web, "", "noSuchMethod", "{}", "cb3"));
    }

    @Test
    public void connectivityChangeSetsConnectionType() {
        MDWebview web = TestApp.rootWebview(TestApp.startRoot().get());
        // A connectivity broadcast must lead the page to run a window.md.connectionType
        // assignment.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertTrue(TestApp.lastScript(web).startsWith("window.md.connectionType='"));
    }

    @Test
    public void jpushDataReachesPageOnceLoaded() {
        TestApp.startRoot();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MDMainActivity.class)
                .setAction("jpush").putExtra("jpushData", "{\"id\":7}");
        MDMainActivity main = Robolectric.buildActivity(MDMainActivity.class, intent).setup().get();
        MDWebview web = TestApp.rootWebview(main);
        // onPageFinished is called by hand because the shadow webview never finishes a load on its
        // own, and the push data is only expected after this point.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        TestApp.idle();
        // The push extra is passed to the page function as an escaped JSON string argument.
        assertEquals("nofifycationClicked(\"{\\\"id\\\":7}\");", TestApp.lastScript(web));
    }

    @Test
    public void backgroundAndForegroundReachListeners() {
        ActivityController<MDMainActivity> main = TestApp.startRoot();
        MDWebview web = TestApp.rootWebview(main.get());
        TestApp.call(web, "", "addEventListener", "{\"name\":\"background\"}", "bg");
        TestApp.call(web, "", "addEventListener", "{\"name\":\"foreground\"}", "fg");
        // pause then stop sends the app to the background, and start then resume brings it back.
        // Each step must end with the callback registered for that event.
        main.pause().stop();
        assertTrue(TestApp.lastScript(web).startsWith("md.callback(\"bg\""));
        main.start().resume();
        assertTrue(TestApp.lastScript(web).startsWith("md.callback(\"fg\""));
    }

    @Test
    public void shakeReachesListeners() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the root activity starts, so that it exists when the
        // activity registers for sensor events.
        shadowOf(sensors).addSensor(accelerometer);
        MDWebview web = TestApp.rootWebview(TestApp.startRoot().get());
        TestApp.call(web, "", "addEventListener", "{\"name\":\"shake\"}", "sk");
        // Four readings alternate x between 40 and -40, with 9.8 on z. The last script must then
        // be the shake callback sk, carrying "root" and null.
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(System.nanoTime())
                    .setValues(new float[]{i % 2 == 0 ? 40f : -40f, 0f, 9.8f}).build());
        }
        TestApp.idle();
        assertEquals("md.callback(\"sk\",\"root\",null);", TestApp.lastScript(web));
    }
}
