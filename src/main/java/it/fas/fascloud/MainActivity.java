/*
 * Hosts a full-screen WebView that signs in by posting stored credentials to a configurable login
 * address, then lets the page upload photos or documents and save downloads to a chosen public
 * folder. onCreate wires the system UI listener and calls MyInit, which reads preferences into
 * Glo, configures the WebView and posts the login. File uploads run from onShowFileChooser through
 * a source dialog and an external activity to onActivityResult, which answers the stored callback.
 * Downloads go from the download listener through a folder picker and onActivityResult into
 * DownloadFile, with DownloadData carrying the details between the steps. The options menu stores
 * or clears the start page and opens a settings fragment; a back press then rereads settings and
 * logs in again.
 */
package it.fas.fascloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity
{
    WebView myWebView;
    ProgressBar progress;
    /**
     * True while the settings fragment is shown; it stops focus changes from hiding the system
     * bars and is cleared on back press.
     */
    boolean settingsView;
    int touchCounter = 0;
    /**
     * Set by the system UI visibility listener when the navigation bar comes back, so the next
     * touch knows to hide the bars again.
     */
    boolean barvisible = false;
    /**
     * Page's pending file-input callback, stored by onShowFileChooser and answered from the
     * dismiss listener, the click handler's catch block or onActivityResult.
     */
    ValueCallback<Uri[]> _FilePathCallback;
    /**
     * Request codes given to startActivityForResult; onActivityResult tells the camera, document
     * and download flows apart by them.
     */
    int MYFILESELECTION = 100;
    int MYCAMERASELECTION = 101;
    int DOWNLOAD_REQUEST = 102;
    SharedPreferences _sharedPref;
    /**
     * File the camera was told to write to, kept so onActivityResult can hand it to the page.
     */
    Uri imageUri;
    /**
     * Last chooser intent; null means no activity was started, which is how the dismiss listener
     * knows it must answer the callback itself.
     */
    Intent intent;
    /**
     * Set in onCreateOptionsMenu; SetMenuVisible reads it, so it must not run before the menu
     * exists.
     */
    Menu _menu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Glo.ShowToast and the download listener go through this reference, so it is set before
        // any view work.
        Glo.mainActivity = this;
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // The bit is clear whenever the navigation bar is showing, e.g. after a swipe under
            // non-sticky immersive mode, which makes barvisible true.
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                barvisible = true;
            else
                barvisible = false;
        }
    });
        setContentView(R.layout.activity_main);
        hideSystemUI();
        MyInit();

    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in InitWebView, so the receiver does not outlive the
        // activity.
        unregisterReceiver(onComplete);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs and other activities, which may have shown the bars; the
        // settings screen keeps them visible instead.
        if (hasFocus == true && settingsView == false)
            hideSystemUI();
    }

    private void showSystemUI() {
        // Shows the system bars by clearing all the flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void hideSystemUI() {
        // Plain IMMERSIVE, not sticky: a swipe shows the bars until the app hides them again,
        // which the touch listener does.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }


    void ShowWait (boolean wait)
    {
        if (wait) {
            progress.setVisibility(View.VISIBLE);
            Log.d("fascloud", "onPageStarted !!");
        }
        else {
            progress.setVisibility(View.GONE);
            Log.d("fascloud", "onPageFinished !!");
        }
    }
    /**
     * Receives DownloadManager completion broadcasts; it only toasts and hides the progress bar
     * that DownloadFile showed.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent)
        {
            Glo.ShowToast("finish download");
            MainActivity.this.ShowWait(false);
        }
    };


    @SuppressLint("ClickableViewAccessibility")
    void InitWebView ()
    {
        myWebView =  findViewById(R.id.webview);

        myWebView.setWebViewClient(
                new WebViewClient ()
                {
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // Cancelling aborts the load on any certificate problem instead of
                        // proceeding.
                        handler.cancel();
                    }
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        ShowError ("Your Internet Connection May not be active " + "Or " +  error);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        super.onPageFinished(view, url);
                        ShowWait (false);
                        // Remembers the last finished page so SetCurrentPage can store it and
                        // About can show it.
                        Glo.currentPage = url;
                    }
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon)
                    {
                        super.onPageStarted(view, url, favicon);
                        ShowWait(true);
                   }

                }
        );


        myWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // The dialog and later onActivityResult both need the callback after this method
                // has returned.
                _FilePathCallback = filePathCallback;
                // Reset so the dismiss listener can tell whether a choice launched an activity.
                intent = null;

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // The dialog also closes after an item click, so null is sent only when no
                        // activity was started, e.g. on back, an outside tap, or no app handling
                        // the intent.
                        if (intent == null)
                            _FilePathCallback.onReceiveValue(null);
                    }
                });

                CharSequence[] options = {"Camera", "Documents"};
                builder.setItems(options, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            // which is the index into options: 0 is Camera, 1 is Documents.
                            if (which == 0) {
                                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // CreateImageFile may throw IOException, which lands in the catch
                                // below and answers the callback with null.
                                File file = CreateImageFile();
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                imageUri = Uri.fromFile(file);
                                // With no app able to handle the intent, intent is nulled so the
                                // dismiss listener answers the callback.
                                if (intent.resolveActivity(getPackageManager()) != null)
                                    startActivityForResult(intent, MYCAMERASELECTION);
                                else
                                    intent = null;
                            } else if (which == 1) {
                                intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                // Any MIME type, limited by CATEGORY_OPENABLE to content that can
                                // be opened as a stream.
                                intent.setType("*/*");
                                if (intent.resolveActivity(getPackageManager()) != null)
                                    startActivityForResult(intent, MYFILESELECTION);
                                else
                                    intent = null;
                            }

                        }catch (Exception ex){
                            Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            // In the camera branch intent is already set when CreateImageFile
                            // throws, so the dismiss listener does not answer a second time.
                            _FilePathCallback.onReceiveValue(null);

                        }
                    }
                });
                builder.setTitle("Select source");
                builder.show();
                // Returning true tells the WebView the app will deliver the result through the
                // callback.
                return  true;

            }

        });

            myWebView.setBackgroundColor(Color.BLUE);
            myWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the initial press counts; moves and releases are ignored.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        touchCounter++;
                        Log.d("fascloud", "touch " + touchCounter);
                        if (barvisible == true)
                            hideSystemUI();
                    }
                    // false leaves the event unconsumed so the WebView still scrolls and follows
                    // taps.
                    return false;
                }
            });

            myWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart (String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // The folder picker answers later in onActivityResult, so the details are parked
                // in DownloadData's static fields for DownloadFile to read.
                DownloadData.contentDisposition=contentDisposition;
                DownloadData. url=url;
                DownloadData.userAgent=userAgent;
                DownloadData. mimetype=mimetype;
                DownloadData. contentLength=contentLength;
                // guessFileName takes the name from Content-Disposition when present, otherwise
                // from the URL path, and may set the extension from the MIME type.
                DownloadData.fileName = URLUtil.guessFileName(DownloadData.url,DownloadData. contentDisposition, DownloadData.mimetype);
                // The user picks a folder tree; GetDirFromTree later accepts only one on primary
                // storage.
                final Intent intent = new Intent (Intent.ACTION_OPEN_DOCUMENT_TREE);
                Glo.mainActivity.startActivityForResult(intent, DOWNLOAD_REQUEST);
                Log.d("fascloud", "***URL:" + DownloadData.fileName);
            }
        });
        WebSettings webSettings =  myWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Matched by unregisterReceiver in onDestroy.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Last step, so the login post goes out only after the clients, listeners and settings are
        // in place.
        Login();

    }

    private File CreateImageFile() throws IOException {

        // The stamp is to the second; createTempFile still inserts a unique number before .jpg, so
        // two shots in one second do not collide.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "FASCLOUD_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return File.createTempFile(imageFileName,".jpg", storageDir);

    }


    // A tree path looks like "/tree/<volume>:<dir>"; returns the part after the first colon,
    // or null when the tree is not on primary storage, the only volume that public folders are on.
    String GetDirFromTree (String tree)
    {
        // The limit of 2 keeps later colons in the directory: /tree/primary:Download/Work gives
        // Download/Work, while /tree/home:Docs gives null.
        String[] parts = tree.split(":", 2);
        return (parts.length == 2 && parts[0].equals("/tree/primary")) ? parts[1] : null;
    }

    void DownloadFile (Uri destination)
    {
        // Shown here and hidden by onComplete, or by onActivityResult when this method throws.
        ShowWait(true);
        Log.d("fascloud", destination.getPath());
        String s = destination.getPath();
        String destDir = GetDirFromTree(s);
        if (destDir == null)
            throw new IllegalArgumentException("Cannot download to " + s);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(DownloadData.url));
        request.allowScanningByMediaScanner();
        // Keeps the system notification up after completion so the user can open the file.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //Now set our destination for the downloads manager.
        request.setDestinationInExternalPublicDir(destDir, DownloadData.fileName);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Copies the WebView's cookies for this URL so the download runs in the same logged-in
        // session as the page.
        String cookie = CookieManager.getInstance().getCookie(DownloadData.url);
        request.addRequestHeader("Cookie", cookie);
        // enqueue returns at once; completion arrives through the onComplete receiver.
        dm.enqueue(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {

        // Folder-picker results are handled on their own and never touch _FilePathCallback.
        if (requestCode == DOWNLOAD_REQUEST)
        {
            if(resultCode == Activity.RESULT_OK){
                try {
                    // The tree URI's path, not its authority, decides the target folder.
                    DownloadFile (intent.getData());
                } catch (Exception ex) {
                    ShowWait(false);
                    Glo.ShowToast(ex.getMessage());
                }
            }
            return;
        }

        // A cancelled camera or document picker still owes the page an answer, so null is sent.
        if(resultCode != Activity.RESULT_OK){
           _FilePathCallback.onReceiveValue(null);
            return;
        }
        // One element, since neither picker asks for multiple selection.
        Uri[] results = new Uri[1];
        try {
            if (requestCode == MYFILESELECTION)
            {
                results[0] = intent.getData();
                _FilePathCallback.onReceiveValue(results);
            }
            else if (requestCode == MYCAMERASELECTION)
            {
                // The camera wrote to the file chosen before launch, so that saved URI is
                // returned.
                results[0] = imageUri;
                _FilePathCallback.onReceiveValue(results);
            }

        }
        catch (Exception ex)
        {
            Glo.ShowToast(ex.getMessage());
        }
    }

    static String FormEncode (String value)
    {
        try {
            // e.g. a b&c becomes a+b%26c, so separators inside a value cannot split the form
            // fields.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a required charset on every Java platform, so this fallback is not expected
            // to run.
            return value;
        }
    }

    void Login ()
    {
        // defaultUrl goes along as the url field; it stays empty unless SetCurrentPage stored a
        // page.
        String postData = String.format("submit=1&user=%s&password=%s&url=%s", FormEncode(Glo.user), FormEncode(Glo.password), FormEncode(Glo.defaultUrl));
        try {
            Log.d("fascloud", "login user=" + Glo.user);
            // postUrl expects a form-urlencoded body; the resulting page and any load errors come
            // back through the WebViewClient.
            myWebView.postUrl(Glo.url, postData.getBytes());
        }catch (Exception ex){}
    }
    void InitTitle ()
    {
        setTitle ("FasCloud " + Glo.version + " by Example Software Ltd");
    }
    void InitReadSettings ()
    {
        // Values land in Glo statics so Login and the page callbacks can read them.
        _sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Glo.user = _sharedPref.getString("edittext_user", "");
        Glo.password = _sharedPref.getString("edittext_password", "");
        Glo.defaultUrl = _sharedPref.getString("defaulturl", "");
        Glo.url = _sharedPref.getString("edittext_url", Glo.LOGINURL);
        // A value without a scheme is taken as a host name: it replaces the scheme and host of
        // LOGINURL with https and that host, keeping the path.
        if ((Glo.url.startsWith("http") == false) && (Glo.url.length() > 0))
            Glo.url = Glo.LOGINURL.replace("https://net.vendor.example", "https://" + Glo.url);
        // An empty stored address falls back to the built-in login URL.
        if (Glo.url.equals(""))
            Glo.url = Glo.LOGINURL;
        // The toast shows any non-default address, so the user sees which server is in use.
        if (Glo.url.equals(Glo.LOGINURL) == false)
            Glo.ShowToast(Glo.url);
    }


    void MyInit ()
    {
        // Settings are read first because InitWebView ends by calling Login with the Glo values.
        InitReadSettings();
        InitWebView ();
        InitTitle();
        InitWait();
    }

    void InitWait ()
    {
        progress = findViewById(R.id.progressBar);
    }

    void ShowError (String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

    }

    void Show (String msg)
    {
    }

    void ShowSettings ()
    {
        // Set before showSystemUI so onWindowFocusChanged does not hide the bars again.
        settingsView = true;
        showSystemUI();
        // Menu items stay hidden while settings are shown; onBackPressed shows them again.
        SetMenuVisible(false);
        // The fragment covers the whole content view, and the back-stack entry lets a back press
        // remove it.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).addToBackStack("settings").commit();
    }
    void Exit ()
    {
        finish();
    }

    void Reload ()
    {
        // Rereading first lets a changed user, password or address take effect in the new login.
        InitReadSettings();
        Login();
    }

    void SetMenuVisible (boolean visible)
    {
        // Walks every item of _menu, which onCreateOptionsMenu must already have set.
        for (int i = 0; i < _menu.size(); i++) {
            MenuItem item = _menu.getItem(i);
            item.setVisible(visible);
        }
    }
    @Override
    public void onBackPressed() {
        // Runs on every back press, not only after settings: super pops the fragment or finishes
        // the activity, then the rest restores full-screen mode and logs in again.
        super.onBackPressed();
        settingsView = false;
        SetMenuVisible(true);
        hideSystemUI();
        Reload();
    }

    void ClearCurrentPage ()
    {
        SharedPreferences.Editor editor = _sharedPref.edit();
        editor.putString("defaulturl", "");
        // commit writes synchronously, so the next Reload sees the cleared value.
        editor.commit();
    }

    void SetCurrentPage ()
    {
        SharedPreferences.Editor editor = _sharedPref.edit();
        // Stores the last finished page; Login sends it as the url field on the next start or
        // Reload.
        editor.putString("defaulturl", Glo.currentPage);
        editor.commit();
    }

    void About ()
    {
        Toast.makeText(this, String.format("FasCloud client by Example Software Ltd\r\n%s",Glo.currentPage), Toast.LENGTH_LONG).show();
    }


    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean ret = false;
        Show(item.toString());
        switch (item.getItemId())
        {
            case R.id.setcurrent:
                ret = true;
                SetCurrentPage();
                break;
            case R.id.exit:
                ret = true;
                Exit();
                break;
            case R.id.settings:
                ret = true;
                ShowSettings();
                break;
            case R.id.reload:
                ret = true;
                Reload();
                break;
            case R.id.clearcurrent:
                ret = true;
                ClearCurrentPage();
                break;

            case R.id.about:
                ret = true;
                About();
                break;

            default:
                // Ids not handled here go to the framework default.
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Kept for SetMenuVisible.
        _menu = menu;
        getMenuInflater().inflate(R.menu.optionsmenu, menu);
        // Returning true makes the menu show.
        return true;
    }

}
