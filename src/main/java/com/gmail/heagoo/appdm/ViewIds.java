/*
 * Gathers the view ids that FloatWindowHelper and the tests look up in the donate and floating
 * window layouts.
 */
package com.gmail.heagoo.appdm;

public final class ViewIds {
	// The donate WebView
	public static final int I = R.id.donate_web;
	// The floating window's views
	public static final int valueEdit = R.id.value_edit;
	public static final int searchButton = R.id.search_button;
	public static final int modifyButton = R.id.modify_button;
	public static final int statusText = R.id.status_text;
}
