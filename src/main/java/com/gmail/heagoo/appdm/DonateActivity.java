/*
 * Shows a screen whose web view loads the bundled donate.html asset, with page handling given to a
 * DonateWebViewClient bound to this activity.
 */
package com.gmail.heagoo.appdm;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class DonateActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.c);
		WebView wv = (WebView)findViewById(ViewIds.I);
		wv.setWebViewClient(new DonateWebViewClient(this));
		wv.loadUrl("file:///android_asset/donate.html");
	}

}
