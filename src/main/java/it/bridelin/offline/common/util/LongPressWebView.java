/*
 * WebView subclass that builds its own long-press menu for links and images. It offers open
 * actions when the ViewLink finds an existing local file for the hit URL, and download actions
 * only when the ViewLink is in offline mode.
 */
package it.bridelin.offline.common.util;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.ContextMenu;
import android.webkit.WebView;

import java.io.File;

import it.bridelin.offline.common.ViewLink;

@SuppressLint("Instantiatable")
public class LongPressWebView extends WebView {
	ViewLink viewLink;

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		Log.d("OffLine", "WebView.onCreateContextMenu: ");
		WebView.HitTestResult result = getHitTestResult();
		String url = result.getExtra();
		// A single listener, built with this view and the hit URL, is attached to every item added
		// below; the item ids 1 to 5 are what tell the choices apart.
		WebViewMenuListener listener=new  WebViewMenuListener(this, url);
		
		switch (result.getType()) {
		case HitTestResult.IMAGE_TYPE:
		case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
		case HitTestResult.ANCHOR_TYPE:
		case HitTestResult.SRC_ANCHOR_TYPE:
			String title = result.getExtra();
			// The header shows at most the first 30 characters of the URL, and a null extra gives
			// an empty title.
			if (title==null) title="";
			else if (title.length()>30) title=title.substring(0, 30);
			menu.setHeaderTitle(title );
			
			File file=viewLink.findLocalFile(result.getExtra());
			// With no existing local file and offline mode off, no items are added here, so the
			// menu keeps only the header.
			if (file != null && file.exists()) {
				menu.add(0, 4, 0, "Open Link").setOnMenuItemClickListener(listener);
				menu.add(0, 5, 0, "Open in new tab").setOnMenuItemClickListener(listener);
			} else if (viewLink.offlineMode)  {
				menu.add(0, 1, 0, "Download now").setOnMenuItemClickListener(listener);
				menu.add(0, 2, 0, "Download next time").setOnMenuItemClickListener(listener);
				menu.add(0, 3, 0, "Dwnl & open new tab").setOnMenuItemClickListener(listener);
			}
		}
	}

	public LongPressWebView(ViewLink context) {
		super(context);
		viewLink=context;
	}
}
