package com.gmail.heagoo.appdm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links into the bundled assets in the WebView, and hands any other link to an outside app.
 */
public class DonateWebViewClient extends WebViewClient {
	private final Activity activity;

	public DonateWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("file:///android_asset/")) {
			return false;
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
}
