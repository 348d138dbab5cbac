/*
 * Keeps process-wide state for the app: the application context, weak references to the current
 * activity, the main activity, the current dialog and the current adapter, and a crash handler.
 * onCreate stores the context and installs the handler. On Android P and later, it gives WebView a
 * data directory suffix when running outside the main process. Screens register themselves through
 * the static setters, and onDestroy clears every reference.
 */
package kr.co.tordevex.mypsp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class AppApplication extends Application 
{

	/**
	 * Set in onCreate and used by the crash handler to show its toast.
	 */
	private static Context mApplicationContext;
	private static WeakReference<ParentActivity> mActivityReference;
	private static WeakReference<ParentActivity> mMainActivityReference;
	private static WeakReference<ParentDialog> mDialogReference;
	private static WeakReference<ParentAdapter> mAdapterReference;

	@Override
	public void onCreate() 
	{
		super.onCreate();

		mApplicationContext = getApplicationContext();

		// Applies to every thread that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String processName = getProcessName(mApplicationContext);

			// A process whose name differs from the package name gets its own WebView data
			// directory suffix, since WebView does not share one directory across processes.
			if (!getPackageName().equals(processName)) {
				WebView.setDataDirectorySuffix(processName);
			}
		}
	}

	private String getProcessName(Context context) {
		if (context == null) return null;

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks for the running process whose pid matches this one, and returns null if none
		// matches.
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			int pid = android.os.Process.myPid();

			if (processInfo.pid == pid) {
				return processInfo.processName;
			}
		}

		return null;
	}
	
	/**
	 * After this, every getter returns null until screens register again.
	 */
	public static void onDestroy()
	{		
		if(mMainActivityReference != null)
		{
			mMainActivityReference.clear();
			mMainActivityReference = null;
		}
		
		if(mActivityReference != null)
		{
			mActivityReference.clear();
			mActivityReference = null;
		}
				
		if(mDialogReference != null)
		{
			mDialogReference.clear();
			mDialogReference = null;
		}

		if(mAdapterReference != null)
		{
			mAdapterReference.clear();
			mAdapterReference = null;
		}
	}
	
	/**
	 * Passing null clears only the current activity; the main activity reference stays as it is.
	 */
	public static void setCurrentActivity(ParentActivity activity)
	{
		if(mActivityReference != null)
		{
			mActivityReference.clear();
			mActivityReference = null;
		}
		
		if(activity != null)
		{
			mActivityReference = new WeakReference<ParentActivity>(activity);
		}

		// The main screen is also kept as the main activity while it exists.
		if(activity instanceof MainActivity)
		{
			mMainActivityReference = new WeakReference<ParentActivity>(activity);
		}
	}

	/**
	 * Returns null if nothing was set or if the activity has already been garbage collected.
	 */
	public static ParentActivity getCurrentActivity()
	{
		if(mActivityReference != null)
		{
			return mActivityReference.get();
		}
		
		return null;
	}
	
	public static ParentActivity getMainActivity()
	{
		if(mMainActivityReference != null)
		{
			return mMainActivityReference.get();
		}
		
		return null;
	}

	
	public static void setCurrentDialog(ParentDialog dialog)
	{
		if(mDialogReference != null)
		{
			mDialogReference.clear();
			mDialogReference = null;
		}
		
		if(dialog != null)
		{
			mDialogReference = new WeakReference<ParentDialog>(dialog);
		}
	}
	
	public static ParentDialog getCurrentDialog()
	{
		if(mDialogReference != null)
		{
			return mDialogReference.get();
		}
		
		return null;
	}

	public static void setCurrentAdapter(ParentAdapter adapter)
	{
		if(mAdapterReference != null)
		{
			mAdapterReference.clear();
			mAdapterReference = null;
		}

		if(adapter != null)
		{
			mAdapterReference = new WeakReference<ParentAdapter>(adapter);
		}
	}
	
	/**
	 * Shows the exception text in a toast, waits 4.5 seconds, then kills the process.
	 */
	private static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		@Override
		public void uncaughtException(Thread thread, final Throwable e)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					// Toast needs a thread with a Looper, so this new thread prepares one and
					// loops to let the toast display.
					Looper.prepare();
					
					Toast.makeText(mApplicationContext, e.toString(), Toast.LENGTH_LONG).show();
					
					Looper.loop();
				}
			}.start();
			
			try
			{
				// Keeps the process alive while the long toast shows; an interrupt just ends the
				// wait early.
				Thread.sleep(4500);
			}
			catch (InterruptedException ex)
			{
				
			}
			
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

}
