/*
 * Drives Main through its lifecycle with a shadowed media player and mic. It advances wall time
 * and the main looper's clock together, so Main's own threads and its posted work both move on,
 * then renders the decor view to a PNG.
 */
package com.dorvaro.talkingmarybirdfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

// The host's part, outside the default test run: starts Main in Robolectric with a quiet mic, lets it run
// a few seconds, saves a screenshot of its window and closes it. Run: mvn -B test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		// Any source opens as a 300 ms clip with no preparation delay, so Main's sounds and video
		// prepare at once under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			// Each read waits 20 ms, as a real mic does while it fills a buffer. It reports a full
			// count without touching the buffer.
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create().start().resume()
				.visible();
		// Thirty rounds of 100 ms give about three seconds on both clocks. Idling alone would
		// leave Main's threads behind, and sleeping alone would leave posted messages waiting.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View decor = controller.get().getWindow().getDecorView();
		// Uses the decor's laid-out size. createBitmap throws if either side is zero, which
		// happens when the window was never measured.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a Maven run writes the file into the
		// project's target folder.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		controller.pause().stop().destroy();
		// Clears the static mic source so that it does not carry into later tests in the same JVM.
		ShadowAudioRecord.clearSource();
	}
}
