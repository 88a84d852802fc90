/*
 * Routes a context-menu choice for one link to the owning OfflineWebView: ids 1 and 3 call
 * downloadNow with false or true, 4 and 5 call openLink with false or true, and 2 adds a deferred
 * link.
 */
package it.bridelin.offline.common;

import android.view.MenuItem;

class MenuActionListener implements MenuItem.OnMenuItemClickListener {
	final String url;
	final OfflineWebView owner;

	MenuActionListener(OfflineWebView owner, String url) { 
		this.owner = owner; 
		this.url = url; 
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			owner.downloadNow(url, false);
			break;
		case 3:
			owner.downloadNow(url, true);
			break;
		case 5:
			owner.openLink(url, true);
			break;
		case 4:
			owner.openLink(url, false);
			break;
		case 2:
			owner.addDeferredLink(url);
			break;
		}
		// Every click is reported as handled, including ids not matched above.
		return true;
	}
}
