package it.bridelin.offlinepro.list;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;

import static it.bridelin.offlinepro.TestSupport.saveLink;
import static it.bridelin.offlinepro.TestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SortViewTest {

    @Test
    public void moveUpAndDownSwapTheOrder() throws Exception {
        saveLink("http://127.0.0.1:9/a", null, "A", null);
        saveLink("http://127.0.0.1:9/b", null, "B", null);
        saveLink("http://127.0.0.1:9/c", null, "C", null);
        ActivityController<? extends Activity> app = TestSupport.startAppController();
        Activity list = app.get();
        list.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_sort));
        Intent intent = shadowOf(list).getNextStartedActivity();
        app.pause().stop();
        SortView sort = Robolectric.buildActivity(SortView.class, intent).setup().get();
        ListView rows = sort.getListView();

        rows.performItemClick(null, 2, rows.getAdapter().getItemId(2));
        sort.findViewById(R.id.move_up).performClick();
        assertEquals(List.of("A", "C", "B"), titles(rows.getAdapter()));
        sort.findViewById(R.id.move_up).performClick();
        sort.findViewById(R.id.move_up).performClick(); // already first: stays
        assertEquals(List.of("C", "A", "B"), titles(rows.getAdapter()));
        rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
        sort.findViewById(R.id.move_down).performClick();
        sort.findViewById(R.id.move_down).performClick(); // already last: stays
        assertEquals(List.of("C", "B", "A"), titles(rows.getAdapter()));

        sort.findViewById(R.id.close_sort).performClick();
        TestSupport.restart(app);
        assertEquals(List.of("C", "B", "A"), titles(((ListView) list.findViewById(android.R.id.list)).getAdapter()));
    }
}
