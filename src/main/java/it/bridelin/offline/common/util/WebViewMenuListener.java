/*
 * Handles a choice from the context menu for one link in a LongPressWebView: each instance holds
 * the link's url and passes it to the owner's viewLink actions according to the item id.
 */
package it.bridelin.offline.common.util;

import android.util.Log;
import android.view.MenuItem;

	class WebViewMenuListener implements MenuItem.OnMenuItemClickListener
	{
		final String url;

		final LongPressWebView owner;

		WebViewMenuListener( LongPressWebView webView, String url )
		{
			this.owner = webView;
			this.url = url;

		}

		@Override
		public boolean onMenuItemClick( MenuItem item )
		{
			Log.d( "OffLine", "WebView.onCreateContextMenu selected: " + item.getItemId() + " - url: " + url );
			// Ids 1 and 3 both download at once, and id 2 queues the url with addDeferred.
			switch( item.getItemId() )
			{
				// 4 opens the link in place and 5 in a new viewer; unknown ids do nothing but
				// still count as handled.
				case 1:
				{
					owner.viewLink.downloadNow( url );
					break;
				}
				case 2:
				{
					owner.viewLink.addDeferred( url );
					break;
				}
				case 3:
				{
					owner.viewLink.downloadNow( url );
					break;
				}
				case 4:
				{
					owner.viewLink.openUrl( url, false );
					break;
				}
				case 5:
				{
					owner.viewLink.openUrl( url, true );
					break;
				}
				default:
			}
			// Returning true marks every item as handled, so no other listener handles the click.
			return true;
		}
	}
