package kr.co.tordevex.mypsp.ftp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.tordevex.mypsp.ParentAdapter;
import kr.co.tordevex.mypsp.R;

/**
 * The FTP screen with an Apache FtpServer on 127.0.0.1:2321 (user "user", password "pw", and
 * anonymous). The explorers' Rx work runs on real worker threads while the main looper idles.
 */
public abstract class FtpClientScreen {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File home;
	FtpServer server;
	MyFtpActivity activity;

	@Before
	public void startServer() throws Exception {
		home = tmp.newFolder("home");
		FtpServerFactory factory = new FtpServerFactory();
		// Both users share the one home folder with write permission. Only "user" has a password;
		// "anonymous" is saved with a null one.
		for (String name : new String[] {"user", "anonymous"}) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword(name.equals("user") ? "pw" : null);
			user.setHomeDirectory(home.getAbsolutePath());
			user.setAuthorities(Collections.singletonList(new WritePermission()));
			factory.getUserManager().save(user);
		}
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(2321);
		factory.addListener("default", listener.createListener());
		server = factory.createServer();
		server.start();
		// The activity is built only after the server is listening, so any connect made during a
		// test finds the server up.
		activity = Robolectric.buildActivity(MyFtpActivity.class).setup().get();
		idle();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds, at most 5 s. */
	static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
		// 100 rounds with a 50 ms sleep bound the wait to about 5 s. The condition is checked
		// right after each idle, so one that already holds returns without sleeping. On timeout
		// this returns false and does not fail; callers assert where it matters.
		for (int i = 0; i < 100; i++) {
			idle();
			if (cond.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Taps a folder row of list and lets the worker run while the main looper idles, as on a device,
	 * until the path label changes. Returns the faults seen meanwhile: each exception the main thread
	 * threw, and each time (after a sleep, or as the label changed) the adapter served other rows
	 * than those it was last notified of.
	 */
	public static int tapWhileWorking(RecyclerView list, View row, TextView path) throws InterruptedException {
		RecyclerView.Adapter<?> adapter = list.getAdapter();
		// One-element arrays let the lambda, the observer and the watcher share and update these
		// values.
		String[] notified = {names(adapter)};
		int[] faults = {0};
		Runnable check = () -> {
			// A mismatch means the adapter now serves rows it was never notified of through
			// onChanged.
			if (!names(adapter).equals(notified[0])) faults[0]++;
		};
		RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				notified[0] = names(adapter);
			}
		};
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				check.run();
			}
		};
		adapter.registerAdapterDataObserver(observer);
		path.addTextChangedListener(watcher);
		String before = path.getText().toString();
		row.performClick();
		// The loop ends once the path label changes, or after about 5 s. A fault seen as the label
		// changes is already counted by the watcher.
		for (int i = 0; i < 100 && path.getText().toString().equals(before); i++) {
			try {
				idle();
			} catch (RuntimeException e) {
				faults[0]++;
			}
			Thread.sleep(50);
			check.run();
		}
		// Both hooks are removed so that later taps in the same test are not checked against this
		// tap's state.
		path.removeTextChangedListener(watcher);
		adapter.unregisterAdapterDataObserver(observer);
		return faults[0];
	}

	/** Clicks view and waits for the AlertDialog that the click opens. */
	static AlertDialog alertAfter(View view) throws InterruptedException {
		// Comparing with the dialog that was latest before the click tells a new dialog from one
		// left over. On timeout the older dialog is returned.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		view.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	Dialog openConnectDialog() {
		click(R.id.btn_ftp);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	/** Types the test server into the connect dialog and presses connect. */
	Dialog pressConnect(String user, String pw) {
		Dialog dialog = openConnectDialog();
		type(dialog, R.id.et_radio_host, "127.0.0.1");
		type(dialog, R.id.et_radio_port, "2321");
		type(dialog, R.id.et_radio_user, user);
		type(dialog, R.id.et_radio_pw, pw);
		dialog.findViewById(R.id.btn_ftp_connect).performClick();
		return dialog;
	}

	/** Connects and waits for the remote list. */
	void connect(String user, String pw) throws Exception {
		pressConnect(user, pw);
		// Both the stop label and a non-empty list are needed. The list holds at least the ".."
		// row once a folder has loaded.
		waitFor(() -> ftpButton().equals(activity.getString(R.string.str_btn_ftp_stop)) && remoteNames().length() > 0);
	}

	/** The texts of the snackbars now on the screen, joined with "|". */
	String snackbars() {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Snackbars are found anywhere in the decor view tree by the material library's
		// snackbar_text id.
		if (view.getId() == com.google.android.material.R.id.snackbar_text) {
			sb.append(((TextView) view).getText()).append("|");
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
		}
	}

	String ftpButton() {
		return ((Button) activity.findViewById(R.id.btn_ftp)).getText().toString();
	}

	/**
	 * The names in the remote list's adapter, joined with ",". Waits read the data and lay out no
	 * rows.
	 */
	String remoteNames() {
		return names(R.id.remote_folder);
	}

	String localNames() {
		return names(R.id.local_folder);
	}

	String names(int listId) {
		return names(((RecyclerView) activity.findViewById(listId)).getAdapter());
	}

	static String names(RecyclerView.Adapter<?> list) {
		ParentAdapter adapter = (ParentAdapter) list;
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < adapter.getItemCount(); i++) {
				if (i > 0) sb.append(",");
				sb.append(((classExplorer) adapter.contentItem(i)).name);
			}
		} catch (RuntimeException changing) {
			return "";
		}
		return sb.toString();
	}

	/** The rows of a list, laid out so that all of them are bound. */
	static List<View> rows(RecyclerView list) {
		// A 1000 x 10000 layout is tall enough for every row of these small lists to be bound as a
		// child. Rows below it would not be returned.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 10000);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
		return rows;
	}

	/** The row of the remote (or local) list that shows name. */
	View row(int listId, String name) {
		for (View row : rows(activity.findViewById(listId))) {
			if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) return row;
		}
		// Fails the test, naming what the list does hold.
		throw new AssertionError(name + " not in " + names(listId));
	}
}
