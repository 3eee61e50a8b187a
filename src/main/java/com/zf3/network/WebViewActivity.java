/*
 * Shows one page in a full-screen WebView, started by AndroidNetworkManager.openInWebView with a
 * url and an optional embedJs extra. onCreate builds the view and its client, onPause closes the
 * activity, and onDestroy tears the WebView down. Any setup failure finishes the activity.
 */
package com.zf3.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

public class WebViewActivity extends Activity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Intent intent = getIntent();
			String url = intent.getStringExtra("url");
            final String embedJs = intent.getStringExtra("embedJs");
			// Without a url there is nothing to show, so the activity closes at once.
			if (url == null || url.isEmpty()) {
				finish();
				return;
			}

			// Must run before setContentView, since Android requires window features to be
			// requested before content is added.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			webView = new WebView(this);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs after each finished page load, not only the first, so embedJs is
                    // injected again on every navigation.
                    if (embedJs != null && embedJs.length() > 0) {
                        view.evaluateJavascript(embedJs, null);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // intent links are never followed; only their browser_fallback_url, if
                    // it is an http or https address, is loaded in this view. Malformed ones are
                    // ignored.
                    if(url.startsWith("intent")){
                        try {
                            Intent intent = Intent
                                    .parseUri(url, Intent.URI_INTENT_SCHEME);

                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (URLUtil.isNetworkUrl(fallbackUrl)) view.loadUrl(fallbackUrl);
                        } catch (URISyntaxException e) { }
                        return true;
                    }

                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();

                    return !TextUtils.isEmpty(host) && (url.startsWith("fb://") && host.contains("profile"));
                }
            });

			setContentView(webView);
		}
		catch (Exception e) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (webView != null) {
			try {
				webView.onPause();
				webView.pauseTimers();
			}
			catch (Exception e) { }
		}

		// Leaving the screen closes it, so the page is never resumed.
		finish();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			try {
				// The view is detached from its parent, stopped and stripped of its client before
				// destroy(); the field is cleared so later calls skip it.
				if (webView.getParent() != null) {
					((ViewGroup) webView.getParent()).removeView(webView);
				}
				webView.stopLoading();
				webView.setWebViewClient(null);
				webView.destroy();
				webView = null;
			}
			catch (Exception e) { }
		}

		super.onDestroy();
	}
}
