package com.pelronor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDSharedPreference;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * The controller is kept so that a test can deliver a new intent, as the notification click
     * does.
     */
    private ActivityController<MDMainActivity> controller;
    private MDMainActivity activity;
    private MDWebview web;

    @Before
    public void startRoot() {
        controller = TestApp.startRoot();
        activity = controller.get();
        web = TestApp.rootWebview(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        // Each call removes one started intent, and the loop ends when the queue returns null.
        while (nextStarted() != null) {
            // drops what the start launched
        }
    }

    /**
     * MDFileUtil's folder (static) is the first test's of this JVM, FileProvider's roots (cached) those of the app
     * that first used it: the FileProvider is made to read this app's roots, and files go in this app's files dir.
     */
    private File providedFile(String name) throws Exception {
        // sCache is FileProvider's static map of roots. Clearing it makes the next lookup build
        // roots from this activity.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return new File(activity.getFilesDir(), name);
    }

    private static String fsPath(File file) {
        return "fs://" + new File(MDFileUtil.getAppSdcardPath()).toPath().relativize(file.toPath());
    }

    private String call(String method, String param, String callbackId) {
        return TestApp.call(web, "", method, param, callbackId);
    }

    /** The callback script with its JSON data unescaped. */
    private String callback() {
        return TestApp.lastScript(web).replace("\\\"", "\"");
    }

    private Intent nextStarted() {
        // Each call takes the oldest intent still in the shadow's queue, so tests read intents in
        // the order they were started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created first, so nested names such as apk/new.apk can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void prefsSetGetRemove() {
        // setPrefs answers with the value it stored.
        assertEquals("v1", call("setPrefs", "{\"key\":\"k1\",\"value\":\"v1\"}", null));
        call("setPrefs", "{\"key\":\"k2\",\"value\":{\"a\":1}}", null);
        assertEquals("v1", call("getPrefs", "{\"key\":\"k1\"}", null));
        // An object value comes back as its JSON text.
        assertEquals("{\"a\":1}", call("getPrefs", "{\"key\":\"k2\"}", null));
        call("removePrefs", "{\"key\":\"k1\"}", null);
        assertNull(call("getPrefs", "{\"key\":\"k1\"}", null));
        // A null parameter removes the other keys too, as the missing k2 shows.
        call("removePrefs", null, null);
        assertNull(call("getPrefs", "{\"key\":\"k2\"}", null));
    }

    @Test
    public void databaseOpenExecuteSelectTransactionClose() {
        String db = "{\"name\":\"shop\",\"path\":\"fs://db/shop.db\"}";
        assertEquals("{\"status\":true}", call("openDatabase", db, null));
        assertTrue(new File(MDFileUtil.getAppSdcardPath() + "/db/shop.db").exists());
        String sql = "{\"name\":\"shop\",\"sql\":\"%s\"}";
        assertEquals("{\"status\":true}", call("executeSql", String.format(sql, "CREATE TABLE item(id INTEGER, name TEXT)"), null));
        call("transaction", "{\"name\":\"shop\",\"operation\":\"begin\"}", null);
        call("executeSql", String.format(sql, "INSERT INTO item VALUES(1, 'pen')"), null);
        // The rollback throws away row 1, so only row 2 is left for the select below.
        assertEquals("{\"status\":true}", call("transaction", "{\"name\":\"shop\",\"operation\":\"rollback\"}", null));
        // With callback id e1, the answer also goes to the page as a script.
        call("executeSql", String.format(sql, "INSERT INTO item VALUES(2, 'ink')"), "e1");
        assertTrue(callback(), callback().startsWith("md.callback(\"e1\",\"{\"status\":true}\""));
        String rows = call("selectSql", String.format(sql, "SELECT * FROM item"), null);
        // The rows are a JSON array inside a string value, which is why their quotes stay escaped.
        assertTrue(rows, rows.contains("\"status\":true") && rows.contains("[{\\\"id\\\":2,\\\"name\\\":\\\"ink\\\"}]"));
        // SQL that fails answers with status false.
        assertTrue(call("executeSql", String.format(sql, "INSERT INTO missing VALUES(1)"), null).contains("\"status\":false"));

        assertEquals("{\"status\":true}", call("closeDatabase", "{\"name\":\"shop\"}", null));
        // Closing a database removes its entry from the static dbMap.
        assertFalse(MDConstants.dbMap.containsKey("shop"));
        // the asynchronous forms answer through the callback; without a path the database goes to the db folder
        call("openDatabaseAsyn", "{\"name\":\"logs\"}", "o1");
        assertTrue(callback(), callback().startsWith("md.callback(\"o1\",\"{\"status\":true}\""));
        assertTrue(new File(MDFileUtil.getDBBaseFile(activity), "logs.db").exists());
        call("closeDatabaseAsyn", "{\"name\":\"logs\"}", "c1");
        assertTrue(callback(), callback().startsWith("md.callback(\"c1\",\"{\"status\":true}\""));
    }

    @Test
    public void filePathsCopyAndUnzip() throws Exception {
        assertEquals(MDFileUtil.getAppSdcardPath() + "/a/b.txt", call("getSchemeURLRealPath", "{\"url\":\"fs://a/b.txt\"}", null));
        assertEquals(activity.getCacheDir().getPath() + "/c.txt", call("getSchemeURLRealPath", "{\"url\":\"cache://c.txt\"}", null));

        write(new File(MDFileUtil.getAppSdcardPath(), "src.txt"), "hello");
        // The copy answers later. The loop checks up to 100 times, 20 ms apart, running
        // main-looper tasks until a script mentions f1.
        call("getSystemFilePath", "{\"filePath\":\"fs://src.txt\",\"fileName\":\"out.txt\"}", "f1");
        for (int i = 0; i < 100 && !String.valueOf(TestApp.lastScript(web)).contains("f1"); i++) {
            Thread.sleep(20);
            TestApp.idle();
        }
        File copy = new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + "/file/out.txt");
        // Slashes arrive escaped as \/ in the callback and are unescaped before the path is
        // compared.
        assertTrue(callback(), callback().replace("\\\\/", "/").contains("\"path\":\"" + copy.getPath() + "\""));
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        File zip = new File(MDFileUtil.getAppSdcardPath(), "w.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("page/index.html"));
        out.write("<p>new</p>".getBytes("UTF-8"));
        out.close();
        call("unZip", "{\"sourcePath\":\"fs://\",\"fileName\":\"w.zip\"}", "z1");
        assertTrue(callback(), callback().startsWith("md.callback(\"z1\",\"{\"code\":0"));
        assertTrue(new File(MDFileUtil.getRealseWidgetPath(), "page/index.html").exists());
    }

    @Test
    public void deviceInfo() throws Exception {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        assertEquals("860000000000001", call("deviceId", "", null));
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setImei("860000000000002");
        // from the page's own thread: the answer waits for the main thread to fill it
        java.util.concurrent.FutureTask<String> page = new java.util.concurrent.FutureTask<>(() -> call("devices", "", null));
        new Thread(page).start();
        while (!page.isDone()) {
            TestApp.idle();
        }
        String devices = page.get();
        assertTrue(devices, devices.contains("\"imei\":\"860000000000002\"") && devices.contains("\"imsi\":\"460001234567890\""));
        String uuid = call("getDeviceByUUId", "", null);
        // The UUID has 32 characters and is the same on a second call.
        assertEquals(32, uuid.length());
        assertEquals(uuid, call("getDeviceByUUId", "", null));
        // Setting development_settings_enabled to 1 makes isDeveloperModel answer true. The adb
        // setting is left unset, and isAdbEnable answers false.
        Settings.Secure.putInt(activity.getContentResolver(), "development_settings_enabled", 1);
        assertEquals("true", call("isDeveloperModel", "", null));
        assertEquals("false", call("isAdbEnable", "", null));
        call("getApn", "", "a1");
        assertTrue(callback(), callback().startsWith("md.callback(\"a1\",\"{\"code\":0"));

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, the answer is false, and isJumpSetting opens
        // the location settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("false", call("locationServicesEnabled", "{\"isJumpSetting\":true}", null));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    /** Answers the permission dialog and ends the request, as the platform does, so that the next one shows. */
    private void answerPermissions(boolean granted) {
        TestApp.answerPermissions(activity, granted);
        // Without this reset, the activity would still see a request as pending and would drop the
        // next one in the same test.
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
    }

    @Test
    public void phoneStateAnswersAfterThePermissionDialog() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setImei("860000000000002");
        // Denying the permission makes deviceId wait for the dialog's answer and then reply
        // through i1.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        call("deviceId", "", "i1");
        answerPermissions(true);
        assertTrue(callback(), callback().startsWith("md.callback(\"i1\",\"860000000000001\""));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        call("devices", "", "d1");
        answerPermissions(true);
        assertTrue(callback(), callback().startsWith("md.callback(\"d1\"") && callback().contains("\"imei\":\"860000000000002\""));
        // a value set while the permission is refused is still kept
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        call("setPrefs", "{\"key\":\"k\",\"value\":\"v\"}", null);
        answerPermissions(false);
        // A refusal is recorded in the static set, and removing it here keeps it from reaching
        // other tests.
        MDConstants.apiPermissSet.remove(Manifest.permission.READ_PHONE_STATE);
        assertEquals("v", call("getPrefs", "{\"key\":\"k\"}", null));
    }

    @Test
    public void appsInstallOpenCheckRestartClose() throws Exception {
        File apk = providedFile("apk/new.apk");
        write(apk, "apk");
        call("installApp", "{\"appUri\":\"" + fsPath(apk) + "\"}", null);
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + activity.getPackageName() + ".fileProvider/files/apk/new.apk", install.getDataString());

        // A uri is opened as the intent's data and answers status true. A bundle that is not
        // installed answers false.
        call("openApp", "{\"uri\":\"https://127.0.0.1/app\"}", "op1");
        assertEquals("https://127.0.0.1/app", nextStarted().getDataString());
        assertTrue(callback(), callback().startsWith("md.callback(\"op1\",\"{\"status\":true}\""));
        call("openApp", "{\"appBundle\":\"com.example.none\"}", "op2");
        assertTrue(callback(), callback().startsWith("md.callback(\"op2\",\"{\"status\":false}\""));
        assertEquals("true", call("appIsInstalled", "{\"appBundle\":\"" + activity.getPackageName() + "\"}", null));
        assertEquals("false", call("appIsInstalled", "{\"appBundle\":\"com.example.none\"}", null));

        // setAppResult puts the text of its parameter in the result intent's result extra.
        call("setAppResult", "{\"ok\":1}", null);
        assertEquals("{\"ok\":1}", shadowOf(activity).getResultIntent().getStringExtra("result"));
        call("rebootApp", "", null);
        Intent restart = nextStarted();
        // rebootApp starts an intent with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        call("moveTaskToBack", "", null);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        call("closeApp", "", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localNotificationPostedClickedCancelled() {
        // The listener is registered under n0, and clicks on a notification are reported to that
        // id.
        call("addEventListener", "{\"name\":\"notifyclicked\"}", "n0");
        // sendLocalNotification answers with the notification id as text.
        int id = Integer.parseInt(call("sendLocalNotification", "{\"title\":\"T\",\"content\":\"C\",\"extra\":\"order-7\"}", null));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(id);
        assertEquals("T", shadowOf(notification).getContentTitle().toString());

        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MDConstants.ACTON_SENDLOACALNOTIFICATION, click.getAction());
        // Sending the pending intent's saved intent to the activity stands for a click. The idle
        // lets the page get the extra order-7.
        controller.newIntent(click);
        TestApp.idle();
        assertTrue(callback(), callback().contains("\"n0\"") && callback().contains("order-7"));

        // The id to cancel is passed under an empty key.
        call("cancelLocalNotification", "{\"\":" + id + "}", null);
        assertNull(shadowOf(nm).getNotification(id));
    }

    @Test
    public void callSmsMail() throws Exception {
        // call opens the dialer and does not place the call itself.
        call("call", "{\"number\":\"10086\"}", null);
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

        // Without silent, sms opens a compose screen addressed smsto: with the text in sms_body.
        call("sms", "{\"numbers\":[\"10086\"],\"text\":\"hi\"}", null);
        Intent compose = nextStarted();
        assertEquals("smsto:10086", compose.getDataString());
        assertEquals("hi", compose.getStringExtra("sms_body"));
        // With silent, the message goes through SmsManager directly, and status true is sent to
        // s1.
        call("sms", "{\"silent\":true,\"numbers\":[\"10086\"],\"text\":\"silent hi\"}", "s1");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10086", sent.getDestinationAddress());
        assertEquals("silent hi", sent.getText());
        assertTrue(callback(), callback().startsWith("md.callback(\"s1\",\"{\"status\":true}\""));

        File doc = providedFile("doc.txt");
        write(doc, "doc");
        call("mail", "{\"recipients\":[\"a@example.com\"],\"subject\":\"S\",\"body\":\"B\",\"attachments\":[\"" + fsPath(doc) + "\"]}", null);
        // The mail intent arrives wrapped in EXTRA_INTENT. Its attachments are turned into content
        // URIs.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("a@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("content://" + activity.getPackageName() + ".fileProvider/files/doc.txt",
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString());
    }

    @Test
    public void forwardToSettings() {
        // forwardToSettings opens this package's details page and answers code 0.
        call("forwardToSettings", "", "st1");
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(callback(), callback().startsWith("md.callback(\"st1\",\"{\"code\":0"));
    }

    @Test
    public void apiPermissions() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // CAMERA is denied, so the answer is code -1 and names that permission.
        call("checkApiPermiss", "{\"type\":[\"STORAGE\",\"CAMERA\"]}", "k1");
        assertTrue(callback(), callback().contains("\"code\":-1") && callback().contains("android.permission.CAMERA"));
        // An unknown type gives -3. CONTACTS, and READ_CONTACTS passed as a raw permission, both
        // give -2.
        call("checkApiPermiss", "{\"type\":[\"NOSUCH\"]}", "k2");
        assertTrue(callback(), callback().contains("\"code\":-3"));
        call("checkApiPermiss", "{\"type\":[\"CONTACTS\"]}", "k3");
        assertTrue(callback(), callback().contains("\"code\":-2"));
        call("checkApiPermiss", "{\"permissList\":[\"android.permission.READ_CONTACTS\"]}", "k4");
        assertTrue(callback(), callback().contains("\"code\":-2"));

        call("requireApiPermiss", "{\"type\":[\"CAMERA\"]}", "r1");
        // Refusing the dialog answers status false and also writes the permission to the
        // apiPermiss preference.
        TestApp.answerPermissions(activity, false);
        assertTrue(callback(), callback().contains("\"status\":false") && callback().contains("android.permission.CAMERA"));
        assertTrue(MDSharedPreference.getData(activity, "apiPermiss").contains("android.permission.CAMERA"));

        // Type 0 adds RECORD_AUDIO and type 2 removes CAMERA. Type 1 reads the list back, and only
        // RECORD_AUDIO is left in it.
        call("setNotRequireApiPermiss", "{\"type\":0,\"permissList\":[\"android.permission.RECORD_AUDIO\"]}", "n1");
        call("setNotRequireApiPermiss", "{\"type\":2,\"permissList\":[\"android.permission.CAMERA\"]}", "n2");
        call("setNotRequireApiPermiss", "{\"type\":1}", "n3");
        assertTrue(callback(), callback().contains("[\"android.permission.RECORD_AUDIO\"]"));
        // the denied set is read back at the next start
        MDConstants.apiPermissSet.clear();
        // init() reads the stored set back into apiPermissSet, as happens at the next start.
        SdkInitializer.getInstance().init(activity.getApplication());
        assertTrue(MDConstants.apiPermissSet.contains("android.permission.RECORD_AUDIO"));
        // RECORD_AUDIO is removed again, so the stored and static sets do not carry it into other
        // tests.
        call("setNotRequireApiPermiss", "{\"type\":2,\"permissList\":[\"android.permission.RECORD_AUDIO\"]}", "n4");
    }
}
