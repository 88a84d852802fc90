package it.bridelin.offlinepro.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offlinepro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineAdFreeTest {

    @Test
    public void launcherListsSavedLinksAndLicenceIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinkDatabase db = new LinkDatabase(context).open();
        db.insertLink("http://first.example/", null, "First page", null);
        db.insertLink("http://second.example/", null, null, null);
        db.close();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(OfflineAdFree.class, cls);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("First page", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
        assertEquals("http://second.example/", ((TextView) list.getChildAt(1).findViewById(R.id.text1)).getText().toString());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.unlicensed_dialog_body), shadowOf(dialog).getMessage().toString());
    }
}
