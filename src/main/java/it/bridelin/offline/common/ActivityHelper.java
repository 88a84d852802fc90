package it.bridelin.offline.common;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * The constructor takes an activity but keeps no state from it. The viewer calls the hooks below;
 * this plain helper does nothing in them (an ads subclass loaded by reflection may).
 */
public class ActivityHelper {

    public ActivityHelper(final Activity activity) {
    }

    public void initUi() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
