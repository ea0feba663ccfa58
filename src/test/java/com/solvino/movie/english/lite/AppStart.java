/*
 * Host prepares the app with the sample media, then starts either the tab root or the player. For
 * a given video the player gets an ACTION_VIEW intent with the file's absolute URI; if it starts
 * another activity at once, that activity is started with the intent it was sent. After the main
 * looper runs its pending work, the visible texts of the screen and of any showing dialog are
 * printed by a depth-first walk, and the window is drawn into a bitmap saved as PNG.
 */
package com.solvino.movie.english.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): runs the app under Robolectric on the sample videos of stubs/media, or
 * opens the video given as -Dvideo=PATH as another app would, prints the texts the screen shows
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.setUp(Host.MEDIA, true);
		// Empty when -Dvideo is not given, which picks the tab root.
		String video = System.getProperty("video", "");
		Activity shown;
		if (video.length() == 0) {
			shown = Host.startTabRoot();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(video).getAbsoluteFile()));
			shown = Host.startPlayer(MoviePlayActivity.class, intent);
			Intent next = shadowOf(shown).getNextStartedActivity();
			if (next != null) // no captions: the player hands over to the one without
				shown = Host.startPlayer((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
		}
		// Runs queued main-thread work, such as posted view updates, so the texts and drawing show
		// the settled screen.
		ShadowLooper.idleMainLooper();
		System.out.println("== " + shown.getClass().getSimpleName());
		printTexts(shown.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView());
		}
		View decor = shown.getWindow().getDecorView();
		// Uses the decor's laid-out size, which follows from the w360dp-h640dp-mdpi qualifiers, 1
		// dp being 1 px at mdpi.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// The quality of 100 is ignored for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	static void printTexts(View view) {
		// isShown is false when the view or any ancestor is not visible, so hidden subtrees print
		// nothing.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
