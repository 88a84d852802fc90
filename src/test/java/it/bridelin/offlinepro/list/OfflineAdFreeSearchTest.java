package it.bridelin.offlinepro.list;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import it.bridelin.offlinepro.R;
import it.bridelin.offlinepro.TestSupport;

import static it.bridelin.offlinepro.TestSupport.saveLink;
import static it.bridelin.offlinepro.TestSupport.titles;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OfflineAdFreeSearchTest {

    @Test
    public void searchFiltersTheListByTitleOrLink() throws Exception {
        saveLink("http://127.0.0.1:9/news", null, "Daily", null);
        saveLink("http://127.0.0.1:9/other", null, "Weekly news", null);
        saveLink("http://127.0.0.1:9/sport", null, "Sport", null);
        ActivityController<? extends Activity> app = TestSupport.startAppController();
        Activity list = app.get();
        list.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_search));

        // the search dialog sends its query to the searchable activity, which, single-top, gets it in onNewIntent
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(list.getPackageName()).putExtra(SearchManager.QUERY, "news");
        ActivityInfo info = list.getPackageManager().queryIntentActivities(search, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(list.getClass().getName(), info.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        assertEquals(R.xml.searchable, info.metaData.getInt("android.app.searchable"));
        app.newIntent(search.setClassName(list, info.name));
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(List.of("Daily", "Weekly news"), titles(rows.getAdapter()));

        list.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_search));
        assertEquals(3, rows.getAdapter().getCount());
    }
}
