/*
 * Exercises the engine's media, recording, playback, video and location bridge methods, with
 * Robolectric shadows answering for the camera, the pickers, the media store, the media player and
 * the location manager. Each test calls a method through the root web view, completes whatever
 * activity or service the call started, then parses the last md.callback script into id, data and
 * error. Setup grants the camera, audio, storage and location permissions up front, so no
 * permission request interrupts a call, and gives each test a media folder in the cache directory
 * for the files it creates. Native graphics mode gives the bitmaps written and decoded here real
 * pixels and sizes.
 */
package com.pelronor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    private MDMainActivity activity;
    private MDWebview web;
    private File dir;

    @Before
    public void startRoot() {
        activity = TestApp.startRoot().get();
        web = TestApp.rootWebview(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Every file the tests create lives under this folder in the app's cache directory.
        dir = new File(activity.getCacheDir(), "media");
        dir.mkdirs();
    }

    private void call(String method, String param, String callbackId) {
        TestApp.call(web, "", method, param, callbackId);
    }

    /** md.callback(id, data, error) as [id, data, error]. */
    private JSONArray callback() throws Exception {
        String script = TestApp.lastScript(web);
        // Cuts the md.callback( prefix and the final two characters so the arguments parse as a
        // JSON array, e.g. md.callback("m1","{}",null); becomes ["m1","{}",null].
        return new JSONArray("[" + script.substring("md.callback(".length(), script.length() - 2) + "]");
    }

    private JSONObject data(String callbackId) throws Exception {
        JSONArray cb = callback();
        // Fails on a callback for any other id, so a stale script from an earlier call cannot pass
        // as this call's result.
        assertEquals(callbackId, cb.getString(0));
        // The data argument is itself a JSON string, hence the second parse.
        return new JSONObject(cb.getString(1));
    }

    private File photo(String name) throws Exception {
        File file = new File(dir, name);
        // The 2:1 shape lets the scaling checks below tell width from height.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs whatever falls due, so the recording and
        // playback timings below pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowContentResolver.InsertStatement lastInsert() {
        // The shadow resolver records every insert in order, so the last entry is the engine's
        // most recent insert.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1);
    }

    /** The picker or camera the page's call started, answered as it would answer. */
    private Intent answer(int resultCode, Intent data) {
        // Fails if the call started no activity for a result; the result is delivered for that
        // exact intent, and the looper is idled so the engine's result handling can post its
        // callback.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        TestApp.idle();
        return started.intent;
    }

    @Test
    public void getMediaPhotosAndVideos() throws Exception {
        // camera photo, base64 asked: the camera writes the file the engine registered in the media store
        // (Robolectric's media store refuses _data as a scoped-storage app's would; this app targets 28)
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        call("getMedia", "{\"mediaType\":\"\",\"sourceType\":\"camera\",\"encodingType\":\"jpg\",\"destinationType\":\"base64\","
                + "\"quality\":60,\"targetWidth\":100,\"targetHeight\":100}", "m1");
        // The engine chooses where the camera writes: the path comes from the DATA column of its
        // media store insert, and the photo is moved there before the result so the engine finds a
        // real file.
        File shot = new File(lastInsert().getContentValues().getAsString(MediaStore.Images.Media.DATA));
        shot.getParentFile().mkdirs();
        photo(".tmp").renameTo(shot);
        // The camera answers with no data intent, so the engine must rely on the path it
        // registered.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(Activity.RESULT_OK, null).getAction());
        JSONObject result = data("m1");
        assertEquals(shot.getAbsolutePath(), result.getString("originData"));
        // Fitting 400x200 into 100x100 takes the factor 0.25 from the width, giving 100x50 and so
        // height 50.
        assertEquals(50, BitmapFactory.decodeFile(result.getString("data")).getHeight()); // 400x200 into 100x100
        // originBase64 holds the untouched file: its decoded byte count equals the file length.
        assertEquals(shot.length(), Base64.decode(result.getString("originBase64"), Base64.DEFAULT).length);

        // album photo
        File picked = photo("picked.jpg");
        call("getMedia", "{\"mediaType\":\"\",\"sourceType\":\"album\",\"encodingType\":\"png\"}", "m2");
        // The picker answers with a file uri; originData must be that file's path, and data a
        // converted copy ending in .png as encodingType asks.
        assertEquals(Intent.ACTION_PICK, answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked))).getAction());
        result = data("m2");
        assertEquals(picked.getAbsolutePath(), result.getString("originData"));
        assertTrue(result.getString("data").endsWith(".png"));

        // album video, its duration read by the player
        File video = new File(dir, "clip.mp4");
        video.createNewFile();
        // The shadow player knows this file's duration only through this registration; its 4200 ms
        // must come back unchanged.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(4200, 0));
        call("getMedia", "{\"mediaType\":\"video\",\"sourceType\":\"album\"}", "m3");
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        result = data("m3");
        assertEquals(video.getPath(), result.getString("data"));
        assertEquals(4200, result.getInt("duration"));

        // camera video
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // The provider set just above answers for every data source, because the test does not
        // know the path the engine gives the camera; its 1500 ms must come back as the duration.
        call("getMedia", "{\"mediaType\":\"video\",\"sourceType\":\"camera\"}", "m4");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, answer(Activity.RESULT_OK, null).getAction());
        assertEquals(1500, data("m4").getInt("duration"));

        // a cancelled pick gives the error callback
        call("getMedia", "{\"mediaType\":\"video\",\"sourceType\":\"album\"}", "m5");
        // RESULT_CANCELED with no data ends the pick without a file.
        answer(Activity.RESULT_CANCELED, null);
        JSONArray cancelled = callback();
        assertEquals("m5", cancelled.getString(0));
        // A null data argument with an error set is the failure shape of the callback.
        assertTrue(cancelled.isNull(1) && !cancelled.isNull(2));
    }

    @Test
    public void saveMediaAndPictureToAlbum() throws Exception {
        File image = photo("album.jpg");
        // An existing file must give status true and an image row named after the file.
        call("saveMediaToAlbum", "{\"path\":\"" + image.getPath() + "\"}", "s1");
        assertTrue(data("s1").getBoolean("status"));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastInsert().getUri());
        assertEquals("album.jpg", lastInsert().getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The base64 carries a data-URL prefix, which the engine must accept along with the
        // payload.
        String base64 = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        File out = new File(dir, "pics/saved.png");
        // path points into pics, a folder the test never creates.
        call("savePictureToAlbum", "{\"base64\":\"" + base64 + "\",\"format\":\"png\",\"quality\":90,\"path\":\"" + out.getPath() + "\"}", "s2");
        // The save answers asynchronously, so this polls up to 100 times 50 ms, about 5 s, idling
        // the looper each round, until the s2 callback appears.
        for (int i = 0; i < 100 && !TestApp.lastScript(web).contains("\"s2\""); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        // code 0 marks success, and the written file must decode with the original 30 px width.
        assertEquals(0, data("s2").getInt("code"));
        assertEquals(30, BitmapFactory.decodeFile(out.getPath()).getWidth());
        // A media scanner broadcast must have been sent for exactly the written file.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(out).equals(i.getData())));
    }

    @Test
    public void recordGivesPathAndDuration() throws Exception {
        String path = new File(dir, "voice/rec.amr").getPath();
        // The given path sits in voice, a folder the test never creates.
        call("startRecord", "{\"path\":\"" + path + "\"}", "r1");
        assertTrue(data("r1").getBoolean("status"));
        // 3000 ms of looper time must come back as a duration of 3, so the duration is counted in
        // whole seconds.
        idleFor(3000);
        // stopRecord accepts a null parameter.
        call("stopRecord", null, "r2");
        assertEquals(path, data("r2").getString("path"));
        assertEquals(3, data("r2").getInt("duration"));

        call("startRecord", null, "r3"); // no path: a new file in the audio folder
        call("stopRecord", null, "r4");
        // Without a path, the recording must land in a folder whose path contains /audio/.
        assertTrue(data("r4").getString("path").contains("/audio/"));
    }

    @Test
    public void playRepeatsThenStopsAndSetsMode() throws Exception {
        File sound = new File(dir, "a.amr");
        sound.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With repeats 2, two plays of the 1000 ms clip end at 2000 ms: at 1500 ms the callback
        // must still be missing, and at 2500 ms it must have arrived.
        call("startPlay", "{\"path\":\"" + sound.getPath() + "\",\"repeats\":2}", "p1");
        idleFor(1500);
        assertFalse(TestApp.lastScript(web).contains("\"p1\""));
        idleFor(1000);
        assertTrue(data("p1").getBoolean("status"));

        call("startPlay", "{\"path\":\"" + sound.getPath() + "\"}", "p2");
        // stopPlay ends playback before completion, so no p2 callback follows even after the
        // clip's length has passed.
        call("stopPlay", null, null);
        idleFor(2000);
        assertFalse(TestApp.lastScript(web).contains("\"p2\""));

        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the player the engine builds, so its state can be read
        // afterwards.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // repeats -1 keeps looping, and 3500 ms is already past several 1000 ms plays.
        call("startPlay", "{\"path\":\"" + sound.getPath() + "\",\"repeats\":-1}", "p3");
        idleFor(3500);
        assertTrue(player[0].isPlaying()); // endless
        // Stopped so the endless player does not run on into the checks below.
        call("stopPlay", null, null);

        File broken = new File(dir, "broken.amr");
        broken.createNewFile();
        // The shadow throws IOException when this file is set as the data source, so startPlay
        // must answer with an error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException());
        call("startPlay", "{\"path\":\"" + broken.getPath() + "\"}", "p4");
        // Read without idling: the error callback must already be present once the call returns.
        JSONArray failed = callback();
        assertEquals("p4", failed.getString(0));
        assertFalse(failed.isNull(2));

        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        // Mode 1 must switch to communication mode with the speaker off, and mode 0 back to normal
        // mode with the speaker on.
        call("setPlayMode", "{\"mode\":1}", null);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        call("setPlayMode", "{\"mode\":0}", null);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void openVideoStartsViewer() throws Exception {
        File video = new File(dir, "movie.mp4");
        video.createNewFile();
        call("openVideo", "{\"path\":\"" + video.getPath() + "\"}", "v1");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void locationFixesReachThePage() throws Exception {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // With autoStop true, updates stop after the first fix, so the second fix must leave the
        // reported latitude at 31.2.
        call("startLocation", "{\"autoStop\":true}", "l1");
        shadowOf(manager).simulateLocation(fix(31.2, 121.5));
        TestApp.idle();
        assertEquals(121.5, data("l1").getDouble("longitude"), 1e-9);
        shadowOf(manager).simulateLocation(fix(10, 20));
        TestApp.idle();
        assertEquals(31.2, data("l1").getDouble("latitude"), 1e-9); // stopped after the first fix

        // filter 5 without autoStop keeps updates running until stopLocation.
        call("startLocation", "{\"filter\":5}", "l2");
        shadowOf(manager).simulateLocation(fix(1, 2));
        idleFor(2000); // past the helper's minimum time between fixes
        shadowOf(manager).simulateLocation(fix(3, 4));
        TestApp.idle();
        assertEquals(3, data("l2").getDouble("latitude"), 1e-9); // keeps going without autoStop
        // After stopLocation, the fix at 5,6 must not reach the page.
        call("stopLocation", null, null);
        shadowOf(manager).simulateLocation(fix(5, 6));
        TestApp.idle();
        assertEquals(3, data("l2").getDouble("latitude"), 1e-9);
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each fix is stamped with the current elapsed-realtime clock, which idleFor advances
        // under Robolectric.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Stand-in for the media store as a targetSdk 28 app sees it: takes the file path of an insert. */
    public static class LegacyMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * query returns null, so nothing can be read back from this provider.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        /**
         * insert stores nothing and returns the table uri with 1 appended, which gives the engine
         * a content uri; the shadow resolver still records the inserted values that lastInsert
         * reads.
         */
        public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
