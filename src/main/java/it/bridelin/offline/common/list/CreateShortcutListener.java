/*
 * Create button handler: builds a shortcut from the typed name and closes the picker, or shows a
 * toast and stays open when no name is given.
 */
package it.bridelin.offline.common.list;

import android.view.View;
import android.widget.Toast;

import it.bridelin.offline.common.StringUtils;
import it.bridelin.offlinepro.R;

class CreateShortcutListener implements View.OnClickListener {
	final ShortCutActivity activity;

	CreateShortcutListener(ShortCutActivity act) {
		this.activity=act;
	}
	public void onClick(View v) {
        // A null view, null text and an empty string all count as no name.
        if (activity.nameEdit != null && activity.nameEdit.getText()!=null
                && !StringUtils.isEmpty(activity.nameEdit.getText().toString())) {
            String name = activity.nameEdit.getText().toString();
            ShortCutActivity.createShortcut(activity,name);
            activity.finish();
        } else {
        	Toast.makeText(activity, R.string.msg_enter_valid_shortcut, Toast.LENGTH_SHORT).show();
        }
	}


}
