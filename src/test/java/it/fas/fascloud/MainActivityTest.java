/*
 * Drives MainActivity under Robolectric and checks it through its WebView, menu, toasts and the
 * intents it starts. The tests cover the login form it posts from saved settings, page progress
 * and errors, system bars kept hidden, file-chooser results handed back to the page, downloads
 * routed into a chosen public folder, and a settings fragment. Settings must be saved before
 * start(), because the login is posted while the activity is being set up. PostRecordingWebView
 * replaces postUrl so each test can read what was posted. idle() drains the main looper after
 * dialogs and broadcasts so their effects can be asserted. ShadowActivity feeds back results for
 * the intents the activity starts.
 */
package it.fas.fascloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostRecordingWebView.class)
public class MainActivityTest {

    /** Robolectric's WebView does not record postUrl: this shadow does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Holds only the latest postUrl call, since each call overwrites both fields; they stay
         * null until the activity posts something.
         */
        String postedUrl;
        String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decoded with the platform default charset; the form bodies asserted here are plain
            // ASCII after URL-encoding, so they compare as written.
            postedBody = new String(postData);
        }
    }

    /**
     * Stands in for the page's file-chooser callback; called separates "delivered null" from "not
     * delivered yet".
     */
    static class Received implements ValueCallback<Uri[]> {
        boolean called;
        Uri[] value;

        public void onReceiveValue(Uri[] value) {
            called = true;
            this.value = value;
        }
    }

    /**
     * commit() writes synchronously, so a start() or reload right after it reads the new value.
     */
    static void saveSetting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    static MainActivity start() {
        // setup() takes the activity through create, start and resume, so the login post has
        // already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static PostRecordingWebView web(MainActivity activity) {
        // The cast holds only because @Config installs PostRecordingWebView as the shadow of every
        // WebView.
        return (PostRecordingWebView) shadowOf(activity.myWebView);
    }

    static boolean barsHidden(Activity activity) {
        // Both flags must be set: with only FULLSCREEN set, the AND gives FULLSCREEN, which
        // differs from hidden, so the result is false.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & hidden) == hidden;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as showing a dialog or delivering a
        // broadcast, before the test asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the page's file chooser, picks item (or dismisses it when -1) and returns what the page gets. */
    static Received choose(MainActivity activity, int item) {
        Received received = new Received();
        // The params argument is null, so the activity's chooser must work without
        // FileChooserParams and show its own dialog.
        web(activity).getWebChromeClient().onShowFileChooser(activity.myWebView, received, null);
        idle();
        // In these tests item 0 is the camera and item 1 is the document picker; -1 dismisses the
        // dialog instead of picking.
        if (item < 0)
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        else
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return received;
    }

    /** Document and camera apps are the host's: the test registers one for the action. */
    static void registerApp(String action, String type) throws Exception {
        // The action string doubles as the class name, so each action registered gets its own
        // component.
        ComponentName app = new ComponentName("host.app", action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Intent resolution requires the filter to hold every category the intent carries, and the
        // document intent asked for carries OPENABLE.
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        if (type != null)
            filter.addDataType(type);
        // The component is added before its filter so the filter has an activity to attach to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void startsFullScreenAndPostsTheLoginForm() {
        // The space and the & and = check form encoding: the space becomes +, & becomes %26 and =
        // becomes %3D in the posted body.
        saveSetting("edittext_user", "ann lee");
        saveSetting("edittext_password", "p&ss=1");
        saveSetting("edittext_url", "localhost:8080");
        MainActivity activity = start();

        assertEquals("FasCloud 1.8 by Example Software Ltd", activity.getTitle().toString());
        assertTrue(barsHidden(activity));
        assertEquals("https://localhost:8080/fascloud/loginaction.php", web(activity).postedUrl);
        // url= is empty because no current page has been saved as the default.
        assertEquals("submit=1&user=ann+lee&password=p%26ss%3D1&url=", web(activity).postedBody);
        // A custom server makes the activity toast the login URL; with no server setting, no toast
        // is shown.
        assertEquals("https://localhost:8080/fascloud/loginaction.php", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverSettingPicksTheLoginUrlAtEachReload() {
        MainActivity activity = start();
        // With no server setting the form goes to Glo.LOGINURL.
        assertEquals(Glo.LOGINURL, web(activity).postedUrl);
        assertEquals(0, ShadowToast.shownToastCount());

        // A full URL with a scheme is posted to as it stands, and the reload menu item rereads the
        // setting.
        saveSetting("edittext_url", "https://localhost/own/login.php");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.reload));
        assertEquals("https://localhost/own/login.php", web(activity).postedUrl);

        // An empty setting falls back to Glo.LOGINURL, the same as an unset one.
        saveSetting("edittext_url", "");
        shadowOf(activity).clickMenuItem(R.id.reload);
        assertEquals(Glo.LOGINURL, web(activity).postedUrl);
    }

    @Test
    public void pageFeedbackSpinnerErrorsAndBars() {
        MainActivity activity = start();
        WebViewClient client = web(activity).getWebViewClient();
        // Starting a page shows the spinner; finishing hides it and stores the URL in
        // Glo.currentPage.
        client.onPageStarted(activity.myWebView, "http://localhost/files.php", null);
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        client.onPageFinished(activity.myWebView, "http://localhost/files.php");
        assertEquals(View.GONE, activity.progress.getVisibility());
        assertEquals("http://localhost/files.php", Glo.currentPage);

        // The request is null; only the error code matters here, and ERROR_HOST_LOOKUP brings up
        // the connection toast.
        client.onReceivedError(activity.myWebView, null, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your Internet Connection May not be active"));
        final boolean[] cancelled = {false};
        // The SslError is null; the client must cancel the load rather than proceed, which the
        // flag records.
        client.onReceivedSslError(activity.myWebView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);

        View decor = activity.getWindow().getDecorView();
        // Showing the bars first proves the later touch is what hides them again.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        // A single ACTION_DOWN at (1, 1) on the WebView is enough to hide the bars.
        activity.myWebView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(barsHidden(activity));
    }

    @Test
    public void uploadHandsThePageTheChosenDocumentOrPhoto() throws Exception {
        // Both chooser targets must resolve, or the activity would have no app to start for them.
        registerApp(Intent.ACTION_GET_CONTENT, "*/*");
        registerApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        // Item 1 starts a document picker; the Uri returned in its result data reaches the page as
        // the one element of the array.
        Received document = choose(activity, 1);
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        assertTrue(asked.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri chosen = Uri.parse("content://host.app/doc/7");
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(chosen, document.value[0]);

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The camera path creates its output file in the public Downloads folder, so the folder
        // must exist first.
        downloads.mkdirs();
        // Item 0 creates an empty file named FASCLOUD_, eight digits, _, six digits, _, a suffix
        // and .jpg, and passes its Uri as EXTRA_OUTPUT.
        Received photo = choose(activity, 0);
        asked = shadow.getNextStartedActivityForResult().intent;
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(output.getPath());
        assertTrue(file.exists() && file.getName().matches("FASCLOUD_\\d{8}_\\d{6}_.*\\.jpg"));
        assertEquals(downloads, file.getParentFile());
        // The camera returns no data intent, so the page gets the EXTRA_OUTPUT Uri instead.
        shadow.receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals(output, photo.value[0]);
    }

    @Test
    public void dismissedOrCancelledChooserHandsThePageNull() throws Exception {
        registerApp(Intent.ACTION_GET_CONTENT, "*/*");
        MainActivity activity = start();

        // Dismissing the dialog delivers null at once.
        Received dismissed = choose(activity, -1);
        assertTrue(dismissed.called);
        assertNull(dismissed.value);

        // After picking an app, nothing is delivered until the result arrives, and a cancelled
        // result delivers null.
        Received cancelled = choose(activity, 1);
        assertFalse(cancelled.called);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.called);
        assertNull(cancelled.value);
    }

    @Test
    public void downloadGoesToTheChosenFolderWithTheCookie() {
        MainActivity activity = start();
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        String url = "http://localhost/fascloud/get.php?id=3";
        // The cookie stored for the download URL must be copied into the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=42");
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary:Download");
        // The request count accumulates, so the expected values are 0 after the cancelled pass and
        // 1 after the OK pass.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // The file name comes from the Content-Disposition header, here report.pdf.
            web(activity).getDownloadListener().onDownloadStart(url, "agent",
                    "attachment; filename=\"report.pdf\"", "application/pdf", 1234);
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.getAction());
            shadowOf(activity).receiveResult(asked, result, new Intent().setData(tree));
            assertEquals(result == Activity.RESULT_OK ? 1 : 0, shadowOf(dm).getRequestCount());
        }

        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        // The tree primary:Download maps to the public Downloads directory, plus the file name.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf"),
                new File(shadowOf(request).getDestination().getPath()));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        // The spinner stays visible while the download runs.
        assertEquals(View.VISIBLE, activity.progress.getVisibility());

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Lets the completion receiver run before its toast and the hidden spinner are asserted.
        idle();
        assertEquals("finish download", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.progress.getVisibility());

        // No colon, another volume, a folder that is not a public one: nothing is saved, and the user is told.
        for (String folder : new String[] {"downloads", "1234-5678:Download", "primary:Download/fas"}) {
            // With no Content-Disposition header the folder is still asked for, so each rejected
            // folder is reached.
            web(activity).getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 1234);
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                    "content://com.android.externalstorage.documents/tree/" + folder)));
            // Stays 1 from the earlier accepted download, proving none of these folders queued a
            // request.
            assertEquals(1, shadowOf(dm).getRequestCount());
            // For "downloads" indexOf gives -1, so substring(0) checks the whole name; for
            // "primary:Download/fas" it checks "Download/fas".
            assertTrue(ShadowToast.getTextOfLatestToast().contains(folder.substring(folder.indexOf(':') + 1)));
            assertEquals(View.GONE, activity.progress.getVisibility());
        }
    }

    @Test
    public void currentPageBecomesDefaultAndIsPostedAtReload() {
        MainActivity activity = start();
        web(activity).getWebViewClient().onPageFinished(activity.myWebView, "http://localhost/dir.php?d=2");
        // setcurrent saves the last finished page as the default, and reload then posts it
        // URL-encoded as url, with user and password empty.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.setcurrent));
        shadowOf(activity).clickMenuItem(R.id.reload);
        assertEquals("submit=1&user=&password=&url=http%3A%2F%2Flocalhost%2Fdir.php%3Fd%3D2", web(activity).postedBody);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.clearcurrent));
        // Clearing stores an empty string rather than removing the key; a removed key would return
        // the null default.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("defaulturl", null));
    }

    @Test
    public void aboutToastsTheCurrentPageAndExitFinishes() {
        MainActivity activity = start();
        web(activity).getWebViewClient().onPageFinished(activity.myWebView, "http://localhost/home.php");
        shadowOf(activity).clickMenuItem(R.id.about);
        // The about toast ends with the current page's URL.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("http://localhost/home.php"));
        assertFalse(activity.isFinishing());
        // exit finishes the activity.
        shadowOf(activity).clickMenuItem(R.id.exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsScreenEditsTheLoginAndBackLogsIn() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.settings);
        // Runs the pending fragment transaction so PrefsFragment is in the content view.
        idle();
        PrefsFragment prefs = (PrefsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // While settings are shown, the reload item is hidden and the system bars are visible.
        assertFalse(activity._menu.findItem(R.id.reload).isVisible());
        assertFalse(barsHidden(activity));
        EditTextPreference password = (EditTextPreference) prefs.findPreference("edittext_password");
        // The password entry is masked text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                password.getEditText().getInputType());
        assertEquals("Server", prefs.findPreference("edittext_url").getTitle());
        ((EditTextPreference) prefs.findPreference("edittext_user")).setText("carol");

        // Leaving settings restores the menu and hidden bars, then logs in again with the user
        // just set.
        activity.onBackPressed();
        assertTrue(activity._menu.findItem(R.id.reload).isVisible());
        assertTrue(barsHidden(activity));
        assertEquals("submit=1&user=carol&password=&url=", web(activity).postedBody);
    }
}
