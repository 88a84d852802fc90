/*
 * Screen for reordering saved links. It opens LinkDatabase, loads the links into a
 * SortCursorAdapter, and wires the up, down and close buttons to listeners that read and write its
 * package-private fields. A row click stores selectedPosition and selectedId; the adapter uses
 * them to highlight the row and the move listeners use them to swap sort numbers. After a swap,
 * refreshCursor re-queries and swaps in a new cursor. The database is closed in onDestroy.
 */
package it.bridelin.offlinepro.list;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offlinepro.R;

public class SortView extends ListActivity {

	/**
	 * Opened in onCreate, shared with the move listeners and closed in onDestroy.
	 */
	LinkDatabase database;

	private String category = null;

	private String sortOrder = null;

	/**
	 * -1 means no row is selected; the move listeners check this before swapping.
	 */
	int selectedPosition = -1;
	long selectedId = -1;
	/**
	 * Set from the row count of the cursor in onCreate; MoveDownClickListener refuses to move the
	 * row at itemCount - 1.
	 */
	long itemCount = 1000;

	private ImageButton moveUpButton = null;
	private ImageButton moveDownButton = null;

	private TextView categoryLabel = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("OffLine", "onNewIntent: " + intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sortlist);
		categoryLabel = (TextView) findViewById(R.id.tCategory);

		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		database = new LinkDatabase(this);
		database.open();

		// The field starts as null, so on creation the else branch runs and hides the label; "..."
		// is also treated as no category.
		if (category != null && !category.equals("..."))
		{
			TextView empty = (TextView) findViewById(android.R.id.empty);
			empty.setText("");
			categoryLabel.setVisibility(View.VISIBLE);
			categoryLabel.setText(getString(R.string.category) + ": " + category);
		}
		else
		{
			category = null;
			categoryLabel.setVisibility(View.GONE);
		}
		// The null category and null sortOrder are passed to queryLinks. The cursor is handed to
		// the activity to manage across its lifecycle.
		Cursor cursor = database.queryLinks(category, sortOrder);
		startManagingCursor(cursor);

		// These column-to-view mappings go to the adapter, but its bindView sets both text views
		// itself.
		String[] from = new String[]{"link", "lastUpdate"};
        int[] to = new int[]{R.id.text1, R.id.text2};

		// Now create a simple cursor adapter and set it to display
		SortCursorAdapter adapter = new SortCursorAdapter(this, this, R.layout.notes_row, cursor, from, to);
		setListAdapter(adapter);
		itemCount = cursor.getCount();

		moveUpButton = (ImageButton) findViewById(R.id.move_up);
		moveUpButton.setOnClickListener(new MoveUpClickListener(this));
		moveDownButton = (ImageButton) findViewById(R.id.move_down);
		moveDownButton.setOnClickListener(new MoveDownClickListener(this));

		ImageButton closeButton = (ImageButton) findViewById(R.id.close_sort);
		closeButton.setOnClickListener(new CloseClickListener(this));

		registerForContextMenu(getListView());		

		category = null;	
		Intent intent = getIntent();
		if (intent != null)
			Log.d("OffLine", "Action SortView: " + intent.getAction() + " - type: " + intent.getType());

		// No row is marked when the screen opens.
		selectedId = -1;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Storing the position and id, then notifying the adapter, redraws the rows so bindView
		// moves the highlight to this row.
		selectedPosition = position;		
		selectedId = id;
		SortCursorAdapter adapter = (SortCursorAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
		Log.d("OffLine", "Position: " + position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Item ids 2 and 3 only log and report the item as handled; no reordering happens for
		// them.
		if (item.getItemId() == 2)
		{
			Log.d("OffLine", "sort by date");				
			return true;
		}
		else if (item.getItemId() == 3)
		{
			Log.d("OffLine", "sort by title");				
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The move buttons are hidden while the options menu is open and shown again when it
		// closes.
		moveUpButton.setVisibility(View.INVISIBLE);
		moveDownButton.setVisibility(View.INVISIBLE);
		return super.onMenuOpened(featureId, menu);
	}


	@Override
	public void onOptionsMenuClosed(Menu menu) {
		moveUpButton.setVisibility(View.VISIBLE);
		moveDownButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Re-runs the same query with the current category and order, then swaps the adapter's cursor;
	 * changeCursor closes the old cursor, and the new one is put under activity management.
	 * Callers call notifyDataSetChanged afterwards.
	 */
	static void refreshCursor(SortView sortView)
	{
		Cursor cursor = sortView.database.queryLinks(sortView.category, sortView.sortOrder);			
		((SortCursorAdapter) sortView.getListAdapter()).changeCursor(cursor);
		sortView.startManagingCursor(cursor);
	}

	@Override
	protected void onDestroy() {
		Log.d("OffLine", "OnDestroy SortView");
		// A failure when closing is logged, so super.onDestroy still runs.
		if (database != null)
			try {
				this.database.close();
			}
			catch (Throwable e) {
				Log.e("OffLine", e.toString());
			}
		super.onDestroy();
	}

	@Override
	protected void onPause() {		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
