/*
 * A chrome client that swaps the web view for a page's full-screen custom view and back. Its state
 * lives on the shared ViewLink in customView, customViewCallback and fullscreenContainer. A
 * non-null customView means a custom view is showing: onShowCustomView sets it and
 * onHideCustomView clears it.
 */
package it.bridelin.offline.common;

import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

class FullscreenChromeClient extends WebChromeClient {
  final ViewLink viewLink;

  FullscreenChromeClient(ViewLink viewLink) {
    this.viewLink = viewLink;
  }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
      // Returning true marks each console message as handled, so it is not passed on to the
      // default handling.
      return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // if a view already exists then immediately terminate the new one
      Log.d("OffLine", "here in on ShowCustomView");

      // Only a FrameLayout is shown full screen; any other view passed in is left alone.
      if (view instanceof FrameLayout) {
        if (viewLink.customView != null) {
          callback.onCustomViewHidden();
          return;
        }
        
        Log.d("OffLine", "   frameLayut");
        viewLink.customViewCallback = callback;
        viewLink.webView.setVisibility(View.GONE);
        viewLink.fullscreenContainer.addView(view, ViewLink.centerLayoutParams);
        viewLink.customView = view;
        viewLink.fullscreenContainer.setVisibility(View.VISIBLE);
        viewLink.fullscreenContainer.bringToFront();
      }
    }
    
    @Override
    public void onHideCustomView() {
      // Any failure while tearing down the custom view is logged and not rethrown.
      try {
        if (viewLink.customView == null)
          return;
  
        Log.d("OffLine", "onCustomViewHidden");
        
        viewLink.customViewCallback.onCustomViewHidden();
  
        viewLink.customView.setVisibility(View.GONE);
        viewLink.fullscreenContainer.removeView(viewLink.customView);
        viewLink.customView = null;
        viewLink.fullscreenContainer.setVisibility(View.GONE);
        viewLink.webView.setVisibility(View.VISIBLE);
  
        viewLink.webView.reload();
      } catch (Throwable e) {
        Log.e("OffLine", "onHideCustomView: "+e);
      }
    }
  
  }
