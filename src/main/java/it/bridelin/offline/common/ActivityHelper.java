package it.bridelin.offline.common;

import android.app.Activity;

/**
 * The constructor takes an activity but keeps no state from it.
 */
public class ActivityHelper {

    public ActivityHelper(final Activity activity) {
    }
}
