/*
 * Screens run one after another, each started, tapped, idled, drawn and finished before the next
 * begins, while the report text builds up and is printed once. The picture is the window's decor
 * view drawn into an ARGB_8888 bitmap of its laid-out size, under Robolectric's native graphics
 * mode.
 */
package com.privinor.kidssong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app's screens in Robolectric, the host here: each with its shipped playlist, its first
 * track tapped so that it plays. Writes a picture of each screen to target/screens/Screen.png and
 * prints its title, rows and now-playing text. Run with {@code mvn -B test -Dtest=AppStart}; the
 * default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
	/** The screens that start, one line each. */
	private static final List<Class<? extends AndromoActivity>> SCREENS = Arrays.asList(
			Audio175915.class,
			Audio175916.class,
			Audio175917.class,
			Audio175918.class,
			Audio175919.class,
			Audio175921.class);

	@Test
	public void start() throws IOException {
		File dir = new File("target/screens");
		// mkdirs returns false when the folder already exists; its result is not needed.
		dir.mkdirs();
		// Printed at the end, after Robolectric's own output.
		StringBuilder report = new StringBuilder();
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			ScreenDriver<? extends AndromoActivity> run = new ScreenDriver<>(screen);
			run.tap(0);
			// 1100 ms formats as 0:01, so a track that played throughout shows one second rather
			// than 0:00.
			run.idleFor(1100);
			View decor = run.screen().getWindow().getDecorView();
			// The decor view must already be laid out, as createBitmap rejects a width or height
			// of 0.
			Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(picture));
			File file = new File(dir, screen.getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value 100 has no effect.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			report.append(screen.getSimpleName()).append(": ").append(run.screen().getTitle()).append('\n');
			for (String row : run.rows()) {
				report.append("  ").append(row).append('\n');
			}
			report.append("  now playing: ").append(run.text(R.id.track_title)).append(' ')
					.append(run.text(R.id.time_current)).append('/').append(run.text(R.id.time_total)).append('\n');
			report.append("  picture: ").append(file).append('\n');
			// Ends this screen before the next one is started.
			run.finish();
		}
		System.out.print(report);
	}
}
