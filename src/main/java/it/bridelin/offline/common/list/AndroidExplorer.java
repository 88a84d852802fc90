/*
 * A file picker screen that starts at the folder in the launching intent's "root" extra, or "/"
 * when there is none. It hands the chosen file's path back to the caller as the "value" extra with
 * RESULT_OK. loadDirectory fills two parallel lists, display names and full paths, whose indexes
 * match list rows. Clicks, the context menu and the delete confirmation all find their file by row
 * position in fullPaths. Deleting asks through DialogHelper first, which answers in onResult with
 * id 6 and the row position, and the folder is then reloaded.
 */
package it.bridelin.offline.common.list;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.bridelin.offline.common.util.DialogHelper;
import it.bridelin.offline.common.util.InputCallback;
import it.bridelin.offlinepro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class AndroidExplorer extends ListActivity implements InputCallback {

    private TextView locationView;
    /**
     * Text shown for each row; it stays index-aligned with fullPaths, and directory names carry a
     * trailing "/".
     */
    private ArrayList displayNames = null;
    /**
     * Absolute path for each row at the same index as displayNames; this is what clicks and menus
     * read.
     */
    private ArrayList fullPaths = null;
    private String rootPath = "/";
    /**
     * Folder shown last, kept so loadDirectory(null) can reload it after a delete.
     */
    private String currentRoot;
    /**
     * Set from the launching intent's "filter" extra in onCreate.
     */
    String fileFilter = null;

    /**
     * A null root reloads currentRoot; any other root becomes the new currentRoot. Below the top
     * folder, two navigation rows come first. For "/sdcard/Download" the rows are "/" pointing to
     * "/" and "../" pointing to "/sdcard", followed by the sorted entries.
     */
    private void loadDirectory(String root) {
        File[] entries = null;
        if (root != null) {
            currentRoot = root;
        } else {
            root = currentRoot;
        }
        Log.d("OffLine", "Explorer root: " + rootPath);
        locationView.setText("Location: " + root);
        displayNames = new ArrayList();
        fullPaths = new ArrayList();
        File file = new File(root);
        // listFiles returns null when the path is not a readable directory, and then only the
        // navigation rows are listed.
        entries = file.listFiles(new ExplorerFilter(this));
        if (!root.equals(rootPath)) {
            displayNames.add(rootPath);
            fullPaths.add(rootPath);
            displayNames.add("../");
            fullPaths.add(file.getParent());
        }

        if (entries != null) {
            // File compares by pathname, so entries come out in lexicographic path order.
            Arrays.sort(entries);
            for (int i = 0; i < entries.length; i++) {
                File entry = entries[i];
                String path = entry.getPath();

                // The path is stored without the "/" that directories get in their display name.
                fullPaths.add(path);
                if (!entry.isDirectory()) {
                    displayNames.add(entry.getName());
                } else {
                    displayNames.add(entry.getName() + "/");
                }
            }
        }
        ExplorerAdapter fileList = new ExplorerAdapter(this, this, R.layout.explorer_row, displayNames);
        setListAdapter(fileList);
    }

    @Override
    public void onResult(int id, Long argument, String value) {
        // Id 6 is the delete confirmation; argument holds the row position that
        // onContextItemSelected passed in.
        if (id == 6) {
            String path = (String) fullPaths.get(argument.intValue());
            File file = new File(path);
            // Only regular files are deleted; the folder is then reloaded so both lists match the
            // disk again.
            if (file.isFile()) {
                Log.d ("OffLine", "Delete file: " + path);
                file.delete();
                loadDirectory(null);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        File file = new File((String) fullPaths.get(info.position));
        switch (item.getItemId()) {
            // "Open" returns the path to the caller, just as a click on a file does.
            case 1: {
                Intent intent = new Intent();
                intent.putExtra("value", file.toString());
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case 2: {
                String message = getString(R.string.dialog_delete, file.getName());
                // Nothing is deleted yet; removal happens in onResult once the user confirms.
                DialogHelper.showConfirm(this, "Delete file", message, 6, -1, new Long(info.position));
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explorer_main);

        locationView = (TextView) findViewById(R.id.path);
        Bundle extras = getIntent().getExtras();
        String root = rootPath;
        if (extras != null) {
            // An intent without a "root" extra keeps the default top folder "/".
            if (extras.getString("root") != null) {
                root = extras.getString("root");
            }

            fileFilter = extras.getString("filter");
        }

        Log.d("OffLine", "Explorer root: " + root);
        loadDirectory(root);
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        File file = new File((String) fullPaths.get(info.position));
        // Directories, including the "/" and "../" rows, get an empty menu.
        if (file.isFile()) {
            menu.add(0, 1, 0, R.string.menu_open_file);
            menu.add(0, 2, 0, R.string.menu_delete);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = new File((String) fullPaths.get(position));

        if (file.isDirectory()) {
            // Unreadable folders are not entered; an alert with the folder name is shown instead.
            if (file.canRead()) {
                loadDirectory((String) fullPaths.get(position));
            } else {
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(new StringBuilder("[").append(file.getName()).append("] folder can't be read!").toString())
                        .setPositiveButton("OK", new OkClickListener(this)).show();
            }
        } else {
            // Any row that is not a directory counts as the choice and closes the picker.
            Intent intent = new Intent();
            intent.putExtra("value", file.toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
