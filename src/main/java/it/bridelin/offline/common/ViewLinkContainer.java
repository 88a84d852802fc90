/*
 * Hosts one or more OfflineWebView pages for reading saved or online links, and hands downloaded
 * files to outside viewer apps. onCreate builds the first view from the launching intent.
 * addNewView adds further views, and selectView swaps which one sits in the linearWebView layout.
 * currentWebView is the shared pointer that the key, menu and lifecycle handlers act on; goBack
 * tears it down and falls back to the last remaining view or finishes, returning a result for the
 * search and credentials actions. The LinkDatabase is opened in onCreate, closed and nulled in
 * onPause, and reopened in onResume.
 */
package it.bridelin.offline.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.util.ChoiceDialog;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.DialogHelper;
import it.bridelin.offline.common.util.InputCallback;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offlinepro.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Implements InputCallback so that input dialogs started here through DialogHelper report back to
 * onResult; input mode 7 is the recording-name prompt raised by the record menu item.
 */
@SuppressLint("NewApi")
public class ViewLinkContainer extends Activity implements InputCallback {

    /**
     * Opened in onCreate and onResume, then closed and set to null in onPause, so it is null while
     * the activity is paused.
     */
    public LinkDatabase fileList;

    /**
     * Null until onCreateOptionsMenu runs; it is kept so that later handlers can show or hide
     * single items such as record, download or select view.
     */
    public Menu optionsMenu;

    /**
     * Released by dismissProgressDialog on pause, stop and destroy.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Read from a preference in onCreate. 1 locks the screen to portrait, and any other nonzero
     * value requests landscape; onConfigurationChanged also forces the reported orientation, but
     * only for 1 and 2.
     */
    private int linkLayoutMode = 0;
    /**
     * "S" makes the volume keys page up and down, "L" scrolls 20 pixels per press, and any other
     * value leaves the keys to the system; "N" is the fallback when the preference cannot be read.
     */
    private String volumeKeyMode = "N";
    public boolean rememberPosition = false;
    /**
     * Created lazily by initAds and then reused; it is told about configuration changes, pause and
     * destroy.
     */
    protected ActivityHelper adHelper;
    /**
     * Besides hiding the action bar and status bar, this also moves every options-menu item into
     * the overflow menu.
     */
    boolean fullscreen = false;
    /**
     * Never null: it is an empty string when the launching intent has no action, so the equals
     * calls elsewhere are safe. It picks the search and credentials behaviour.
     */
    String intentAction = "";
    /**
     * Kept in opening order; when the current view is closed, the last element becomes current.
     */
    ArrayList<OfflineWebView> openViews;
    /**
     * The view currently attached to linearWebView; onCreate sets it before any handler can run.
     */
    OfflineWebView currentWebView;
    /**
     * Holds the text of the last search, so a repeated search with the same text steps to the next
     * match instead of starting over; it is reset whenever the view changes.
     */
    private String lastSearchText = null;
    private EditText searchText = null;

    /**
     * Video Views
     */
    public FrameLayout fullscreenContainer;
    /**
     * Created in onCreate; if construction throws, the error is logged and this stays null.
     */
    public PopupChromeClient chromeClient;
    public View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Shared layout parameters: one fills the parent, one pins a full-width, content-height child
     * to the bottom, and one fills the parent centred.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_BOTTOM =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
    static final FrameLayout.LayoutParams fullscreenLayoutParams =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
    int popupChoice = -1;

    /**
     * For the search action, the current URL is returned with result code 4 and the view is then
     * closed as usual. For the credentials action, the pageId is returned as cancelled and the
     * activity finishes at once; the open views are torn down later in onDestroy.
     */
    private void goBack() {
        if (intentAction.equals("OFFLINE_ACTION_VIEW_SEARCH")) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("value", currentWebView.currentUrl);
            setResult(4, resultIntent);
        } else if (intentAction.equals("OFFLINE_ACTION_VIEW_CREDENTIALS")) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("value", currentWebView.pageId);
            setResult(RESULT_CANCELED, resultIntent);
            finish();
            return;
        }
        // Example: with views [A, B] and B current, B is torn down and removed, then A is
        // selected. One view is left, so the select-view item is hidden. Closing A next empties
        // the list and finishes the activity.
        if (openViews != null && openViews.size() > 0) {
            currentWebView.teardown();
            openViews.remove(currentWebView);
            if (openViews.size() > 0) {
                selectView(openViews.get(openViews.size() - 1));
                if (openViews.size() < 2) {
                    optionsMenu.findItem(R.id.menu_select_view).setVisible(false);
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Only turns fullscreen on; passing false does nothing. onResume calls it again because the
     * system can clear the fullscreen UI flag while the activity is in the background.
     */
    @SuppressLint("NewApi")
    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            // getActionBar can return null when the window has no action bar; the resulting
            // exception lands in the catch and is only logged.
            try {
                getActionBar().hide();
                // Before API 16 the window flag is used; later versions hide the status bar
                // through the decor view's system UI visibility.
                if (Build.VERSION.SDK_INT < 16) {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            } catch (Throwable t) {
                Log.e("OffLine", t.toString());
            }
        }
    }

    /**
     * Starts an ACTION_VIEW intent for a local file with a forced MIME type. When no app can
     * handle it, errorMsg is followed by the exception text in a toast.
     */
    private void launchViewer(String localLink, String mime, String errorMsg) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.parse(localLink), mime);
        } else {
            Uri uri = Uri.parse(localLink);
            File attachmentFile = new File(uri.getPath());
            // The file's existence is only checked on this branch; a missing file gives a toast
            // and no intent.
            if (!attachmentFile.exists()) {
                Toast.makeText(this, "File not found: " + attachmentFile.getName(), Toast.LENGTH_LONG).show();
                return;
            }
            Log.d("OffLine", "FileProvider: " + this.getPackageName() + ".fileprovider");
            // The authority is the package name plus ".fileprovider", so it must match the
            // provider declared for this package.
            uri = FileProvider.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".fileprovider", attachmentFile);
            intent.setDataAndType(uri, mime);
            // Without the read grant, the receiving viewer cannot open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("OffLine", "Error opening: " + e);
            Toast.makeText(this, errorMsg + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only input mode 7 is acted on: value is the recording name entered in the dialog that the
     * record menu item opened, and id is ignored.
     */
    @Override
    public void onResult(int inputMode, Long id, String value) {
        if (currentWebView == null)
            return;
        if (inputMode == 7) {
            // Options for a recording session: online access, JavaScript and images are on, depth
            // is 0, and external links, link checking, cookie caching and Flash are off. The
            // limits are 500 pages, 1000 images and 1000 assets.
            SiteOptions sOpt = new SiteOptions();
            sOpt.setAllowOnline(true);
            sOpt.setExternalLinks(false);
            sOpt.setCheckLinks(false);
            sOpt.setCacheCookies(false);
            sOpt.setDepth(0);
            sOpt.setFlashEnabled(false);
            sOpt.setImages(true);
            sOpt.setJavascriptEnabled(true);
            sOpt.setUpdateDefault(false);
            sOpt.setMaxImages(1000);
            sOpt.setMaxPages(500);
            sOpt.setMaxAssets(1000);
            sOpt.setRecording(true);
            currentWebView.startRecording(sOpt, value);
        }
    }

    /**
     * Shows or hides the search bar and moves the focus into its text field when showing it; a
     * missing view is logged and not rethrown.
     */
    protected void showSearch(boolean doShow)
    {
        try
        {
            findViewById(R.id.searchContainer).setVisibility(doShow ? View.VISIBLE : View.GONE);
            if(doShow)
                findViewById(R.id.search_text).requestFocus();
        }
        catch (Exception e)
        {
            Log.e( "OffLine", "Error in showSearch: " + e );
        }
    }

    /**
     * Set up adhelper if it is time.
     */
    public void initAds()
    {
        // Ad setup only runs when pro is enabled; otherwise it just refreshes a helper created
        // earlier.
        if (OffLine.isProEnabled()) {
            boolean online =false;
            try
            {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                // Counts as online only when the active network is available and is Wi-Fi,
                // Ethernet or WiMAX, so mobile data counts as offline here. Any failure leaves
                // online false.
                online = info != null && info.isAvailable()
                        && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET || info.getType() == ConnectivityManager.TYPE_WIMAX);
            }
            catch(Throwable t)
            {
                Log.e( "OffLine", t.toString() );
            }
            // Ads are shown when online, or when the current view is in online mode or has
            // loadMode 1. Otherwise a random draw decides: nextInt(10) < 5 holds for 5 of the 10
            // values, about half the time.
            boolean showAds = online || (currentWebView != null && (currentWebView.onlineMode
                    || currentWebView.loadMode == 1 || new Random().nextInt(10) < 5));

            // The helper is built at most once per activity; later calls only run initUi.
            if (showAds && adHelper == null) {
                if(OffLine.proVersion){
                    // Loaded by reflection; falls back to the plain helper if the class is missing.
                    try {
                        // The named class must have a public constructor that takes an Activity.
                        adHelper = (ActivityHelper)Class.forName("it.bridelin.offline.MyAdAmazonAdMob").getDeclaredConstructor(Activity.class).newInstance(this);
                    }catch (Throwable e){
                        Log.e( "OffLine", "class Not found: " +e );
                        adHelper=new ActivityHelper(this);
                    }
                }else
                    adHelper = new ActivityHelper(this);
            }
        }
        if (adHelper != null)
            adHelper.initUi();
    }

    /**
     * Does nothing for a view that is not in openViews or is already current.
     */
    public void selectView(OfflineWebView wb)
    {
        if( openViews.indexOf(wb) < 0 )
            return;
        if (wb == currentWebView)
            return;
        // The old view's menu hooks are removed before the new view registers its own at the end,
        // so only one view drives the menu.
        if (currentWebView != null)
            currentWebView.unregisterMenu();
        currentWebView = wb;
        lastSearchText = null;
        LinearLayout ll = (LinearLayout) findViewById(R.id.linearWebView);
        // Only one web view is attached at a time. The others stay alive in openViews, detached
        // from the layout.
        ll.removeAllViews();
        ll.addView(currentWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Falls back to the title the page reported when the link has no title.
        setTitle(StringUtils.isEmpty(currentWebView.title) ? currentWebView.receivedTitle : currentWebView.title);
        currentWebView.registerMenu();
    }

    /**
     * Returns true for PDF, audio or video, routed by extension or MIME type, and for documents,
     * routed by extension; errors return false.
     */
    public boolean openDownloadedFile(String localLink, String mime) {
        // A null link is reported as not handled without opening anything.
        if(localLink == null)
            return false;
        try {
            // With no MIME type, imime stays empty, so the contains checks below fail and only the
            // extension decides.
            String imime = "";
            if(mime != null)
                imime = mime.toLowerCase();
            // The order of checks decides ties: a .pdf link with an audio MIME type opens as PDF.
            if (localLink.toLowerCase().endsWith(".pdf") || imime.contains("pdf")) {
                launchViewer(localLink, "application/pdf", "No PDF Viewer Installed: ");
                return true;
            }
            if (WebUtils.isAudio(localLink) || imime.contains("audio")) {
                launchViewer(localLink, "audio/*", "No Mp3 player Installed: ");
                return true;
            }
            if (WebUtils.isVideo(localLink) || imime.contains("video")) {
                launchViewer(localLink, "video/*", "No Video Viewer Installed: ");
                return true;
            }
            // Documents are recognised by extension only; the MIME type is not checked for them.
            if (WebUtils.isDocument(localLink)) {
                openDocumentByExtension(localLink);
                return true;
            }
        } catch (Exception e) {
            Log.e("OffLine", "Error opening: " + e +
                    "STACKTRACE: \n" + Log.getStackTraceString(e));
            Toast.makeText(this, "Error opening file: " + e.toString(),
                    Toast.LENGTH_LONG).show();
        }
        // False is returned both after an error and when no type matched, so the caller can still
        // handle the link itself.
        return false;
    }

    /**
     * Packs the arguments into a Bundle with the same keys configureFromBundle reads from the
     * launching intent's extras, then appends the new view and makes it current.
     */
    public OfflineWebView addNewView(long id, String url, String lastPageSeg, SiteOptions options, boolean fullLoad)
    {
        Bundle extras = new Bundle();
        extras.putLong("_id", id);
        extras.putString("link", url);
        extras.putString("lastpage", lastPageSeg);
        if (options != null) {
            extras.putString("options", options.toOptionString());
        }
        // "online_link" is set, with the value lastPageSeg, only for a full load.
        if(fullLoad)
        {
            extras.putString("online_link", lastPageSeg );
        }
        OfflineWebView owb = new OfflineWebView(this);
        owb.configureFromBundle( extras );
        openViews.add( owb );
        selectView( owb );
        // Two or more views are now open, so the view chooser becomes reachable; the menu may not
        // exist yet.
        if( optionsMenu != null )
            optionsMenu.findItem(R.id.menu_select_view).setVisible(true);
        return owb;
    }

    protected void findText(boolean forward)
    {
        // The search bar's text; an empty field makes the button a no-op.
        String txt = searchText.getText().toString();
        if (StringUtils.isEmpty(txt))
            return;

        // Same text as last time: step to the next or previous match. New text always starts a
        // fresh search, and the direction is ignored for that press.
        if (lastSearchText != null && txt.equals(lastSearchText))
        {
            currentWebView.findNext(forward);
        }
        else if(Build.VERSION.SDK_INT < 16)
        {
            // Before API 16, findAll is followed by a reflective call to the hidden setFindIsUp so
            // that matches are highlighted; if the method is absent, the failure is only logged.
            try
            {
                currentWebView.findAll( txt );
                for (Method m : WebView.class.getDeclaredMethods()) {
                    if (m.getName().equals("setFindIsUp")) {
                        m.setAccessible(true);
                        m.invoke(currentWebView, true);
                        break;
                    }
                }
            }
            catch(Throwable t)
            {
                Log.d( "OffLine", "setFindIsUp: "+t );
            }
        }
        else
        {
            try
            {
                // Example: searching "foo" runs findAllAsync; pressing next again with "foo" calls
                // findNext(true); changing the text to "bar" starts a new search.
                currentWebView.findAllAsync( txt );
            }
            catch(Throwable t)
            {
                Log.d( "OffLine", "findAllAsync: "+t );
            }
        }
        // Recorded even when the search call threw, so the next press with the same text calls
        // findNext.
        lastSearchText = txt;
    }

    /**
     * Matching uses contains, not endsWith, so the extension can appear anywhere in the name, and
     * the first branch that matches wins. Example: "report.docx" contains ".doc" and opens as
     * msword, and "a.doc.zip" also opens as msword.
     */
    public void openDocumentByExtension(String file) {
        if(file.contains( ".doc" ) || file.contains( ".docx" ))
        {
            launchViewer(file, "application/msword", "No Doc Viewer Installed: ");
        }
        else if(file.contains( ".ppt" ) || file.contains( ".pptx" ))
        {
            launchViewer(file, "application/vnd.ms-powerpoint", "No ppt Viewer Installed: ");
        }
        else if(file.contains( ".xls" ) || file.contains( ".xlsx" ))
        {
            launchViewer(file, "application/vnd.ms-excel", "No excel Viewer Installed: ");
        }
        else if(file.contains( ".zip" ) || file.contains( ".rar" ))
        {
            launchViewer(file, "application/zip", "No ZIP Viewer Installed: ");
        }
        else if(file.contains( ".rtf" ))
        {
            launchViewer(file, "application/rtf", "No RTF Viewer Installed: ");
        }
        else if(file.contains( ".apk" ))
        {
            launchViewer(file, "application/vnd.android.package-archive", "No APK Viewer Installed: ");
        }
        else {

            // Unknown types are offered to any app with a wildcard MIME type.
            launchViewer(file, "*/*", "No Viewer Installed: ");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The reported orientation is forced to match the locked layout before the superclass and
        // the ad helper see it; other modes pass the real value through.
        if (linkLayoutMode == 1)
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
        else if (linkLayoutMode == 2)
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        super.onConfigurationChanged(newConfig);
        if (adHelper != null)
            adHelper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The LinkDatabase is opened and openViews created only when missing, so an instance that
        // already has them keeps them.
        popupChoice = -1;
        Log.d("OffLine", "ViewLinkContainer.onCreate");
        if (fileList == null) {
            fileList = new LinkDatabase(this);
            fileList.open();
        }
        if (openViews == null)
            openViews = new ArrayList<OfflineWebView>();

        // These preferences are read before setContentView because orientation, window features
        // and fullscreen should be set before the layout is shown.
        linkLayoutMode = CacheFiles.getIntPref(this, getString(R.string.pref_linklayout_key), 0);
        try {
            // A preference stored with another type can throw here; the default "N" leaves the
            // volume keys alone.
            volumeKeyMode = CacheFiles.getStringPref(this, getString(R.string.pref_usevolume_key), "N");
        } catch (Exception e) {
            volumeKeyMode = "N";
        }
        rememberPosition = CacheFiles.getBooleanPref(this, getString(R.string.pref_rememberposition_key), false);
        if (linkLayoutMode != 0) {
            int reqOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (linkLayoutMode == 1)
                reqOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            setRequestedOrientation(reqOrient);
        }
        fullscreen = CacheFiles.getBooleanPref(this, getString(R.string.pref_fullscreen_key), false);
        ActionBar ab = null;
        try {
            ab = getActionBar();
            ab.setDisplayHomeAsUpEnabled( false );
            ab.setDisplayShowHomeEnabled( false );
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayUseLogoEnabled( false );
            ab.setIcon(null);
        } catch (Throwable t) {
            Log.e("OffLine", "Error in action bar:" + t.toString());
        }
        // Without an action bar the title bar is removed instead; requestWindowFeature only works
        // before setContentView.
        if (ab == null) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Throwable t) {
                Log.e("error in action bar", t.toString());
            }
        }
        setFullscreen(fullscreen);
        setContentView(R.layout.main);
        // The ad-free label starts hidden and is shown again below only for pro builds.
        findViewById(R.id.getAdFree).setVisibility(View.GONE);
        Bundle extras = null;
        intentAction = getIntent().getAction() != null ? getIntent().getAction() : "";
        // Extras are used only for the three app-specific actions; for any other action
        // configureFromBundle gets null.
        if("OFFLINE_ACTION_VIEW".equals(intentAction) || "OFFLINE_ACTION_VIEW_SEARCH".equals(intentAction) || "OFFLINE_ACTION_VIEW_CREDENTIALS".equals(intentAction))
            extras = getIntent().getExtras();
        fullscreenContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
        try{
            fullscreenContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
            chromeClient = new PopupChromeClient(this);
        }catch (Throwable t){
            Log.e("OffLine", t.toString());
        }
        // The first view is set up directly rather than through addNewView, so the select-view
        // item is not shown for it.
        currentWebView = new OfflineWebView(this);
        currentWebView.configureFromBundle( extras);
        // Passing true also deletes the WebView cache files on disk.
        currentWebView.clearCache(true);
        openViews.add( currentWebView );

        LinearLayout ll = (LinearLayout) findViewById(R.id.linearWebView);
        ll.addView(currentWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if(ab!=null)
        	setTitle( " " + currentWebView.title );
        searchText = (EditText)findViewById(R.id.search_text);
        
        findViewById(R.id.close_search).setOnClickListener(new ContainerHideClickListener(this));
        findViewById(R.id.next).setOnClickListener(new ContainerFindNextClickListener(this) );
        findViewById(R.id.prev).setOnClickListener(new ContainerFindPreviousClickListener(this) );
        CookieSyncManager.createInstance(this);
        Intent intent = getIntent();
        // An external ACTION_VIEW link is stored on the view for loadPage to use.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            String dataString = intent.getDataString();
            // Content URIs are reduced to their path.
            if (dataString != null && dataString.startsWith("content://")) {
                int pathStart = dataString.indexOf('/', 10);
                if (pathStart > 0) {
                    dataString = dataString.substring(pathStart);
                }
            }
            Log.d("OffLine", "Link: " + dataString);
            currentWebView.externalLink = dataString;
        }
        // The page is loaded only on a fresh start; after a recreation, onRestoreInstanceState
        // restores the view state instead.
        if (savedInstanceState == null) {
            currentWebView.loadPage();
        }
        super.onCreate(savedInstanceState);

        if( OffLine.proVersion ) {
            boolean l = OffLine.premium;

            // For pro builds the label becomes visible and opens a market link through
            // MarketLinkListener.
            findViewById(R.id.getAdFree).setVisibility(View.VISIBLE);
            if (OffLine.proVersion) {
                boolean proVersion = OffLine.premium;
                Log.d("OffLine", "Setup PRO label");
                findViewById(R.id.getAdFree).setOnClickListener(new MarketLinkListener(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_view, menu);
        // In online mode both download and record are offered; an external link only gets
        // download.
        if (currentWebView.onlineMode && menu.findItem(R.id.menu_download) != null) {
            menu.findItem(R.id.menu_download).setVisible(true);
            menu.findItem(R.id.menu_record).setVisible(true);
        }
        else if(currentWebView.externalLink != null && menu.findItem(R.id.menu_download) != null)
            menu.findItem(R.id.menu_download).setVisible(true);
        try {
            // In search mode the close item carries the download icon, because closing returns the
            // current URL with result code 4.
            if (intentAction.equals("OFFLINE_ACTION_VIEW_SEARCH")) {
                menu.findItem(R.id.menu_search).setVisible(false);
                menu.findItem(R.id.menu_select_view).setVisible(false);
                menu.findItem(R.id.menu_record).setVisible(false);
                menu.findItem(R.id.menu_close).setIcon(R.drawable.ic_menu_download);
                menu.findItem(R.id.menu_download).setVisible(false);
            }else if (intentAction.equals("OFFLINE_ACTION_VIEW_CREDENTIALS")) {
                // In credentials mode download is always shown as the confirm button: selecting it
                // returns the pageId with RESULT_OK.
                menu.findItem(R.id.menu_download).setVisible(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.menu_search).setVisible(false);
                menu.findItem(R.id.menu_select_view).setVisible(false);
                menu.findItem(R.id.menu_select_text).setVisible(false);
                menu.findItem(R.id.menu_record).setVisible(false);
                menu.findItem(R.id.menu_share_page).setVisible(false);
            }
        } catch (Exception jex) {
            Log.e( "OffLine", jex.toString() );
        }
        // All icons except record and stop-record are tinted. mutate gives each item its own
        // drawable state, so the tint does not leak to other users of the same drawable.
        for(int i=0; i<menu.size(); i++){
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if( icon !=null && item.getItemId() !=R.id.menu_record && item.getItemId() !=R.id.menu_stop_record){
                icon.mutate( );
                icon.setColorFilter(getResources().getColor(R.color.colorMenuIcons), PorterDuff.Mode.SRC_ATOP);
            }
        }
        // Stored for later toggling of single items.
        optionsMenu = menu;
        // In fullscreen, with no action bar shown, every item goes to the overflow menu.
        if(fullscreen) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        Log.d( "OffLine", "ViewLink.onDestroy" );

        // Each view is torn down separately, so a failure in one is logged and the others are
        // still torn down.
        Iterator<OfflineWebView> iter = openViews.iterator();
        while(iter.hasNext())
        {
            try {
                OfflineWebView wb = iter.next();
                Log.d("OffLine", "Destroy webview");
                wb.teardown();
            }catch(Throwable t){
                Log.d( "OffLine", "ERR: "+t );
            }
        }
        dismissProgressDialog();
        // onPause normally nulls fileList first, so this close only matters when the database is
        // still open.
        if (fileList != null && fileList.isOpen()) {
            fileList.close();
        }
        if (adHelper != null)
            adHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The view first gets a chance to handle Back itself; only when it declines is the current
        // view closed through goBack. Back is always consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	if (currentWebView.handleBack()) {
                return true;
            }

            goBack();
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            if ("S".equals(volumeKeyMode)) {
                currentWebView.pageUp(false);
                return true;
            }
            if ("L".equals(volumeKeyMode)) {
                // Scrolling up stops at the top of the page; scrolling down is left to the
                // WebView's own limits.
                if(currentWebView.getScrollY()>0)
                    currentWebView.scrollBy( 0, -20 );
                return true;
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if ("S".equals(volumeKeyMode)) {
                currentWebView.pageDown(false);
                return true;
            }
            if ("L".equals(volumeKeyMode)) {
                currentWebView.scrollBy(0, 20);
                return true;
            }
        }

        // In any other volume mode the keys fall through to the system.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-ups that match the consumed key-downs are consumed too, so the system does not
        // act on the release.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            if ("S".equals(volumeKeyMode) || "L".equals(volumeKeyMode)) {
                return true;
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {

            if ("S".equals(volumeKeyMode) || "L".equals(volumeKeyMode)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Items that set handled to false still do their own work first and are then passed to the
        // superclass.
        boolean handled = true;
    	WebSettings webSettings = currentWebView.getSettings();
        ZoomDensity zoom = webSettings.getDefaultZoom();
        TextSize textsize = webSettings.getTextSize(); 
        switch ((item.getItemId())) {
            case R.id.menu_zoom_in:
                // Before API 19 zoom moves one step between the zoom densities (FAR, MEDIUM,
                // CLOSE) and stops at either end.
                if(Build.VERSION.SDK_INT < 19){
                    if (zoom.equals(ZoomDensity.MEDIUM)) {
                        zoom = ZoomDensity.CLOSE;
                    } else if (zoom.equals(ZoomDensity.FAR)) {
                        zoom = ZoomDensity.MEDIUM;
                    }
                    webSettings.setDefaultZoom(zoom);
                }else{
                    // From API 19 on, the scale goes up by 10 percentage points, capped at 500: a
                    // current scale of 1.5 gives 150, then 160.
                    float curScale = currentWebView.getScale() * 100f;
                    curScale = Math.min(10f + curScale, 500f);
                    currentWebView.setInitialScale((int) curScale);
                }
                break;
            case R.id.menu_zoom_out:
                if(Build.VERSION.SDK_INT < 19){
                    if (zoom.equals(ZoomDensity.MEDIUM)) {
                        zoom = ZoomDensity.FAR;
                    } else if (zoom.equals(ZoomDensity.CLOSE)) {
                        zoom = ZoomDensity.MEDIUM;
                    }
                    webSettings.setDefaultZoom(zoom);
                }else{
                    float curScale = currentWebView.getScale() * 100f;
                    // The floor is 0, which setInitialScale treats as the default scale.
                    curScale = Math.max(curScale - 10f, 0f);
                    currentWebView.setInitialScale((int) curScale);
                }

                break;
            case R.id.menu_search:
                showSearch(true);
                break;

            case R.id.menu_font_inc:
                // Text size steps through the TextSize enum by ordinal; the LARGEST and SMALLEST
                // checks keep the index inside the array.
                if (textsize != TextSize.LARGEST) {
                    currentWebView.getSettings().setTextSize(TextSize.values()[textsize.ordinal() + 1]);
                }
                break;

            case R.id.menu_font_dec:
                if (textsize != TextSize.SMALLEST) {
                    currentWebView.getSettings().setTextSize(TextSize.values()[textsize.ordinal() - 1]);
                }
                break;
            case R.id.menu_close:
                goBack();
                break;
            case R.id.menu_back:
                currentWebView.handleBack();
                break;
            case R.id.menu_forward:
                currentWebView.handleForward();
                break;
            case R.id.menu_select_text:
                try{
                    // selectText is called by reflection; if that fails, a left-shift key-down is
                    // dispatched instead.
                    WebView.class.getMethod("selectText").invoke( currentWebView );
                } catch (Exception e) {
                    KeyEvent shiftPress = new KeyEvent( 0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0 );
                    shiftPress.dispatch(this);
                }
                break;
            case R.id.menu_record:
                // Without a recording id the user is first asked for a name, with "REC_" offered
                // as the default, and onResult mode 7 then starts the recording. With an id,
                // recording resumes and the record and stop items swap.
                if( currentWebView.recordingId == null ) {
                    DialogHelper.showInput( this, getString(R.string.menu_record),
                            getString(R.string.msg_recording_name), "REC_",
                            7 );
                    optionsMenu.findItem(R.id.menu_download).setVisible(false);
                }
                else
                {
                    currentWebView.recording = true;
                    optionsMenu.findItem( R.id.menu_stop_record ).setVisible( true );
                    optionsMenu.findItem( R.id.menu_record ).setVisible( false );
                    Toast.makeText(this, R.string.msg_recording, Toast.LENGTH_SHORT).show();
                }
                handled = false;
                break;
            case R.id.menu_stop_record:
                optionsMenu.findItem( R.id.menu_stop_record ).setVisible( false );
                optionsMenu.findItem( R.id.menu_record ).setVisible( true );
                optionsMenu.findItem( R.id.menu_download ).setVisible( true );
                currentWebView.recording = false;
                Toast.makeText(this, R.string.msg_stop_recording, Toast.LENGTH_SHORT).show();
                // Setting loadMode back to 0 also removes one of the reasons initAds shows ads.
                currentWebView.loadMode = 0;
                handled = false;
                break;
            case R.id.menu_select_view:
                if(openViews!=null && openViews.size() > 0)
                {
                    ChoiceDialog dlg = new ChoiceDialog(this, "Select ");
                    ArrayList<String> vChoices = new ArrayList<String>();
                    ArrayList<String> vIds = new ArrayList<String>();
                    int i = 0;
                    for(OfflineWebView wv : openViews)
                    {
                        String sLabel;
                        // The label is the view's title, else the page's reported title, else
                        // "..."; it is cut to 80 characters.
                        if(!StringUtils.isEmpty(wv.title))
                            sLabel = wv.title;
                        else
                            sLabel = wv.receivedTitle;
                        if(sLabel == null)
                            sLabel = "...";
                        if(sLabel.length() > 80)
                            sLabel = sLabel.substring(0, 80);
                        if (Build.VERSION.SDK_INT >= 21) {
                            sLabel = "> " + sLabel;
                        }
                        vChoices.add( sLabel );
                        // The ids are the list positions as strings, in openViews order, for
                        // ViewLinkListener to map the choice back to a view.
                        vIds.add( ""+(i++) );
                    }
                    dlg.showChoices(vChoices, vIds, new ViewLinkListener(this));
                }
                handled = false;
                break;
            case R.id.menu_share_page:
                // The current URL is opened as HTML through a chooser; a null or unusable URL
                // leads to the toast in the catch.
                String cUrl = currentWebView.currentUrl;
                try {
                    Log.d("OffLine", "url: " + cUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(cUrl);
                    // As in launchViewer: from Android N on, a saved file goes out through the
                    // FileProvider with read permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "file".equals(uri.getScheme())) {
                        uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(uri.getPath()));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.setDataAndType(uri, "text/html");
                    startActivity(Intent.createChooser(intent, "Open link"));
                } catch (Exception e) {
                    Log.e("OffLine", "error: " + e.toString());
                    Toast.makeText(this, R.string.error_no_url, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_download:
                try {
                    // Normally the page is handed to the note editor with request code 4. In
                    // credentials mode the pageId is returned as RESULT_OK and the activity
                    // finishes.
                    if (!intentAction.equals("OFFLINE_ACTION_VIEW_CREDENTIALS")) {
                        String siteDownloadLink = currentWebView.lastOnlineUrl;
                        Intent addint = new Intent(this, ClassResolver.getNoteEditClass());
                        addint.putExtra("link", siteDownloadLink);
                        startActivityForResult(addint, 4);
                        handled = false;
                    }else
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("value", currentWebView.pageId);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("OffLine", "add download error: " + e.toString());
                    handled = false;
                }
                break;
            default:
                handled = false;
        }
        if (!handled) {
        	return super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        Log.d( "OffLine", "linkCont.onPause" );
        // Cookie syncing is paused here and restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
        dismissProgressDialog();
        // The database is closed and nulled, which makes onResume open a fresh one.
        fileList.close();
        fileList = null;
        if (adHelper != null)
            adHelper.onPause();
        // Only the current view's deferred list is saved; onResume loads it back into whichever
        // view is current then.
        currentWebView.saveDeferredList();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
            // Only the current view takes part in state saving and restoring; after a recreation
            // that is the single view onCreate built.
            currentWebView.restoreViewState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        Log.d( "OffLine", "linkCont.onResume" );
        if(fullscreen)
        {
            // Fullscreen is applied again because the system can clear it while the activity is
            // away.
            setFullscreen( fullscreen );
        }
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        if (fileList == null) {
            fileList = new LinkDatabase(this);
            fileList.open();
        }
        currentWebView.loadDeferredList();

        // Runs on every resume, so the ad decision is made again with fresh network state.
        initAds();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
            // Only the current view's state is saved; other open views are not recorded in the
            // bundle.
            currentWebView.saveViewState(outState);

    }


    @Override
    public void onStop() {
        super.onStop();
        dismissProgressDialog();
        // fileList is normally null here after onPause, so the check guards the call.
        if (fileList != null && fileList.isOpen()) {
            fileList.close();
        }
        // Stops any loading in progress so the page does not keep loading while the activity is
        // not visible.
        currentWebView.stopLoading();
    }

    /**
     * Safe to call repeatedly: the field is cleared after the first dismissal.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every request made through this activity, such as download's code 4, also carries its
        // code as a "requestcode" extra, so the started activity can read it.
        intent.putExtra("requestcode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }
}
