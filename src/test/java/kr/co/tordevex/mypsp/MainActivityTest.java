package kr.co.tordevex.mypsp;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static File gameDir() {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PSP/GAME");
		dir.mkdirs();
		return dir;
	}

	static void touch(File file) throws Exception {
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	@Test
	public void gridShowsOneTilePerIso() throws Exception {
		touch(new File(gameDir(), "Alpha.ISO"));
		touch(new File(gameDir(), "sub/Beta.iso"));
		touch(new File(gameDir(), "notes.txt"));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView grid = activity.findViewById(R.id.gridview_images);
		grid.measure(0, 0);
		grid.layout(0, 0, 1280, 720);

		assertEquals(2, grid.getAdapter().getItemCount());
		assertEquals(2, grid.getChildCount());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_game_not_found).getVisibility());
	}
}
