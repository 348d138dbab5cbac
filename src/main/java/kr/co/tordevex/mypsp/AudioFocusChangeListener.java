/*
 * Tracks whether audio focus is held, based on focus-change callbacks.
 */
package kr.co.tordevex.mypsp;

import android.media.AudioManager;

public class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener
{
	private boolean hasAudioFocus = false;
	
	public AudioFocusChangeListener()
	{

	}
	
	@Override
	public void onAudioFocusChange(int aFocusChange)
	{
		// Only full gain and full loss change the flag; transient losses leave it untouched.
		switch (aFocusChange)
		{
		case AudioManager.AUDIOFOCUS_GAIN:
			hasAudioFocus = true;
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			hasAudioFocus = false;
			break;
		}
		
	}

	public boolean hasAudioFocus()
	{
		return hasAudioFocus;
	}
}
