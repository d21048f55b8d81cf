/*
 * Keeps one floating-window LayoutParams object for the application's lifetime; HackMemoryService
 * fills and reuses it.
 */
package com.gmail.heagoo.appdm;

import android.app.Application;
import android.view.WindowManager.LayoutParams;

public class MyApplication extends Application {
	private LayoutParams layoutParams = new LayoutParams();

	/**
	 *  For the floating window
	 */
	public final LayoutParams getLayoutParams()
	{
		return layoutParams;
	}

}
