package com.pelronor;

import android.Manifest;
import android.support.v4.content.ContextCompat;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreDbgTest {
    @Test
    public void dbg() {
        MDMainActivity activity = TestApp.startRoot().get();
        MDWebview web = TestApp.rootWebview(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        System.out.println("DBG target " + activity.getApplicationInfo().targetSdkVersion);
        System.out.println("DBG w " + ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) + " r " + ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE));
        android.content.Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) System.out.println("DBG queued " + i);
        TestApp.call(web, "", "mail", "{\"recipients\":[\"a@example.com\"],\"subject\":\"S\",\"body\":\"B\",\"attachments\":[]}", null);
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) System.out.println("DBG after " + i + " " + i.getExtras());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        if (r != null) System.out.println("DBG req " + java.util.Arrays.toString(r.requestedPermissions));
    }
}
