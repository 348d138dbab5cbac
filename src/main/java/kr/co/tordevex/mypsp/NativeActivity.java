package kr.co.tordevex.mypsp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import kr.co.tordevex.mypsp.utilsmy.Utils;

/**
 * Game screen. MainAdapter starts it with the absolute .iso path in the "GamePath" extra; the path
 * goes to the core through NativeApp.init, and the on-screen controls (MyJoyControl, Start,
 * Select) feed the core as device 10.
 */
public class NativeActivity extends ParentActivity {
	private static final int DEVICE_ID = 10; //화면 컨트롤

	private BackPressGameHandler m_backPressGameHandler = null;
	private AudioManager m_audioManager = null;
	private final AudioFocusChangeListener m_audioFocusChangeListener = new AudioFocusChangeListener();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity_main);

		m_backPressGameHandler = new BackPressGameHandler(this, R.string.backbutton_game);
		m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Start, Select 버튼
		setKeyButton(R.id.btn_mame_start, KeyEvent.KEYCODE_BUTTON_START);
		setKeyButton(R.id.btn_mame_select, KeyEvent.KEYCODE_BUTTON_SELECT);

		// 게임 경로를 코어에 넘긴다
		NativeApp.init(getIntent().getStringExtra("GamePath"));
	}

	/**
	 * A press sends keyDown and a release or cancel sends keyUp for the key, through
	 * Utils.sendKeyAction, which also shows the pressed state.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void setKeyButton(int id, final int keyCode) {
		final View btn = findViewById(id);
		if (null != btn) {
			btn.setOnTouchListener((v, event) -> {
				Utils.sendKeyAction(v, DEVICE_ID, event.getActionMasked(), keyCode);
				return true;
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestAudioFocus();
	}

	@Override
	protected void onPause() {
		abandonAudioFocus();
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	private void requestAudioFocus() {
		if (null != m_audioManager) {
			// A granted request brings no callback, so the listener is told of the gain here.
			if (m_audioManager.requestAudioFocus(m_audioFocusChangeListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				m_audioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void abandonAudioFocus() {
		if (null != m_audioManager) {
			m_audioManager.abandonAudioFocus(m_audioFocusChangeListener);
			m_audioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		}
	}

	//백키 처리: 두 번 누르면 홈 화면으로
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (null != m_backPressGameHandler) {
					m_backPressGameHandler.onBackPressed();
				}
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called by BackPressGameHandler on the second back press: the game keeps its state and the
	 * task goes behind the home screen.
	 */
	public void BackKeyHomeScreen() {
		moveTaskToBack(true);
	}

	@Override
	public void rxHandleMessage(Message msg) {}
}
