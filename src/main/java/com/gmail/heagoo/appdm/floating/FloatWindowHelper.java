package com.gmail.heagoo.appdm.floating;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gmail.heagoo.appdm.HackMemoryService;
import com.gmail.heagoo.appdm.R;
import com.gmail.heagoo.appdm.ViewIds;

/**
 * Binds the floating window's views to the memory search of HackMemoryService.
 */
public class FloatWindowHelper {
	// Anonymous regions only, as libmemctl reads the type
	private static final int TYPE = 1;

	private final HackMemoryService service;
	private final EditText valueEdit;
	private final TextView statusText;
	// The process being searched, -1 before the first search
	private int targetPid = -1;

	public FloatWindowHelper(HackMemoryService service, View floatView) {
		this.service = service;
		valueEdit = (EditText) floatView.findViewById(ViewIds.valueEdit);
		statusText = (TextView) floatView.findViewById(ViewIds.statusText);

		// The overlay takes key input only while the value is typed
		valueEdit.setOnTouchListener((v, event) -> {
			service.setFocusable(true);
			return false;
		});
		floatView.findViewById(ViewIds.searchButton).setOnClickListener(v -> search());
		floatView.findViewById(ViewIds.modifyButton).setOnClickListener(v -> modify());
	}

	// Gives null, with a word on the status line, when the field holds no number
	private Integer readValue() {
		try {
			return Integer.valueOf(valueEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			statusText.setText(R.string.not_a_number);
			return null;
		}
	}

	private void search() {
		Integer value = readValue();
		if (value == null) {
			return;
		}
		// Focus goes back before the search, so the high hack level that it sets stays
		service.setFocusable(false);
		int count;
		if (targetPid == -1 || !service.isPidRunning(targetPid)) {
			targetPid = service.getForegroundPid();
			if (targetPid == -1) {
				statusText.setText(R.string.no_foreground_app);
				return;
			}
			service.memctlInit(targetPid + "", 0);
			service.memctlInitWait(TYPE);
			count = service.memctlSearch32(TYPE, value);
			service.setHackLevelHigh();
		} else {
			count = service.memctlSearch32Again(TYPE, value);
		}
		statusText.setText(service.getString(R.string.found, count));
	}

	private void modify() {
		Integer value = readValue();
		if (value == null) {
			return;
		}
		service.setFocusable(false);
		int count = service.memctlSetValue(TYPE, value);
		statusText.setText(service.getString(R.string.changed, count));
	}
}
