/*
 * Main game-list screen of the app. A static initializer decides at class load whether the native
 * library can be used. onCreate then either shows an error dialog whose OK button finishes the
 * activity, or builds a five-column game grid backed by MainAdapter along with an FTP button.
 * Returning from the FTP screen refreshes the adapter and re-checks the empty-list message. The
 * about dialog reads and writes the same "show_filename" preference that onCreate applies to the
 * adapter, and destroying the activity ends the app's processes.
 */
package kr.co.tordevex.mypsp;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import kr.co.tordevex.mypsp.ftp.MyFtpActivity;
import kr.co.tordevex.mypsp.utilsmy.Utils;

public class MainActivity extends ParentActivity{
	/**
	 * Set true only when loadLibrary succeeds; it stays false for an "armeabi" device or a missing
	 * binary.
	 */
	static public boolean libraryLoaded = false;
	private static boolean m_hasUnsupportedABI = false;
	private static boolean m_hasNoNativeBinary = false;
	static{
		// Runs once per class load, before any onCreate. An "armeabi" device never attempts the
		// load, so the two error flags are never both true.
		if (Build.CPU_ABI.equals("armeabi")) {
			m_hasUnsupportedABI = true;
		} else {
			try {
				System.loadLibrary("mypsp_jni");
				libraryLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				m_hasNoNativeBinary = true;
			}
		}
	}

	/**
	 * Stays null on the error path or when the grid view is absent, so every use checks for null
	 * first.
	 */
	private MainAdapter m_mainAdapter;
	
	private BackPressCloseHandler m_backPressCloseHandler = null;

	// Refreshes the game list after returning from the FTP screen
	private final ActivityResultLauncher<Intent> resultLauncher_ftp =
			registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					result -> {
						//ActivityResult currently maybe success or fail
						new Handler(Looper.getMainLooper()).postDelayed(() -> {
							if (m_mainAdapter != null) {
								m_mainAdapter.refreshData();
								setMessageGameNotFoundShow();
							}
						},500);
					});

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.game_main);

		m_backPressCloseHandler = new BackPressCloseHandler(this, R.string.backbutton_close);

		final Button btnAppInfo = findViewById(R.id.btn_app_info);
		if(null != btnAppInfo) {
			btnAppInfo.setOnClickListener(v -> showAppInfo());
		}

		// On this path no adapter or grid is created and the empty-list message is never
		// evaluated; OK closes the screen.
		if (m_hasUnsupportedABI || m_hasNoNativeBinary) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (m_hasUnsupportedABI) {
				builder.setMessage(Build.CPU_ABI + " target is not supported.").setTitle("Error starting MYPSP");
			} else {
				builder.setMessage("The native part of MYPSP for ABI " + Build.CPU_ABI + " is missing.")
						.setTitle("Error starting MYPSP");
			}

			builder.setPositiveButton(R.string.str_popup_ok, (dialog, which) -> finish());

			final AlertDialog alert = builder.create();
			alert.show();
		}else {
			final FloatingActionButton btnFtp = findViewById(R.id.btn_ftp);
			if (null != btnFtp) {
				btnFtp.setAlpha(0.8f);
				btnFtp.setOnClickListener(v -> {
					final Intent intent = new Intent(getApplicationContext(), MyFtpActivity.class);
					resultLauncher_ftp.launch(intent);
				});
			}

			// gridView
			final RecyclerView gridView = findViewById(R.id.gridview_images);
			if (null != gridView) {
				m_mainAdapter = new MainAdapter();
				// The saved preference is applied before the adapter is attached, so the first
				// bind already uses it.
				m_mainAdapter.setShowFileName(Utils.getBooleanPref(getApplicationContext(), "show_filename", false));

				// The column count is fixed at 5 whatever the orientation or screen width.
				gridView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 5));
				gridView.setAdapter(m_mainAdapter);
			}

			// Initial evaluation after the adapter exists; the FTP result callback repeats it
			// after each refresh.
			setMessageGameNotFoundShow();
		}
	}

	private void setMessageGameNotFoundShow () {
		TextView gameNotFound = findViewById(R.id.tv_game_not_found);
		if (null != gameNotFound && null != m_mainAdapter) {
			// The label depends only on the adapter count: 0 items makes it VISIBLE, 3 items makes
			// it GONE.
			if (m_mainAdapter.getItemCount() == 0) {
				gameNotFound.setVisibility(View.VISIBLE);
			} else {
				gameNotFound.setVisibility(View.GONE);
			}
		}
	}

	private void showAppInfo() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LayoutInflater inflater = getLayoutInflater();
		View view = null;
		if (null != inflater) {
			view = inflater.inflate(R.layout.about_action_dialog, null);
		}

		// If inflation yields no view, the dialog still shows, but with only its title and no
		// buttons or cancel action.
		if (null != view) {
			//1. privacy
			Button btnPrivacy = view.findViewById(R.id.btn_about_privacy);
			btnPrivacy.setOnClickListener(v -> Utils.execCustomTabsIntent("http://www.app-policy.example/mobile/policy/app.html"));

			//2. How to use
			Button btnHowto = view.findViewById(R.id.btn_game_howto);
			btnHowto.setOnClickListener(v -> Utils.exec_homepage_media("bd2XL8RRe2A"));

			//3. App Settings
			Button btnAppSettings = view.findViewById(R.id.btn_about_settings);
			btnAppSettings.setOnClickListener(v -> {
				try {
					// Opens the system app-details page for this package. If no activity handles
					// it, the error text is shown in a snackbar instead of crashing.
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse("package:" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Utils.ShowSnackbar(e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
				}
			});
			// The app-notification settings action exists only from API 26, so the button is made
			// visible and wired only there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//4. App notification Settings
				Button btnAppSettingsNoti = view.findViewById(R.id.btn_popup_settings_noti);
				btnAppSettingsNoti.setVisibility(View.VISIBLE);
				btnAppSettingsNoti.setOnClickListener(v -> {
					try {
						Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);

						intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Utils.ShowSnackbar(e.getLocalizedMessage(), Snackbar.LENGTH_LONG);
					}
				});
			}

			//5. show filename checkbox
			CheckBox checkbox = view.findViewById(R.id.cb_show_gametitle);
			if (null != checkbox) {
				checkbox.setChecked(Utils.getBooleanPref(getApplicationContext(), "show_filename", false));
				// Each toggle updates the adapter, redraws every item and persists the choice. If
				// the adapter is null, the change is neither applied nor saved.
				checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if (null != m_mainAdapter) {
						m_mainAdapter.setShowFileName(isChecked);
						m_mainAdapter.notifyDataSetChanged();
						Utils.setBooleanPref(getApplicationContext(), "show_filename", isChecked);
					}
				});
			}

			builder.setView(view);
			builder.setNegativeButton(R.string.str_popup_cancel, (dialog, which) -> dialog.dismiss());

		}
		builder.setTitle(R.string.str_about_title);
		builder.show();
	}

	//컨피규레이션 변경이 일어나면 불려 온다
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	//백키 등의 처리
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is always consumed here and BackPressCloseHandler decides whether to close; every
		// other key goes to the default handling.
		switch (keyCode) {

			case KeyEvent.KEYCODE_BACK:
				if (null != m_backPressCloseHandler) {
					m_backPressCloseHandler.onBackPressed();
				}
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//액티비티가 Destory 될 때.
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// First kills each other running process listed for this app, then the app's own process.
		// Exceptions from the lookup are ignored so that the final kill still runs.
		final int myPid = android.os.Process.myPid();
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (null != activityManager) {
			try {
				final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
					if (info.pid != myPid) {
						android.os.Process.killProcess(info.pid);
					}
				}
			} catch (final Exception ex) {
			}
		}

		// Process 종료 시켜버림.
		android.os.Process.killProcess(myPid);
	}

	@Override
	public void rxHandleMessage(Message msg) {}
}
