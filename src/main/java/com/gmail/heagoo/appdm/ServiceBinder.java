package com.gmail.heagoo.appdm;

import android.os.Binder;

/**
 * Returned by HackMemoryService.onBind; a bound client reaches the service through it.
 */
public class ServiceBinder extends Binder {
	private final HackMemoryService service;

	public ServiceBinder(HackMemoryService service) {
		this.service = service;
	}

	public HackMemoryService getService() {
		return service;
	}
}
