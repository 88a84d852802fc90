/*
 * WebChromeClient for the views of a ViewLinkContainer. It opens popup windows as new views in
 * that container, asking first through a dialog whose two listeners call back into openPopupWindow
 * or answer the message themselves. It also swaps full-screen custom views in and out of the
 * container's fullscreen layer, passes page titles to the container, swallows console messages and
 * doubles database quotas.
 */
package it.bridelin.offline.common;

import android.app.AlertDialog;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import it.bridelin.offlinepro.R;

/**
 * Handles popup windows through a remembered choice in popupChoice: 0 blocks, 1 allows, and
 * any other value asks the user.
 */
class PopupChromeClient extends WebChromeClient
{
    final ViewLinkContainer container;

    PopupChromeClient(ViewLinkContainer container)
    {
        this.container = container;
    }

    /**
     * The new view copies page id, options and online mode from the current view; putting it in
     * the transport and sending the message makes WebView load the popup there.
     */
    final void openPopupWindow(Message resultMsg)
    {
        OfflineWebView newView =
                this.container.addNewView(
                        this.container.currentWebView.pageId,
                        null, null,
                        this.container.currentWebView.pageOptions,
                        this.container.currentWebView.onlineMode);
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(newView);
        resultMsg.sendToTarget();
    }

    public boolean onConsoleMessage(ConsoleMessage msg)
    {
        // True marks the message handled, so it is not passed on to the default console logging.
        return true;
    }

    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {
        // Returning false refuses the popup, as happens for a view without a registered context
        // menu; returning true means resultMsg is answered now or when a dialog button is pressed.
        if (!((OfflineWebView)view).isContextMenuRegistered()) {
            return false;
        }
        if (container.popupChoice == 0) {
            return false;
        }
        if (this.container.popupChoice == 1)
        {
            openPopupWindow(resultMsg);
        } else {
            AlertDialog.Builder builder = null;
            PopupAllowListener allowListener = new PopupAllowListener(this,isDialog,resultMsg);
            PopupBlockListener blockListener = new PopupBlockListener(this,resultMsg);
            // Not cancelable, so the dialog ends only through a button and one of the listeners
            // answers resultMsg.
            builder = new AlertDialog.Builder(this.container)
                    .setMessage(R.string.popup_window_attempt)
                    .setPositiveButton(R.string.allow, allowListener)
                    .setNegativeButton(R.string.block, blockListener)
                    .setCancelable(false);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.create().show();
        }
        return true;
    }

    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
        // e.g. an estimated 5 MB database gets a 10 MB quota.
        quotaUpdater.updateQuota(estimatedSize * 2L);
    }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
    }

    public void onHideCustomView()
    {
        try
        {
            if (this.container.customView == null)
            {
                return;
            }
            // Reverses onShowCustomView: the callback is told first, then the view is removed and
            // the page view is shown again and reloaded.
            this.container.customViewCallback.onCustomViewHidden();
            this.container.customView.setVisibility(View.GONE);
            this.container.fullscreenContainer.removeView(this.container.customView);
            this.container.customView = null;
            this.container.fullscreenContainer.setVisibility(View.GONE);
            this.container.currentWebView.setVisibility(View.VISIBLE);
            this.container.currentWebView.reload();
        }
        catch (Throwable t)
        {
            Log.e("OffLine","onHideCustomView: " + t);
        }

    }

    public void onReceivedTitle(WebView view, String title)
    {
        super.onReceivedTitle(view, title);
        try
        {
            OfflineWebView webView = (OfflineWebView)view;

            // The container title comes from the page only when the view has no title of its own;
            // the received title is stored either way.
            if (StringUtils.isEmpty(webView.title)) {
                this.container.setTitle(title);
            }

            webView.receivedTitle = title;
            if ((this.container.adHelper != null) && (this.container.adHelper == null))
            {
                throw null;
            }
        }
        catch (Exception e)
        {
            Log.e("OffLine", ">onReceivedTitle error: " + e);
        }
    }

    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
    {
        Log.d("OffLine","here in on ShowCustomView");
        // Only FrameLayout views are taken into the full-screen layer.
        if ((view instanceof FrameLayout))
        {
            // Only one custom view at a time; a second is declined at once through its callback.
            if (this.container.customView != null)
            {
                callback.onCustomViewHidden();
                return;
            }
            this.container.customViewCallback = callback;
            this.container.currentWebView.setVisibility(View.GONE);
            this.container.fullscreenContainer.addView(view, ViewLinkContainer.fullscreenLayoutParams);
            this.container.customView = view;
            this.container.fullscreenContainer.setVisibility(View.VISIBLE);
            this.container.fullscreenContainer.bringToFront();
        }
    }
}
