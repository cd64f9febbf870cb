/*
 * Drives the engine's built-in dialog and device bridge methods through the root web view under
 * Robolectric and checks what the page would receive. Each test sends a method name and JSON
 * parameters with TestApp.call, acts on the dialog, toast, window or broadcast that the call
 * produced, then reads the last script the web view ran, which holds the md.callback for the given
 * id. startRoot runs before every test, so each test gets a fresh activity and web view.
 * callback() only sees the latest script, so each check must follow the action that produced it.
 */
package com.pelronor;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    private MDMainActivity activity;
    private MDWebview web;

    @Before
    public void startRoot() {
        activity = TestApp.startRoot().get();
        // The root web view is the page the bridge answers, so its last script is where every
        // callback below is read.
        web = TestApp.rootWebview(activity);
    }

    /** The callback script with its JSON data unescaped. */
    private String callback() {
        // Unescapes the inner quotes so assertions can match plain JSON, e.g.
        // md.callback("c1","{\"buttonIndex\":1}" becomes md.callback("c1","{"buttonIndex":1}".
        return TestApp.lastScript(web).replace("\\\"", "\"");
    }

    private void call(String method, String param, String callbackId) {
        // The empty module name is used for every built-in method here; a null callback id is
        // passed where no result is checked.
        TestApp.call(web, "", method, param, callbackId);
    }

    @Test
    public void toast() {
        // A toast gives nothing back, so only the shown text is checked; the duration value is not
        // asserted.
        call("toast", "{\"msg\":\"saved\",\"duration\":3000}", null);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmAndPromptGiveButtonIndexAndText() {
        call("confirm", "{\"title\":\"T\",\"msg\":\"sure?\",\"buttons\":[\"no\",\"yes\"]}", "c1");
        // Buttons are indexed from 0 in the order given, so clicking yes, the second one, must
        // report buttonIndex 1.
        TestApp.clickDialogText("yes");
        assertTrue(callback(), callback().startsWith("md.callback(\"c1\",\"{\"buttonIndex\":1}\""));

        call("prompt", "{\"msg\":\"name?\",\"text\":\"abc\",\"buttons\":[\"ok\",\"cancel\"]}", "p1");
        // The input field is found by its preset text abc in the dialog's view tree, then edited
        // before the click, so the callback proves the text is read at click time and not taken
        // from the parameter.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) TestApp.findText(root, "abc")).setText("xyz");
        TestApp.clickDialogText("ok");
        assertTrue(callback(), callback().contains("\"buttonIndex\":0") && callback().contains("\"text\":\"xyz\""));

        call("alert", "{\"msg\":\"hello\"}", null);
        // No buttons were given, so alert shows its default button with this label; clicking it
        // must dismiss the dialog, and no callback is expected.
        TestApp.clickDialogText("确定");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void permissionAlertShowsDecodedMessage() {
        // msg crosses the bridge Base64-encoded, and the dialog must show it decoded.
        String msg = Base64.encodeToString("use the camera".getBytes(), Base64.NO_WRAP);
        call("permissionAlert", "{\"title\":\"T\",\"msg\":\"" + msg + "\",\"buttons\":[\"知道了\"]}", null);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(TestApp.findText(root, "use the camera").isShown());
        TestApp.clickDialogText("知道了");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void actionSheetReportsCancelDestructiveAndItem() {
        String sheet = "{\"title\":\"T\",\"cancelTitle\":\"取消\",\"destructiveTitle\":\"删除\",\"buttons\":[\"a\",\"b\"]}";
        // Clicks and expected fields are paired by index: item b, the second of a and b, reports
        // buttonIndex 2, so item indexes here start at 1, while the destructive and cancel titles
        // report flags instead of an index.
        String[] clicks = {"b", "删除", "取消"};
        String[] expected = {"\"buttonIndex\":2", "\"destructiveClicked\":true", "\"cancelClicked\":true"};
        for (int i = 0; i < clicks.length; i++) {
            // A fresh callback id each round lets startsWith prove the latest script belongs to
            // this click and not to an earlier one.
            call("actionSheet", sheet, "s" + i);
            TestApp.clickDialogText(clicks[i]);
            assertTrue(callback(), callback().startsWith("md.callback(\"s" + i + "\"") && callback().contains(expected[i]));
        }
    }

    @Test
    public void progressShowsAndHides() {
        call("showProgress", "{\"content\":\"loading\"}", null);
        // The cast fails if showProgress opened any other kind of dialog; the same instance is
        // checked again after hideProgress.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        call("hideProgress", "{}", null);
        assertFalse(progress.isShowing());
    }

    @Test
    public void pickerGivesDateThenTime() {
        call("openPicker", "{\"type\":\"date_time\",\"date\":\"2020-05-06 07:08\"}", "d1");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The initial date is parsed from the date string: 2020-05-06 gives day 6.
        assertEquals(6, date.getDatePicker().getDayOfMonth());
        // DatePicker months are zero-based, so month 11 here must come back in the callback as
        // month 12.
        date.updateDate(2021, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive click's handling run, so the time dialog for the second half of
        // date_time is open before it is fetched.
        TestApp.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(21, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // Only one callback is expected, carrying both the picked date and the picked time.
        String data = callback();
        for (String part : new String[]{"\"year\":2021", "\"month\":12", "\"day\":24", "\"hour\":21", "\"minute\":30"}) {
            assertTrue(data, data.contains(part));
        }
    }

    @Test
    public void statusBarStyle() {
        View decor = activity.getWindow().getDecorView();
        call("setStatusBarStyle", "{\"style\":\"light\"}", null);
        // light sets the light-status-bar flag and dark clears it; the mask ignores every other
        // system UI visibility bit.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        call("setStatusBarStyle", "{\"style\":\"dark\"}", null);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void brightnessReturnsValueBefore() {
        // A system brightness of 51 on the 0 to 255 scale is 0.2, the value the callback must
        // report from before the change, while the requested 0.7 must land on the window
        // attributes.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        call("setBrightness", "{\"value\":0.7}", "b1");
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(callback(), callback().startsWith("md.callback(\"b1\",\"{\"value\":0.2}\""));
    }

    @Test
    public void appIconBadgeIsBroadcast() {
        // The count is sent as the string "5" and must arrive in the broadcast as the int 5.
        call("setAppIconBadge", "{\"number\":\"5\"}", null);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, so the badge intent must be the last one sent.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(5, badge.getIntExtra("badge_count", 0));
        assertEquals(activity.getPackageName(), badge.getStringExtra("badge_count_package_name"));
    }

    @Test
    public void appIconSavedAsPng() {
        call("getAppIcon", "{}", "i1");
        // Pulls the url value out of the callback and drops backslashes, which undoes escaped
        // slashes such as \/ in the path.
        String path = callback().replaceAll(".*\"url\":\"([^\"]*)\".*", "$1").replace("\\", "");
        // The icon file must exist with content, not merely be named appIcon.png.
        assertTrue(path, path.endsWith("appIcon.png") && new File(path).length() > 0);
    }
}
