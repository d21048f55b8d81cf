package com.gmail.heagoo.appdm;

public final class LayoutIds {
	// The donate screen
	public static final int c = R.layout.donate;
	// The floating window of HackMemoryService
	public static final int n = R.layout.float_window;
}
