/*
 * Starts MainActivity from a launcher intent and prints every visible, non-empty text in its view
 * tree. It then measures, lays out and draws the decor view at 1280x720 into a bitmap and saves it
 * as a PNG. NATIVE graphics mode makes the drawing produce real pixels, so the saved image shows
 * the screen.
 */
package kr.co.tordevex.mypsp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 호스트(안드로이드) 역할만 한다: 런처 액티비티를 띄우고, 화면의 글자를 출력하고,
 * target/start-app.png 로 화면을 저장한다. (mvn -B test -Dtest=StartApp)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("kr.co.tordevex.mypsp", "kr.co.tordevex.mypsp.MainActivity");
		Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		View root = activity.getWindow().getDecorView();
		printTexts(root);

		// EXACTLY fixes the decor view at 1280x720, so the layout matches the bitmap it is drawn
		// into.
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 720);
		Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-app.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect. The relative target path
			// resolves against the working directory.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped together with its whole subtree, so texts inside
		// GONE or INVISIBLE groups are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
