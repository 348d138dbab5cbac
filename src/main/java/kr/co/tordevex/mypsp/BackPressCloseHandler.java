/*
 * Double-press-to-exit: the first back press shows a hint and opens a two-second window, and a
 * second press inside that window finishes the activity.
 */
package kr.co.tordevex.mypsp;

import android.app.Activity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import kr.co.tordevex.mypsp.utilsmy.Utils;

public class BackPressCloseHandler 
{
	private long m_backKeyPressedTime = 0;
	private final WeakReference<Activity> m_activity; 
	private int m_resourceId;

	public BackPressCloseHandler(Activity context, int resource)
	{
		m_resourceId = resource;
		m_activity = new WeakReference<Activity>(context);
	}

	public void onBackPressed() 
	{
		// Example: a press at t=10000 stores 10000; a press at 11500 finishes the activity, while
		// one at 12500 shows the hint again and restarts the window.
		if (System.currentTimeMillis() > m_backKeyPressedTime + 2000) 
		{
			m_backKeyPressedTime = System.currentTimeMillis();
			showGuide();
			return;
		}
		if (System.currentTimeMillis() <= m_backKeyPressedTime + 2000) 
		{
			Activity activity = m_activity.get();

			if (activity != null)
			{
				activity.finish();
			}
		}
	}
	
	public void showGuide() 
	{
		// A resource id of zero or less falls back to the default close message.
		if(m_resourceId > 0)
		{
			Utils.ShowSnackbar(m_resourceId, Toast.LENGTH_LONG);	
		}
		else
		{
			Utils.ShowSnackbar(R.string.backbutton_close, Toast.LENGTH_LONG);	
		}
	}
	
	
}
