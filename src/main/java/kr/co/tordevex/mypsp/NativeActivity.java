package kr.co.tordevex.mypsp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kr.co.tordevex.mypsp.utilsmy.SpinnerMyData;
import kr.co.tordevex.mypsp.utilsmy.Utils;

/**
 * Game screen. MainAdapter starts it with the absolute .iso path in the "GamePath" extra; the path
 * goes to the core through NativeApp.init, and the on-screen controls (MyJoyControl, Start,
 * Select) feed the core as device 10. btn_mame_joystick opens dialog_joystick, whose choices apply
 * to MyJoyControl at once and are kept in the preferences below, which onCreate applies again.
 */
public class NativeActivity extends ParentActivity {
	static final int DEVICE_ID = 10; //화면 컨트롤

	// 화면 컨트롤 설정 (dialog_joystick)
	private static final String PREF_JOYSTICK_STICK = "joystick_stick";
	private static final String PREF_JOYSTICK_BUTTON = "joystick_button";
	private static final String PREF_JOYSTICK_PAD = "joystick_pad";
	private static final String PREF_JOYSTICK_ALPHA = "joystick_alpha";
	private static final String PREF_JOYSTICK_BUTTON_TYPE = "joystick_button_type";	// classJoyButtons 1..50
	private static final String PREF_JOYSTICK_PAD_TYPE = "joystick_pad_type";	// classJoyPad 1..21

	private MyJoyControl m_myJoyControl = null;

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

		// 화면 컨트롤: 저장된 설정을 적용하고, 메뉴 버튼으로 설정 창을 연다
		m_myJoyControl = findViewById(R.id.myjoycontrol);
		final View btnJoystick = findViewById(R.id.btn_mame_joystick);
		if (null != m_myJoyControl) {
			applyJoystickPrefs();
			if (null != btnJoystick) {
				btnJoystick.setOnClickListener(v -> showJoystickDialog());
			}
		}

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

	private void applyJoystickPrefs() {
		final Context context = getApplicationContext();
		m_myJoyControl.setJoystickState(Utils.getBooleanPref(context, PREF_JOYSTICK_STICK, true));
		m_myJoyControl.setJoybuttonState(Utils.getBooleanPref(context, PREF_JOYSTICK_BUTTON, true));
		m_myJoyControl.setJoypadState(Utils.getBooleanPref(context, PREF_JOYSTICK_PAD, true));
		m_myJoyControl.setJoystickAlpha(Utils.getIntPref(context, PREF_JOYSTICK_ALPHA, 255));
		m_myJoyControl.setJoybuttonType(Utils.getIntPref(context, PREF_JOYSTICK_BUTTON_TYPE, 1));
		m_myJoyControl.setJoyPadType(Utils.getIntPref(context, PREF_JOYSTICK_PAD_TYPE, 1));
	}

	/**
	 * Which controls show, their alpha (0..255, MyJoyControl clamps it to 10..255) and the button
	 * and pad layout types. Each change applies to MyJoyControl at once and is kept.
	 */
	private void showJoystickDialog() {
		final View view = getLayoutInflater().inflate(R.layout.dialog_joystick, null);

		setJoystickCheck(view, R.id.ck_joystick_stick, PREF_JOYSTICK_STICK, m_myJoyControl::setJoystickState);
		setJoystickCheck(view, R.id.ck_joystick_button, PREF_JOYSTICK_BUTTON, m_myJoyControl::setJoybuttonState);
		setJoystickCheck(view, R.id.ck_joystick_pad, PREF_JOYSTICK_PAD, m_myJoyControl::setJoypadState);

		final SeekBar seekBar = view.findViewById(R.id.sb_joystick_opacity_buttons);
		seekBar.setProgress(Utils.getIntPref(getApplicationContext(), PREF_JOYSTICK_ALPHA, 255));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				m_myJoyControl.setJoystickAlpha(progress);
				Utils.setIntPref(getApplicationContext(), PREF_JOYSTICK_ALPHA, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {}
		});

		setJoystickSpinner(view, R.id.spinner_joystick_button, 50, PREF_JOYSTICK_BUTTON_TYPE, m_myJoyControl::setJoybuttonType);
		setJoystickSpinner(view, R.id.spinner_joystick_dpad, 21, PREF_JOYSTICK_PAD_TYPE, m_myJoyControl::setJoyPadType);

		new AlertDialog.Builder(this)
				.setTitle(R.string.str_virtual_joystick)
				.setView(view)
				.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> dialog.dismiss())
				.show();
	}

	private void setJoystickCheck(View view, int id, final String szKey, final Consumer<Boolean> apply) {
		final CheckBox checkbox = view.findViewById(id);
		checkbox.setChecked(Utils.getBooleanPref(getApplicationContext(), szKey, true));
		checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			apply.accept(isChecked);
			Utils.setBooleanPref(getApplicationContext(), szKey, isChecked);
		});
	}

	// 항목은 타입 번호 1..nMax (보이는 이름과 값이 같다)
	private void setJoystickSpinner(View view, int id, int nMax, final String szKey, final Consumer<Integer> apply) {
		final List<SpinnerMyData> items = new ArrayList<>();
		for (int i = 1; i <= nMax; i++) {
			items.add(new SpinnerMyData(String.valueOf(i), String.valueOf(i)));
		}
		final Spinner spinner = view.findViewById(id);
		spinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item_large, items));
		spinner.setSelection(Utils.getIntPref(getApplicationContext(), szKey, 1) - 1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long rowId) {
				final int nType = Integer.parseInt(items.get(position).getData());
				apply.accept(nType);
				Utils.setIntPref(getApplicationContext(), szKey, nType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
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
