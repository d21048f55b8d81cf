/*
 * Drives HackMemoryService under Robolectric in three ways: a bound client reading the process
 * list, memctl calls on bad input, and the floating window searching, narrowing and rewriting an
 * int inside this JVM process. A shadowed ActivityManager stands in for the device's task and
 * process lists.
 */
package com.gmail.heagoo.appdm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.gmail.heagoo.common.RunningAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HackMemoryServiceTest.DeviceService.class)
public class HackMemoryServiceTest {

	/** A device takes startForeground(0, null) as no notification */
	@Implements(Service.class)
	public static class DeviceService extends ShadowService {
		@Implementation
		protected void startForeground(int id, Notification notification) throws Exception {
			// A null notification is dropped here instead of going on to ShadowService.
			if (notification != null) super.startForeground(id, notification);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each call replaces both the single top task and the whole process list, so a test can change
	 * the device state between assertions.
	 */
	private void device(String topPackage, RunningAppProcessInfo... processes) {
		ActivityManager am = app.getSystemService(ActivityManager.class);
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = new ComponentName(topPackage, topPackage + ".Main");
		shadowOf(am).setTasks(Arrays.asList(task));
		shadowOf(am).setProcesses(Arrays.asList(processes));
	}

	/**
	 * The first package doubles as the process name; importance 100 is IMPORTANCE_FOREGROUND and
	 * 200 is IMPORTANCE_VISIBLE.
	 */
	private static RunningAppProcessInfo process(int pid, int importance, String... packages) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(packages[0], pid, packages);
		info.importance = importance;
		return info;
	}

	private List<View> overlays() {
		return ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
	}

	@Test
	public void boundClientReadsProcessesAndForegroundPid() {
		HackMemoryService service = ((ServiceBinder) Robolectric.buildService(HackMemoryService.class)
				.create().get().onBind(new Intent())).getService();
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.launcher";
		// Registering the launcher as the home app is what the last assertion relies on, where a
		// home screen on top gives no foreground pid.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

		// This app is installed, with its label; com.unknown is not
		String own = app.getPackageName();
		device(own, process(101, 100, own, "com.lib"), process(102, 200, own),
				process(103, 100, "com.unknown"), process(104, 100, "com.lib", own));
		// The one entry expected is this app, given once with pid 101, the first process listing
		// it, though 102 and 104 list it too.
		List<?> apps = service.getRunningAppInfos();
		assertEquals(1, apps.size());
		RunningAppInfo info = (RunningAppInfo) apps.get(0);
		assertEquals(own, info.packageName);
		assertEquals("Security", info.appName);
		assertEquals("101", info.pid);
		// This app is in two foreground processes
		assertEquals(-1, service.getForegroundPid());
		assertTrue(service.isPidRunning(102));
		assertFalse(service.isPidRunning(105));

		// With 102 only visible (200), 101 is the one foreground process holding the top package.
		device(own, process(101, 100, own), process(102, 200, own));
		assertEquals(101, service.getForegroundPid());
		// com.launcher has a foreground process, yet as the home app on top it yields -1.
		device("com.launcher", process(201, 100, "com.launcher"));
		assertEquals(-1, service.getForegroundPid());
	}

	@Test
	public void memctlRefusesMissingProcessAndBadPid() {
		HackMemoryService service = Robolectric.buildService(HackMemoryService.class).get();
		// No process has pid Integer.MAX_VALUE, so init fails and the wait after it also returns
		// -1.
		assertEquals(-1, service.memctlInit(Integer.MAX_VALUE + "", 0));
		assertEquals(-1, service.memctlInitWait(1));
		assertEquals(-1, service.memctlInit("1x", 0));
		assertEquals(-1, service.memctlSearch32(1, 1));
	}

	@Test
	public void floatingWindowSearchesNarrowsAndModifiesTheForegroundApp() {
		// The foreground app's pid is this JVM's own, so the search scans memory the test can
		// write to.
		device("com.game", process((int) ProcessHandle.current().pid(), 100, "com.game"));
		ServiceController<HackMemoryService> controller = Robolectric.buildService(HackMemoryService.class)
				.create().startCommand(0, 1);
		View window = overlays().get(0);
		TextView value = window.findViewById(ViewIds.valueEdit);
		TextView status = window.findViewById(ViewIds.statusText);
		View search = window.findViewById(ViewIds.searchButton);
		WindowManager.LayoutParams params = ((MyApplication) app).getLayoutParams();

		// Touching the value field clears FLAG_NOT_FOCUSABLE so the overlay can take typing.
		value.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// The field is still empty, so readValue reports not_a_number and no memctl call is made.
		search.performClick();
		assertEquals(app.getString(R.string.not_a_number), status.getText().toString());

		// Only a is held in a local, which a search of this process for a later value leaves alone
		int a = 0x6EC00000 | (int) (System.nanoTime() & 0xFFFF);
		// a lies between 0x6EC00000 and 0x6EC0FFFF, so a + 0x20000 stays positive; low bits 0x1234
		// give a = 0x6EC01234, then 0x6EC11234 and 0x6EC21234. A direct buffer in native order
		// keeps both ints off the Java heap, in the form a 32-bit scan reads.
		ByteBuffer buffer = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
		buffer.putInt(0, a).putInt(4, a + 0x10000);
		value.setText(a + "");
		// This first search sets memctl up on this process; the number of hits varies, so only the
		// status format is checked.
		search.performClick();
		assertNotEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		assertTrue(status.getText().toString().matches("\\d+ addresses found"));
		// Offset 0 now goes from a to a + 0x10000, while offset 4 held a + 0x10000 all along and
		// was never a first hit, so the narrowing search keeps offset 0 only.
		buffer.putInt(0, a + 0x10000);
		value.setText((a + 0x10000) + "");
		search.performClick();
		value.setText((a + 0x20000) + "");
		window.findViewById(ViewIds.modifyButton).performClick();
		// Only the int that went from a to a + 0x10000 was kept
		assertEquals(a + 0x20000, buffer.getInt(0));
		assertEquals(a + 0x10000, buffer.getInt(4));

		controller.destroy();
		assertTrue(overlays().isEmpty());
	}
}
