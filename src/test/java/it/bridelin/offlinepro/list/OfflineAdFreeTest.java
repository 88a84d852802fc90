package it.bridelin.offlinepro.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.bridelin.offlinepro.R;

import static it.bridelin.offlinepro.TestSupport.context;
import static it.bridelin.offlinepro.TestSupport.saveLink;
import static it.bridelin.offlinepro.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineAdFreeTest {

    @Test
    public void launcherListsSavedLinksAndLicenceIsRefused() throws Exception {
        saveLink("http://first.example/", null, "First page", null);
        saveLink("http://second.example/", null, null, null);

        Activity activity = startApp();
        assertEquals(OfflineAdFree.class, activity.getClass());

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("First page", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
        assertEquals("http://second.example/", ((TextView) list.getChildAt(1).findViewById(R.id.text1)).getText().toString());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context().getString(R.string.unlicensed_dialog_body), shadowOf(dialog).getMessage().toString());
    }
}
