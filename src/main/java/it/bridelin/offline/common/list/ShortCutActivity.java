/*
 * Lets the user build a home-screen shortcut from a stored link. The list shows links from
 * LinkDatabase; tapping one hides the list, reveals the name group with the title or link
 * prefilled, and records its id. Create or download-all then put a launch intent into the result
 * via setResult, and the listeners finish the activity to deliver it. The database stays open from
 * onCreate to onDestroy.
 */
package it.bridelin.offline.common.list;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.bridelin.offline.common.ClassResolver;
import it.bridelin.offline.common.StringUtils;
import it.bridelin.offlinepro.R;

public class ShortCutActivity extends ListActivity {

    private Button cancelButton = null;
    private Button createButton = null;
    private Button downloadAllButton = null;
    /**
     * Package-visible so CreateShortcutListener can read the typed name.
     */
    EditText nameEdit = null;

    private TextView selectedLinkText = null;
    
    /**
     * Row _id of the picked link; stays 0 until a row is tapped.
     */
    private long selectedId=0;
    
    LinkDatabase database=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();
        String action = startIntent.getAction();

        setContentView(R.layout.launcher_shortcuts);

        this.database=new LinkDatabase(this);
        database.open();

        this.createButton = (Button) this.findViewById(R.id.create_shortcut);
        this.createButton.setOnClickListener(new CreateShortcutListener(this));
        // Create stays hidden, like the name group below, until onListItemClick reveals it, so
        // selectedId is set first.
        createButton.setVisibility(View.GONE);

        this.downloadAllButton = (Button)this.findViewById(R.id.create_download_all);
        this.downloadAllButton.setOnClickListener(new DownloadAllShortcutListener(this));

        this.cancelButton = (Button)this.findViewById(R.id.cancel_shortcut);
        this.cancelButton.setOnClickListener(new CancelShortcutListener(this));

        this.nameEdit = (EditText)this.findViewById(R.id.shortcut_name);

        View grp = this.findViewById(R.id.shortcut_group);
        grp.setVisibility(View.GONE);
        
        selectedLinkText = (TextView) findViewById(R.id.text_select);

        Cursor myCursor = database.queryLinks(null,null);
        // Lets the activity manage the cursor's lifecycle alongside its own.
        startManagingCursor(myCursor);

        // Create an array to specify the fields we want to display in the list (only the link)
        String[] from = new String[] {"link"};

        // and an array of the fields we want to bind those fields to (in this case just text1)
        int[] to = new int[]{R.id.text1};

        // ShortcutCursorAdapter's bindView sets text1 itself, preferring title over link.
        ListAdapter adapter = new ShortcutCursorAdapter(this,this, R.layout.notes_row, myCursor, from, to);
        setListAdapter(adapter);

    }
    @Override
    protected void onDestroy() {
        Log.d("OffLine","Destroy shortcut");
        try {
        	// Closed before super.onDestroy; any error is logged rather than thrown.
        	database.close();

            super.onDestroy();
        } catch (Throwable t) {
            Log.e("OffLine",t.toString());
        }
    }

    /**
     * id is the row's _id from the cursor adapter, used to re-read the link and later as the
     * shortcut key.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        View grp = this.findViewById(R.id.shortcut_group);
        grp.setVisibility(View.VISIBLE);
        this.createButton.setVisibility(View.VISIBLE);
        this.getListView().setVisibility(View.GONE);
        this.downloadAllButton.setVisibility(View.GONE);
        try {
        	Cursor c  = database.getLinkCursor(id);
        	// Name defaults to the title, falling back to the link when the title is empty.
        	String note = c.getString(c.getColumnIndexOrThrow("title"));
        	if (StringUtils.isEmpty(note)) {
        		note = c.getString(c.getColumnIndexOrThrow("link"));
        	}
            
            this.selectedLinkText.setText("Selected link:\n" + c.getString(c.getColumnIndexOrThrow("link")));
            Log.d("OffLine","Item: id" + id + " - position: " + position + "- title:" + note);

            this.nameEdit.setText(note);
            // Set only after the reads succeed; on an exception it keeps its previous value.
            this.selectedId=id;
            
            c.close();
        } catch (Exception ex) {
            Log.e("OffLine",ex.toString());
        }
    }

    /**
     * Builds an ACTION_MAIN intent for the resolved OffLine class carrying the id as a string
     * extra, e.g. "42", and returns it with the name and shortcut icon as an OK result.
     */
    static void createShortcut(ShortCutActivity act, String name) {

        Intent newIntent = new Intent(Intent.ACTION_MAIN);
        newIntent.setClassName(act, ClassResolver.getOffLineClass().getName());
        newIntent.putExtra("it.bridelin.offline.shortcut", "" + act.selectedId);

        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, newIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(act,R.drawable.shortcut);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);
        act.setResult(Activity.RESULT_OK,shortcutIntent);
    }

    static void createDownloadAllShortcut(ShortCutActivity act) {

        Intent newIntent = new Intent(Intent.ACTION_MAIN);
        newIntent.setClassName(act, ClassResolver.getOffLineClass().getName());
        // Same extra key as a single-link shortcut, so the launched activity tells the two apart
        // by this value.
        newIntent.putExtra("it.bridelin.offline.shortcut", "download-all");

        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, newIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Download All");
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(act,R.drawable.short_all);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);
        act.setResult(Activity.RESULT_OK,shortcutIntent);
    }

}
