package com.gmail.heagoo.common;

import android.graphics.drawable.Drawable;

public class RunningAppInfo {
	public String packageName;
	public String appName;
	public Drawable icon;
	// The pid as a decimal string
	public String pid;
}
