/*
 * An editor screen for a saved link record and its download options. handleIntent fills the form
 * from one source, chosen by the intent: shared plain text, an export action or request code 4
 * with link, title, options and category, an existing record by "_id", or a blank new link. Any
 * source that brings no options starts from SiteOptions defaults, or from the saved default
 * options when that preference is on. saveState runs from onPause and onSaveInstanceState, but
 * only when dirty is set. It builds a SiteOptions from the widgets and either inserts or updates
 * the row through LinkDatabase; in mode 2 it also queues the download. The database is opened in
 * onCreate or onResume and is closed and nulled in onPause, so database work belongs between
 * resume and pause. The static helpers take the activity as an argument and reach its
 * package-visible fields.
 */
package it.bridelin.offline.common.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.bridelin.offline.common.ActivityHelper;
import it.bridelin.offline.common.ClassResolver;
import it.bridelin.offline.common.LinkRecord;
import it.bridelin.offline.common.NotificationService;
import it.bridelin.offline.common.SiteOptions;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.DialogCategory;
import it.bridelin.offline.common.util.InputCallback;
import it.bridelin.offline.common.util.LocalizedException;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offline.common.StringUtils;
import it.bridelin.offlinepro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class NoteEdit extends Activity implements InputCallback {

    private EditText titleInput;
    private CheckBox keepUpToDateCheck;
    private Button categoryButton;
    EditText linkInput;
    private EditText includesInput;
    private EditText excludesInput;
    Spinner maxLinksSiteSpinner;
    Spinner maxLinksSpinner;
    Spinner maxImagesSpinner;
    Spinner depthSpinner;
    private Spinner userAgentSpinner;
    CheckBox newImagesCheck;
    private CheckBox javascriptCheck;
    private CheckBox clearCacheCheck;
    private CheckBox externalCheck;
    CheckBox allowDeferredCheck;
    CheckBox downloadImagesCheck;
    private CheckBox downloadFlashCheck;
    /**
     * Null until the record exists in the database; kept in the saved state as "_id" and restored
     * in onCreate.
     */
    private Long noteId;
    private LinkDatabase database;
    /**
     * saveState does nothing while this is false; onCreate clears it after filling the form, so
     * loading a record does not count as an edit.
     */
    boolean dirty = false;
    TextView sizeView;
    /**
     * True by default in onCreate; cleared for shared, exported and existing records, so checkLink
     * only runs its network check for a new link typed by the user.
     */
    private boolean checkNetwork;
    private ProgressDialog progressDialog = null;
    int mode;   // 2 continue
    protected ActivityHelper helper;

    /**
     * Builds the category choices. The "..." placeholder comes first, then the non-empty tokens of
     * the "categories" preference split on ';', then "New..." when addNew is set. For
     * "Work;;News;" with addNew the list is "...", "Work", "News", "New...".
     */
    public static ArrayList loadCategories(Context context, boolean addNew) {
        SharedPreferences settings = context.getSharedPreferences("it.bridelin.offline.common.common", Context.MODE_PRIVATE);
        String categories = settings.getString("categories", null);
        ArrayList list = new ArrayList();
        list.add("...");
        if (categories != null) {
            StringTokenizer st = new StringTokenizer(categories, ";");
            while (st.hasMoreTokens()) {
                String category = st.nextToken();
                if (!StringUtils.isEmpty(category)) {
                    list.add(category);
                }
            }
        }


        if (addNew) {
            list.add("New...");
        }
        Log.d("OffLine", "categorie NoteEdit: " + categories);
        return list;
    }

    /**
     * Only the first matching source fills the form. A non-null defaultOptions at the end means
     * options came from the intent, so saved defaults and the database record are skipped.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        int requestCode = -1;

        if (extras != null) {
            // Bundle.getInt gives 0 for a missing key, so extras without "requestcode" take the
            // new-link branch below; no extras at all gives -1.
            requestCode = extras.getInt("requestcode");
        }

        String intentType = intent.getType();
        String defaultLink = null;
        SiteOptions defaultOptions = null;
        String labelCategory = null;
        if (intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intentType)) {
            // shared as plain text
            String fullText = intent.getStringExtra(intent.EXTRA_TEXT);
            if (fullText != null) {
                checkNetwork = false;
            }
            if (fullText != null && fullText.indexOf("http") > 2) {
                int start = fullText.indexOf("http");
                int stop;
                // The URL ends at the first space, line break, tab or '#', or at the end of the
                // text.
                for (stop = start; stop < fullText.length(); stop++) {
                    boolean skip = ((fullText.charAt(stop) == ' ') || (fullText.charAt(stop) == '\n') || (fullText.charAt(stop) == '\r') || (fullText.charAt(stop) == '\t') || (fullText.charAt(stop) == '#'));
                    if (skip) {
                        break;
                    }
                }
                String titolo = fullText.substring(0, start - 1);
                defaultLink = fullText.substring(start, stop);
                titleInput.setText(titolo);
            } else {
                String title = intent.getStringExtra(intent.EXTRA_SUBJECT);
                titleInput.setText(title);
                defaultLink = fullText;
            }
            noteId = null;
            // A link that is already saved is opened as that record, so sharing it again edits the
            // record instead of adding a second one; a negative id means it is new.
            int id = database.findIdByLink(defaultLink);
            if (id >= 0) {
                noteId = new Long(id);
            }
            linkInput.setText(defaultLink);

        } else {
            if ("it.bridelin.offline.action.EXPORT".equals(intent.getAction()) || requestCode == 4) {
                checkNetwork = false;
                if (extras != null) {
                    defaultOptions = new SiteOptions();
                    defaultLink = extras.getString("link");
                    String defaultOptionsStr = extras.getString("options");
                    String defaultTitle = extras.getString("title");
                    labelCategory = extras.getString("category");
                    noteId = null;
                    linkInput.setText(defaultLink);
                    titleInput.setText(defaultTitle);
                    titleInput.setText(defaultTitle);
                    if (labelCategory != null) {
                        categoryButton.setText(labelCategory);
                    }
                    // Options arrive as a serialized string in the "options" extra and are parsed
                    // into the fresh SiteOptions. The defaults and record loading below are then
                    // skipped.
                    defaultOptions.parseOptions(defaultOptionsStr);
                }
            } else if (requestCode == 0) {
                // New Link; a noteId restored from saved state is the record already inserted for
                // it, and is kept so the next save updates it.
            } else {
                checkNetwork = false;
                if (noteId == null) {
                    // A noteId restored from saved state takes priority over the intent's "_id".
                    noteId = (extras != null) ? extras.getLong("_id") : null;
                }
            }
        }
        if (defaultOptions == null) {
            defaultOptions = new SiteOptions();
            try {
                String defOptions = defaultOptions.toOptionString();
                // Saved defaults apply only when the save-default preference is on;
                // "saved_options" is the string saveState writes. A failure is logged, and the
                // plain SiteOptions defaults are kept.
                if (CacheFiles.getBooleanPref(this, getString(R.string.pref_savedefault_key), false)) {
                    String savedOptions = CacheFiles.getStringPref(this, "saved_options", defOptions);
                    defaultOptions.parseOptions(savedOptions);
                }
            } catch (Exception e) {
                Log.e("OffLine", "ERROR getDefaultOptions: " + e.getMessage());
            }

            if (noteId != null) {
                // The record's own options are parsed on top of the defaults prepared above.
                // startManagingCursor ties the cursor to this activity's lifecycle.
                Cursor note = database.getLinkCursor(noteId);
                startManagingCursor(note);

                int linkColumn = note.getColumnIndexOrThrow("link");
                int titleColumn = note.getColumnIndexOrThrow("title");
                int optionsColumn = note.getColumnIndexOrThrow("options");
                int categoryColumn = note.getColumnIndexOrThrow("category");

                defaultLink = note.getString(linkColumn);
                linkInput.setText(defaultLink);
                titleInput.setText(note.getString(titleColumn));
                defaultOptions.parseOptions(note.getString(optionsColumn));
                labelCategory = note.getString(categoryColumn);
                ProgressStarter progressStarter = new ProgressStarter(this);
                progressStarter.start();
            }
        }

        newImagesCheck.setChecked(defaultOptions.isCheckLinks());
        downloadImagesCheck.setChecked(defaultOptions.isImages());
        downloadFlashCheck.setChecked(defaultOptions.isFlashEnabled());
        keepUpToDateCheck.setChecked(defaultOptions.isUpdateDefault());
        javascriptCheck.setChecked(defaultOptions.isJavascriptEnabled());
        clearCacheCheck.setChecked(defaultOptions.isCacheCookies());
        externalCheck.setChecked(defaultOptions.isExternalLinks());
        allowDeferredCheck.setChecked(defaultOptions.isAllowOnline());
        // Spinners match the values as strings; a value missing from the spinner's array leaves
        // the current selection as it is.
        selectSpinnerValue(maxLinksSpinner, "" + defaultOptions.getMaxPages());
        selectSpinnerValue(depthSpinner, "" + defaultOptions.getDepth());
        selectSpinnerValue(maxLinksSiteSpinner, "" + defaultOptions.getMaxAssets());
        selectSpinnerValue(maxImagesSpinner, "" + defaultOptions.getMaxImages());
        selectSpinnerValue(userAgentSpinner, defaultOptions.getUserAgentName());

        if (labelCategory != null) {
            categoryButton.setText(labelCategory);
        } else {
            // "..." is the no-category placeholder that saveState turns back into null.
            categoryButton.setText("...");
        }
        includesInput.setText(defaultOptions.getIncludeFilter());
        excludesInput.setText(defaultOptions.getExcludeFilter());

        // The listener is attached only when this record already has a cached page.
        if (noteId != null && WebUtils.hasCachedFile(this, noteId, "")) {
            allowDeferredCheck.setOnCheckedChangeListener(new CheckChangeListener(this));
        }

        // KEYBOARD
        if (noteId == null && keepUpToDateCheck != null) {
            Log.d("OffLine", "requestFocus");
            linkInput.clearFocus();
            View view = findViewById(R.id.container);
            if (view != null) {
                view.setFocusableInTouchMode(true);
                view.requestFocus();
            }
        }
    }

    /**
     * The order is options first, then the optional saved defaults, then insert or update, then
     * the optional download queueing in mode 2.
     */
    private void saveState() {
        Log.d("OffLine", ">>saveState");
        if (dirty == false) {
            return;
        }
        String link = linkInput.getText().toString();
        String title = titleInput.getText().toString();
        String category = null;
        if (categoryButton.getText() != null) {
            category = (categoryButton.getText()).toString();
        }
        // The placeholder is stored as no category.
        if (category != null && category.equals("...")) {
            category = null;
        }

        SiteOptions options = new SiteOptions();
        options.setCheckLinks(newImagesCheck.isChecked());
        options.setImages(downloadImagesCheck.isChecked());
        options.setFlashEnabled(downloadFlashCheck.isChecked());
        options.setUpdateDefault(keepUpToDateCheck.isChecked());
        options.setJavascriptEnabled(javascriptCheck.isChecked());
        options.setCacheCookies(clearCacheCheck.isChecked());
        options.setMaxPages(SiteOptions.parseIntSafe(maxLinksSpinner.getSelectedItem().toString()));
        options.setDepth(SiteOptions.parseIntSafe(depthSpinner.getSelectedItem().toString()));
        options.setMaxAssets(SiteOptions.parseIntSafe(maxLinksSiteSpinner.getSelectedItem().toString()));
        options.setMaxImages(SiteOptions.parseIntSafe(maxImagesSpinner.getSelectedItem().toString()));
        options.setIncludeFilter(includesInput.getText().toString());
        options.setExcludeFilter(excludesInput.getText().toString());
        options.setExternalLinks(externalCheck.isChecked());
        options.setAllowOnline(allowDeferredCheck.isChecked());
        String pickedAgent = userAgentSpinner.getSelectedItem().toString();
        options.setUserAgentName(pickedAgent);

        String optionsStr = options.toOptionString();
        try {
            // With the save-default preference on, every save also becomes the starting options
            // for the next new link.
            if (CacheFiles.getBooleanPref(this, getString(R.string.pref_savedefault_key), false)) {
                SharedPreferences settings = getSharedPreferences("it.bridelin.offline.common.common", MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = settings.edit();
                editor.putString("saved_options", optionsStr);
                editor.commit();
            }
        } catch (Exception e) {
            Log.e("OffLine", "ERROR saveDefaultOptions: " + e.getMessage());
        }
        if (noteId == null) {
            // No row is created for an empty link. A positive id is kept, so later saves update
            // this row instead of inserting it again.
            if (!StringUtils.isEmpty(link)) {
                long id = database.insertLink(link, options.toOptionString(), title, category);
                if (id > 0) {
                    noteId = id;
                }
            }
        } else {
            try {
                if (database != null) {
                    database.updateLinkDetails(noteId, link, options.toOptionString(), title, category);
                }
            } catch (Exception e) {
                Log.e("OffLine", "ERROR saveState: " + e.getMessage());
            }
        }
        // Mode 2 also queues the download after saving, but only once the record has an id.
        if (mode == 2) {
            try {
                if (noteId == null) {
                    return;
                }
                // When the list screen is active, the record goes straight to its download
                // manager. Otherwise NotificationService is started with the record's id.
                if (OffLine.active) {
                    LinkRecord record = new LinkRecord(noteId, link, options);
                    // As the list's own downloads do: a queue stopped earlier (stop all, or the
                    // list closed) would drop the link.
                    OffLine.getDownloadManager().resume();
                    OffLine.getDownloadManager().addSite(this, OffLine.handler, record);
                } else {
                    Intent intent = new Intent(this, NotificationService.class);
                    intent.putExtra("_id", noteId);
                    Log.d("OffLine", ">>startService");
                    startService(intent);
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                // LocalizedException supplies its own text for the toast.
                if (e instanceof LocalizedException) {
                    msg = ((LocalizedException) e).describe(this);
                }
                Toast.makeText(this, "ERROR:" + msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true when the caller may go on at once. It returns false after starting a background
     * size check, which happens only for a new link with checkNetwork set and an available
     * network. A progress dialog that is already showing is reused, and dismissProgress closes it.
     */
    static boolean checkLink(NoteEdit noteEdit, String link) {
        if (noteEdit.checkNetwork) {
            ConnectivityManager mgr = (ConnectivityManager) noteEdit.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = mgr.getActiveNetworkInfo();
            boolean isConnected = net != null && net.isAvailable();
            if (isConnected && noteEdit.noteId == null) {
                if (noteEdit.progressDialog == null) {
                    noteEdit.progressDialog = ProgressDialog.show(noteEdit, "Checking link...", "please wait", true, true);
                }
                Thread thread = new Thread(new SizeCheckRunnable(noteEdit, link));
                thread.start();
                return false;
            }
        }
        return true;
    }

    static void openCategoryPicker(NoteEdit noteEdit) {
        Intent i = new Intent(noteEdit, DialogCategory.class);
        i.putExtra("value", "");
        i.putExtra("title", "Select Category");
        noteEdit.startActivityForResult(i, 3);
    }

    /**
     * A relatedViewId of 0 means there is no second view to change.
     */
    static void setVisible(NoteEdit noteEdit, boolean visible, View view, int relatedViewId) {
        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        view.setVisibility(visibility);
        // a second view, if given, follows the first one
        if (relatedViewId != 0) {
            noteEdit.findViewById(relatedViewId).setVisibility(visibility);
        }
    }

    /**
     * Adds up the sizes of the regular files directly inside the record's page folder, without
     * going into subfolders. 5,000,000 bytes gives 4882 Kb, which shows as "4 Mb" because of
     * whole-number division. The advice line is added past 100000 Kb or 20000 entries, and
     * directories count toward the entry total. The text is posted with runOnUiThread, so this can
     * be called from a worker thread.
     */
    static void updateCacheSize(NoteEdit noteEdit) {
        long cacheDirSize = 0L;
        File pagesDir = WebUtils.getPageDir(noteEdit, noteEdit.noteId);
        File files[] = pagesDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                cacheDirSize += files[i].length();
            }
        }

        long cacheSizeKb = cacheDirSize / 1024;
        String detail = "";
        String detailPerc = "";
        if (cacheSizeKb > 1024) {
            detail = (cacheSizeKb / 1024) + " Mb";
        } else {
            detail = cacheSizeKb + " Kb";
        }
        detailPerc = detail;
        if (cacheSizeKb > 100000 || files.length > 20000) {
            detailPerc = detailPerc + "\nClearing the Cache is recommended";
        }
        String sizeText;
        sizeText = files.length + " files; " + detailPerc;
        noteEdit.runOnUiThread(new SizeUpdater(noteEdit, sizeText));
    }

    /**
     * Does nothing when the value is null or not in the adapter.
     */
    private void selectSpinnerValue(Spinner spinner, String toSelect) {
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        if (toSelect != null) {
            int position = adapter.getPosition(toSelect);
            if (position >= 0) {
                spinner.setSelection(position);
            }
        }
    }

    @Override
    public void onResult(int id, Long argument, String value) {
        switch (id) {
            // Id 10 opens the link view on a Google search for the link text. Its result comes
            // back under request code 4 and fills the link field. dirty is cleared first, so the
            // pause on leaving does not save.
            case 10:
                String link = linkInput.getText().toString();

                dirty = false;
                Log.d("OffLine", "Online!");
                {
                    Intent i = new Intent(this, ClassResolver.getViewLinkClass());
                    i.putExtra("online_link", "https://www.google.com/#q=" + link);
                    i.putExtra("title", getString(R.string.menu_online));
                    i.setAction("OFFLINE_ACTION_VIEW_SEARCH");
                    startActivityForResult(i, 4);
                }
                return;
            case 11:
                finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results leave the form unchanged.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // A result without data puts the "..." placeholder in the field.
            case 4:
                String selectedLink = "...";
                if (intent != null) {
                    selectedLink = intent.getStringExtra("value");
                }
                Log.d("OffLine", "selected link: " + selectedLink);

                linkInput.setText(selectedLink);
                break;
            case 3:
                String selectedCategory = "...";
                if (intent != null) {
                    selectedCategory = intent.getStringExtra("value");
                }
                Log.d("OffLine", "select category: " + selectedCategory);

                categoryButton.setText(selectedCategory);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults that handleIntent may change: mode 0 means no download on save, and the network
        // check is on.
        mode = 0;
        checkNetwork = true;

        setContentView(R.layout.note_edit);
        findViewById(R.id.getAdFree).setVisibility(View.GONE);
        setTitle(R.string.edit_link);

        linkInput = (EditText) findViewById(R.id.link);
        titleInput = (EditText) findViewById(R.id.title);
        includesInput = (EditText) findViewById(R.id.includes_link);
        excludesInput = (EditText) findViewById(R.id.excludes_link);
        this.sizeView = (TextView) findViewById(R.id.size);
        Button button = (Button) findViewById(R.id.confirm);
        button.setOnClickListener(new ConfirmClickListener(this));
        button = (Button) findViewById(R.id.confirm_dwnl);
        button.setOnClickListener(new DownloadClickListener(this));
        button = (Button) findViewById(R.id.cancel);
        button.setOnClickListener(new CancelClickListener(this));
        button = (Button) findViewById(R.id.help);
        button.setOnClickListener(new HelpClickListener(this));

        categoryButton = (Button) findViewById(R.id.bCategory);
        // The category row is hidden in this case; otherwise the button opens the category picker.
        if (OffLine.proVersion) {
            findViewById(R.id.category_container).setVisibility(View.GONE);
        } else {
            categoryButton.setOnClickListener(new CategoryClickListener(this));
        }
        ArrayAdapter<CharSequence> adapter;

        maxLinksSiteSpinner = (Spinner) findViewById(R.id.sMaxLinksSite);
        adapter = ArrayAdapter.createFromResource(this, R.array.max_links_site_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxLinksSiteSpinner.setAdapter(adapter);

        maxLinksSpinner = (Spinner) findViewById(R.id.sMaxLinks);
        adapter = ArrayAdapter.createFromResource(this, R.array.max_links_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxLinksSpinner.setAdapter(adapter);
        maxLinksSpinner.setOnItemSelectedListener(new MaxLinksSelectListener(this));

        maxImagesSpinner = (Spinner) findViewById(R.id.sMaxImages);
        // Max images reuses the max-links-per-site value array.
        adapter = ArrayAdapter.createFromResource(this, R.array.max_links_site_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxImagesSpinner.setAdapter(adapter);

        depthSpinner = (Spinner) findViewById(R.id.sDepth);
        adapter = ArrayAdapter.createFromResource(this, R.array.depth_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        depthSpinner.setAdapter(adapter);
        depthSpinner.setOnItemSelectedListener(new DepthSelectListener(this));

        userAgentSpinner = (Spinner) findViewById(R.id.sUserAgent);
        adapter = ArrayAdapter.createFromResource(this, R.array.user_agent_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userAgentSpinner.setAdapter(adapter);

        newImagesCheck = (CheckBox) findViewById(R.id.cCheckNewImages);
        javascriptCheck = (CheckBox) findViewById(R.id.cJavascript);
        clearCacheCheck = (CheckBox) findViewById(R.id.cClearCache);
        keepUpToDateCheck = (CheckBox) findViewById(R.id.cKeepUpToDate);
        (downloadImagesCheck = (CheckBox) findViewById(R.id.cDownloadImages)).setOnCheckedChangeListener(new DownloadImagesListener(this));
        downloadFlashCheck = (CheckBox) findViewById(R.id.cDownloadFlash);
        externalCheck = (CheckBox) findViewById(R.id.cExternal);
        allowDeferredCheck = (CheckBox) findViewById(R.id.cAllowDeferred);

        // Restored before handleIntent, so a record already inserted before a restart is updated
        // instead of inserted again.
        noteId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
        if (database == null) {
            database = new LinkDatabase(this);
            database.open();
        }

        try {

            Intent intent = getIntent();

            handleIntent(intent);

        } catch (Exception e) {
            // A failure while reading the intent is only logged, so the form still opens with
            // whatever was filled in.
            Log.e("OffLine", "Error processing intent data: " + e.toString(), e);
        }
        // Filling the form does not count as an edit.
        dirty = false;
    }

    @Override
    protected void onDestroy() {
        // onPause has usually closed and nulled the database already; this covers the case where
        // it is still open.
        if (database != null) {
            if (database.isOpen()) {
                database.close();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // saveState still needs the open database, so it must run before the close.
        saveState();
        database.close();
        database = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (database == null) {
            database = new LinkDatabase(this);
            database.open();
        }
        if (helper == null) {
            helper = new ActivityHelper(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("OffLine", ">>onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Skipped after onPause has nulled the database; the id is still saved either way.
        if (database != null) {
            saveState();
        }
        outState.putSerializable("_id", noteId);
    }

    /**
     * Safe to call more than once; the field is cleared, so checkLink creates a fresh dialog next
     * time.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
