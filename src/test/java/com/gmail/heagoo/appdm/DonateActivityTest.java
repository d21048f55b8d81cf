/*
 * Checks under Robolectric that the donate screen loads its bundled page, and that its WebView
 * client keeps asset links inside the WebView while sending any other link to an outside activity.
 */
package com.gmail.heagoo.appdm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

	@Test
	public void showsBundledPageAndOpensOutsideLinksElsewhere() throws Exception {
		DonateActivity activity = Robolectric.setupActivity(DonateActivity.class);
		WebView web = activity.findViewById(ViewIds.I);
		assertEquals("file:///android_asset/donate.html", shadowOf(web).getLastLoadedUrl());
		// The asserted URL only means something if donate.html is really packaged and non-empty.
		assertTrue(activity.getAssets().open("donate.html").available() > 0);
		DonateWebViewClient client = (DonateWebViewClient) shadowOf(web).getWebViewClient();

		// An asset URL returns false, so the WebView loads it itself and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/donate.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/donate"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.org/donate", started.getDataString());
	}
}
