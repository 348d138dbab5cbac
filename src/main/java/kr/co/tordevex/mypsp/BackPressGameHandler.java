/*
 * Applies the same two-second double-press rule, but the second press sends the game activity to
 * its home screen instead of finishing it.
 */
package kr.co.tordevex.mypsp;

import android.widget.Toast;

import java.lang.ref.WeakReference;

import kr.co.tordevex.mypsp.utilsmy.Utils;

public class BackPressGameHandler
{
	private long m_backKeyPressedTime = 0;
	/**
	 * Held weakly; if the activity has been collected, the second press does nothing.
	 */
	private final WeakReference<NativeActivity> m_activity;
	private int m_resourceId;

	public BackPressGameHandler(NativeActivity context, int resource)
	{
		m_resourceId = resource;
		m_activity = new WeakReference<NativeActivity>(context);
	}

	public void onBackPressed()
	{
		if (System.currentTimeMillis() > m_backKeyPressedTime + 2000)
		{
			m_backKeyPressedTime = System.currentTimeMillis();
			showGuide();
			return;
		}
		if (System.currentTimeMillis() <= m_backKeyPressedTime + 2000)
		{
			NativeActivity activity = m_activity.get();

			if (activity != null)
			{
				activity.BackKeyHomeScreen();
			}
		}
	}

	public void showGuide()
	{
		// A resource id of zero or less falls back to the default close message.
		if (m_resourceId > 0)
		{
			Utils.ShowSnackbar(m_resourceId, Toast.LENGTH_LONG);
		} else
		{
			Utils.ShowSnackbar(R.string.backbutton_close, Toast.LENGTH_LONG);
		}
	}
}
