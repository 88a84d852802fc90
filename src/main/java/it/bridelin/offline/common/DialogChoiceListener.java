/*
 * Reacts to a pick in a list dialog for the ViewLink it holds. Each of the four item indexes sets
 * viewLink.pageType and then does one thing with viewLink.cachePath: nothing, queue it for a
 * deferred download, download it now, or load it online.
 */
package it.bridelin.offline.common;

import android.content.DialogInterface;
import android.widget.Toast;

class DialogChoiceListener implements DialogInterface.OnClickListener{

	final ViewLink viewLink;

	DialogChoiceListener(ViewLink viewLink){
		this.viewLink=viewLink;
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		// Indexes outside 0 to 3 match no case and do nothing. Only case 0 cancels the dialog
		// itself.
		switch (item) {
		case 0:
			Toast.makeText(viewLink, "No action", Toast.LENGTH_SHORT)
			.show();
			viewLink.pageType = 2;
			dialog.cancel();
			break;
		case 1:
			Toast.makeText(viewLink, "Download next time",
					Toast.LENGTH_SHORT).show();
			viewLink.pageType = 3;
			viewLink.addDeferred(viewLink.cachePath);

			break;
		case 2:
			viewLink.pageType = 4;
			viewLink.setTitle(" ONLINE - Download");
			viewLink.downloadNow(viewLink.cachePath);
			break;
		case 3:
			Toast.makeText(viewLink, "Go online",
					Toast.LENGTH_SHORT).show();
			viewLink.pageType = 1;
			viewLink.setTitle(" ONLINE");
			viewLink.loadPage(viewLink.cachePath);

			break;
		}

	}

}
