/*
 * Runs as a started service that inflates a floating overlay, wraps it in a FloatWindowHelper,
 * adds it to the window manager using the application-wide layout parameters, and starts a
 * background monitor thread. Public methods find the foreground app's process id, list foreground
 * apps, check whether a pid is alive and toggle the overlay's focusability, next to native memctl
 * routines. The hack level, guarded by lock, is shared by setFocusable, setHackLevelHigh and the
 * monitor thread. onDestroy relies on the window, view and thread that onStartCommand created.
 */
package com.gmail.heagoo.appdm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.gmail.heagoo.appdm.floating.FloatWindowHelper;
import com.gmail.heagoo.common.RunningAppInfo;

import java.util.ArrayList;
import java.util.List;

public class HackMemoryService extends Service {
	
	static {
        // Loads the native memctl library when the class is initialized, so the native methods
        // below are linked before any call.
        System.loadLibrary("memctl");
	}

	Handler handler = new Handler();
	
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private View floatView;
    
    /**
     * Built in onStartCommand around the same view that is added to the window manager.
     */
    FloatWindowHelper controller;
	
	/**
	 * Set false just before the monitor thread starts and true in onDestroy to end its loop.
	 */
	boolean stopped;
	
	/**
	 * Guards hackLevel against concurrent access from the monitor thread and callers of
	 * setFocusable and setHackLevelHigh.
	 */
	Object lock = new Object();
	
	// The hack level: 0 means no hack, 12 is the high level.
	int hackLevel = 0;	
	
	private MonitorThread monitorThread;
	
	/**
	 * Tracks whether FLAG_NOT_FOCUSABLE is currently off; starts false to match the flags set in
	 * onStartCommand.
	 */
	private boolean focusable = false;

	private final IBinder binder = new ServiceBinder(this);
	
    /**
     * Loops until stopped is seen true; an interrupt only cuts the current sleep short, because
     * the exception is swallowed and the loop condition is checked again.
     */
    private class MonitorThread extends Thread {

        public MonitorThread(){
        }

        public void run() {
            while (!stopped)
            {
				try {
					// Each pass waits four seconds first, so with level 12 a pass lasts about 4
					// seconds and with level 0 about 5.
					Thread.sleep(1000 * 4);
				} catch (InterruptedException e) {
				}
				
            	synchronized (lock) {
            		// This extra second is slept while holding lock, so setFocusable and
            		// setHackLevelHigh can block for up to a second.
            		if (hackLevel <= 0) {
    					try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
    				}
            	}
            }
        }
    }
    
    /**
     * Returns the pid of the single foreground-importance process whose package list contains the
     * top task's package, or -1 for the home screen, no task, or zero or several matching
     * processes.
     */
    public final int getForegroundPid()
    {
    	ActivityManager atyMgr = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> taskList = atyMgr.getRunningTasks(1);
        if (taskList!=null && !taskList.isEmpty())
        {
        	ActivityManager.RunningTaskInfo info = taskList.get(0);
        	ComponentName cn = info.topActivity;            	
        	String pkgName = cn.getPackageName();

        	// If the home package cannot be resolved it is null, equals returns false, and the
        	// search goes on.
        	if (pkgName.equals(getHomePackageName())) {
        		return -1;
        	}

    		List<RunningAppProcessInfo> processes = atyMgr.getRunningAppProcesses();
    		List correspondingRunings = new ArrayList();
    		int size = processes.size();
    		for (int i=0; i<size; i++)
    		{
    			ActivityManager.RunningAppProcessInfo proInfo = processes.get(i);
    			// 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND, so background processes are
    			// skipped.
    			if (proInfo.importance != 100) {
    				continue;
    			}
    			
    			String[] pkgNames = proInfo.pkgList;
    			if (pkgNames != null) {
    				int pSize = pkgNames.length;
    				for (int j=0; j<pSize; j++) {
    					String packageN = pkgNames[j];  
    					if (pkgName.equals(packageN))
    					{
    						correspondingRunings.add(proInfo.pid);
    						break;
    					}
    				}
    			}
    		}

    		// Example: two foreground processes sharing the top package give size 2, so -1 is
    		// returned rather than guessing.
    		if (correspondingRunings.size()==1)
    		{
    			return (Integer)correspondingRunings.get(0);
    		}
    	}
    	return -1;
    }
    
    /**
     * Resolves the default activity for MAIN with CATEGORY_HOME; any exception, such as no
     * resolvable launcher, leaves the result null.
     */
    private String getHomePackageName() {
        String name = null;
        try {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            name = resolveInfo.activityInfo.packageName;
        } catch (Exception e) {
        }
        return name;
    } 
    
    /**
     * Level and focus change together: true sets level 12, false sets 0. The window is updated
     * only when focus actually changes, and the flags are rebuilt from scratch, so other flags are
     * dropped. Requires the overlay to have been added by onStartCommand.
     */
    public final void setFocusable(boolean useFocus) {
    	synchronized (lock) {
			if (useFocus) {
				hackLevel = 12;
			} else {
				hackLevel = 0;
			}
    	}

		if (focusable != useFocus) {
			layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

			if (!useFocus) {
				layoutParams.flags = layoutParams.flags
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			}
			windowManager.updateViewLayout(floatView, layoutParams);
			focusable = useFocus;
		}
    } 
    
    /**
     * Linear scan of running processes; true on the first pid match.
     */
    public final boolean isPidRunning(int pid) {
    	boolean ret = false;
    	ActivityManager actvityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procList = actvityManager.getRunningAppProcesses();
        int size = procList.size();
        for (int i=0; i<size; i++ ) {
            RunningAppProcessInfo process = procList.get(i);
            if (pid == process.pid) {
            	ret = true;
            	break;
            }
        }
	    return ret;
    }
    
    /**
     * Collects at most 24 foreground-importance processes, keyed by the first package in each,
     * skipping packages the package manager cannot resolve; pid is stored as text.
     */
    public final List getRunningAppInfos() {
    	ActivityManager actvityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	PackageManager pm = getPackageManager();
		
		ApplicationInfo info;
		RunningAppInfo appInfo;
        List<RunningAppProcessInfo> procList = actvityManager.getRunningAppProcesses();
        List appList = new ArrayList(); 
        int latest = 0;
        int size = procList.size();
        for (int i=0; i<size; i++ ) {
            RunningAppProcessInfo process = procList.get(i);
            if (process.importance != 100) continue;
            if (process.pkgList == null) continue;
            if (process.pkgList.length <= 0) continue;
            String pkgName = process.pkgList[0];
            
            try {
            	info = pm.getApplicationInfo(pkgName, 0);
            } catch (NameNotFoundException e) {
            	continue;
            }
            
            appInfo = new RunningAppInfo();
            appInfo.packageName = pkgName;
            appInfo.appName = (String)info.loadLabel(pm);
            appInfo.icon = info.loadIcon(pm);
            appInfo.pid = process.pid + "";
            appList.add(appInfo);
            // latest counts only added entries; with 30 qualifying processes the loop stops after
            // the 24th.
            if (++latest >= 24) break;
        }
        return appList;
	}
	
	public native int memctlInit(String pidTxt, int enableDebug);
	
	public native int memctlInitWait(int type);
	
	public native int memctlSearch32(int type, int value);
	
	public native int memctlSearch32Again(int type, int value);
	
	public native int memctlSetValue(int type, int value);
	
	public final void setHackLevelHigh() {
		synchronized (lock) {
			hackLevel = 12;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Set before the interrupt so the woken thread sees stopped and leaves its loop.
		stopped = true;
        monitorThread.interrupt();	
        
        windowManager.removeView(floatView);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		startForeground(0, null);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is passed because the window manager becomes the view's parent in addView.
		floatView = inflater.inflate(LayoutIds.n, null);
		controller = new FloatWindowHelper(this, floatView);
		
	    windowManager = (WindowManager) getApplicationContext().getSystemService("window");
	    // This object is shared through MyApplication, so these settings change the same instance
	    // setFocusable later edits.
	    layoutParams = ((MyApplication)getApplication()).getLayoutParams();
	    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	    layoutParams.format = PixelFormat.RGBA_8888;
	    // Starts not focusable, matching focusable being false, with outside touches reported and
	    // layout allowed past screen limits.
	    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	    layoutParams.flags = layoutParams.flags
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
	    layoutParams.flags = layoutParams.flags
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	    layoutParams.alpha = 1f;
	    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
	    
	    // default the layout to screen horz center, and at the top
	    DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
	    // Centres a 240dp-wide area horizontally; e.g. width 1080 and density 3 give (1080 - 720)
	    // / 2 = 180.
	    layoutParams.x = (dm.widthPixels - (int) (240 * dm.density)) / 2;
	    layoutParams.y = 0;	// screen top
	    layoutParams.width = LayoutParams.WRAP_CONTENT;
	    layoutParams.height = LayoutParams.WRAP_CONTENT;

	    windowManager.addView(floatView, layoutParams);

	    stopped = false;
	    monitorThread = new MonitorThread();
	    monitorThread.start();
	    
	    // START_STICKY lets the system recreate the service after it is killed, calling
	    // onStartCommand again.
	    return START_STICKY;
	}
}
