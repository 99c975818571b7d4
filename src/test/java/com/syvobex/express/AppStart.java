package com.syvobex.express;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.SplashActivity;

/**
 * The program's start (README: "Start"): the API server replacement on a free loopback port, the
 * proxy properties pointing the app at it, then SplashActivity as a phone launches it. On first use
 * the guide is paged to its last page and "go" is tapped; MainActivity is followed, the main looper
 * runs, the texts on screen are printed and a picture of the screen is saved to target/screen.png.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {

	@Test
	public void start() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Lets the splash screen's posted work run before its texts are read.
		settle(0);
		System.out.println("== " + splash.getClass().getSimpleName() + "\n" + screenText());
		ViewPager guide = (ViewPager) splash.findViewById(R.id.vpViewPager);
		// The guide exists only on first use; without it, the splash starts MainActivity by
		// itself.
		if (guide != null) {
			// The last page is the one that shows the go button.
			guide.setCurrentItem(guide.getAdapter().getCount() - 1);
			settle(0);
			System.out.println("== guide, last page\n" + screenText());
			tap(R.id.tvGo);
		}
		MainActivity main = follow(splash, MainActivity.class);
		// Moves the app clock 1.5 s so the main screen's start-up posts and HTTP can finish before
		// the screen is captured.
		settle(1500);
		System.out.println("== " + main.getClass().getSimpleName() + "\n" + screenText());
		save(new File("target/screen.png"));
		System.out.println("picture: target/screen.png");
	}

	/** Draws every window, bottom first, into one picture. */
	static void save(File file) throws Exception {
		List<View> roots = windows();
		// The bottom window sets the picture's size; anything outside it is clipped. This fails
		// when no window is shown.
		View base = roots.get(0);
		Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Parts that no window paints come out white instead of transparent.
		canvas.drawColor(Color.WHITE);
		for (View root : roots) {
			int[] at = new int[2];
			// Each window is drawn at its own screen position, so popups land where they appear.
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
