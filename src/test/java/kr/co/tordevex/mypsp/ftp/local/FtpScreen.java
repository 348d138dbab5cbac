package kr.co.tordevex.mypsp.ftp.local;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.ftp.MyFtpActivity;

/**
 * The FTP screen started as a user opens it, with the local explorer's rows and dialogs at hand.
 * Test classes that use it run with {@code @Config(shadows = FtpScreen.PostingResultReceiver.class)}.
 */
public class FtpScreen {

	/**
	 * Robolectric's ShadowResultReceiver calls onReceiveResult inside send(); the framework posts it
	 * to the receiver's Handler. LocalExplorer sends 501 from within its 601 handler and counts on
	 * the post (a nested call finds m_is_request_once still set), so this does as the framework does.
	 */
	@Implements(ResultReceiver.class)
	public static class PostingResultReceiver {
		/**
		 * The ResultReceiver this shadow stands behind.
		 */
		@RealObject
		private ResultReceiver real;

		@Implementation
		protected void send(int resultCode, Bundle resultData) {
			// send() posts to the receiver's own Handler instead of calling onReceiveResult
			// directly.
			Handler handler = ReflectionHelpers.getField(real, "mHandler");
			handler.post(() -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
					ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData)));
		}
	}

	/** Rx work scheduled and not yet run (computation and main thread alike). */
	private static final AtomicInteger pending = new AtomicInteger();

	/** The explorer's home: getFilesDir(), as external storage is "removed" under Robolectric. */
	static File root() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	final MyFtpActivity activity;
	private final RecyclerView list;

	FtpScreen() {
		// The counter is static and shared by every test in the JVM, so each screen starts it from
		// zero.
		pending.set(0);
		// Each scheduled Rx task is wrapped so the count rises when it is scheduled and falls when
		// it ends, even if it throws.
		RxJavaPlugins.setScheduleHandler(run -> {
			pending.incrementAndGet();
			return () -> {
				try {
					run.run();
				} finally {
					pending.decrementAndGet();
				}
			};
		});
		// FileProvider keeps its roots per authority in a static map; each test has its own files dir.
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// setup() runs create, start and resume, as opening the screen does.
		activity = Robolectric.buildActivity(MyFtpActivity.class).setup().get();
		list = activity.findViewById(R.id.local_folder);
		// Waits for the explorer's first listing to load.
		settle();
	}

	/** Runs the main looper until the explorer's background work has ended (a few seconds at most). */
	void settle() {
		// 500 rounds with a 10 ms sleep make about 5 s, plus the time spent idling.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Both checks are needed: Rx tasks can still be running off the main thread while the
			// looper is idle, and the reverse can also happen.
			if (pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("background work did not end");
	}

	List<View> rows() {
		// RecyclerView only creates children for the space it is given. A 1080 × 20000 layout
		// gives every row a view.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 20000);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		for (View row : rows())
			names.add(text(row, R.id.tv_name));
		return names;
	}

	View row(String name) {
		for (View row : rows())
			if (text(row, R.id.tv_name).equals(name))
				return row;
		// The error lists the names that are present, so a wrong name is easy to spot.
		throw new AssertionError("no row " + name + " in " + names());
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	void tap(String name) {
		row(name).performClick();
		settle();
	}

	/** Long-presses the row, then presses one of the buttons its menu shows. */
	void menu(String name, int button) {
		row(name).performLongClick();
		// The row is looked up again after the long press, because the menu may have rebound it. A
		// hidden button fails clearly instead of being clicked unseen.
		View shown = row(name).findViewById(button);
		if (!shown.isShown())
			throw new AssertionError("button not shown on " + name);
		shown.performClick();
		settle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(int which) {
		AlertDialog dialog = dialog();
		dialog.getButton(which).performClick();
		settle();
	}

	/** Texts of the snackbars shown on the screen. */
	List<String> snackbars() {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// The snackbar's text view carries this id from the Material library.
		if (view.getId() == com.google.android.material.R.id.snackbar_text)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	static File write(File file, String content) throws Exception {
		// Parent folders are created first, so paths such as "Dir/in/b.txt" can be written
		// directly.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// UTF-8 for both write and read, so the text compares exactly.
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
