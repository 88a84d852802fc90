/*
 * Tests the category screen opened from the list's filter menu. Each category is added through the
 * last row, "New...", and named by answering a DialogText with type. Context items rename, sort
 * and delete categories, and picking a row returns it to the list, which then shows only that
 * category's links. Rows are compared as strings, with "..." first and "New..." last around the
 * names.
 */
package it.bridelin.offline.common.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;

import static it.bridelin.offlinepro.TestSupport.contextItem;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogCategoryTest {

    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a null item into "null" instead of throwing.
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    /** Answers the name dialog the category screen opened. */
    private static void type(DialogCategory categories, String name) {
        // Assumes the next started screen is the name prompt, and consumes it from the queue.
        Intent ask = shadowOf(categories).getNextStartedActivity();
        assertEquals(DialogText.class.getName(), ask.getComponent().getClassName());
        DialogText dialog = Robolectric.buildActivity(DialogText.class, ask).setup().get();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.confirm).performClick();
        shadowOf(categories).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    @Test
    public void categoriesAreMadeRenamedSortedDeletedAndFilterTheList() throws Exception {
        saveLink("http://127.0.0.1:9/w1", null, "Work one", "Work");
        saveLink("http://127.0.0.1:9/n", null, "No category", null);
        saveLink("http://127.0.0.1:9/w2", null, "Work two", "Work");
        Activity list = TestSupport.startApp();
        list.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_filter_category));
        Intent pick = shadowOf(list).getNextStartedActivity();
        DialogCategory categories = Robolectric.buildActivity(DialogCategory.class, pick).setup().get();
        ListView view = categories.getListView();

        // "Work" is added twice, but the rows hold it once, so a name already present is not added
        // again.
        for (String name : new String[]{"Work", "Home", "Work"}) {
            // Clicks the last row; its position and id are both count minus one.
            view.performItemClick(null, view.getCount() - 1, view.getCount() - 1); // "New..."
            type(categories, name);
        }
        assertEquals(List.of("...", "Work", "Home", "New..."), rows(view.getAdapter()));
        // Context item 2 at position 2, "Home", asks for a new name. Then item 5 sorts the list,
        // which puts "Garden" before "Work".
        categories.onContextItemSelected(contextItem(2, 2, 2)); // rename Home
        type(categories, "Garden");
        categories.onContextItemSelected(contextItem(5, 0, 0)); // sort
        assertEquals(List.of("...", "Garden", "Work", "New..."), rows(view.getAdapter()));
        // Adding "Garden" again after sorting leaves the rows unchanged, so the duplicate check
        // still holds on the sorted list.
        view.performItemClick(null, view.getCount() - 1, view.getCount() - 1); // "New..." after sorting
        type(categories, "Garden");
        assertEquals(List.of("...", "Garden", "Work", "New..."), rows(view.getAdapter()));
        // Context item 3 at position 1 removes "Garden".
        categories.onContextItemSelected(contextItem(3, 1, 1)); // delete Garden
        assertEquals(List.of("...", "Work", "New..."), rows(view.getAdapter()));

        // Picking row 1, "Work", and returning it filters the list to the two Work links. The
        // header names the category, and column 5 of each row holds it.
        view.performItemClick(null, 1, 1);
        shadowOf(list).receiveResult(pick, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        ListView links = list.findViewById(android.R.id.list);
        assertEquals(2, links.getAdapter().getCount());
        assertEquals("Category: Work", ((TextView) list.findViewById(R.id.tCategory)).getText().toString());
        for (int i = 0; i < 2; i++) {
            assertEquals("Work", ((android.database.Cursor) links.getAdapter().getItem(i)).getString(5));
        }

        // The stored list "Bank;Food Bank;" contains "Bank" both alone and inside "Food Bank".
        // Renaming gives Money and Food Bank, and an empty name gives Food Bank alone, so only the
        // whole entry is matched.
        for (String name : new String[]{"Money", ""}) { // rename, then delete, Bank in a list an earlier sort left
            // commit writes synchronously, so the dialog built next reads the reset list. Each
            // pass starts from the same two names.
            list.getSharedPreferences("it.bridelin.offline.common.common", 0).edit().putString("categories", "Bank;Food Bank;").commit();
            // A new dialog from the same pick intent reads the stored list during setup.
            DialogCategory earlier = Robolectric.buildActivity(DialogCategory.class, pick).setup().get();
            earlier.onContextItemSelected(contextItem(2, 1, 1));
            type(earlier, name);
            assertEquals(name.isEmpty() ? List.of("...", "Food Bank", "New...") : List.of("...", "Money", "Food Bank", "New..."),
                    rows(earlier.getListView().getAdapter()));
        }
    }
}
