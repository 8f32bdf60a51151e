/*
 * The start here: runs the app in Robolectric, its host on this machine (no device or emulator can
 * be had), with the stand-ins of stubs/ (photo search, game server, the device's photos from
 * stubs/photos), prints what the screen shows and writes a screenshot (-Dshot, default
 * target/screen.png). Run: mvn -q test -Dtest=AppHost
 */
package com.melmetro.android.game.yopuzzle.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
	public static final File PHOTOS = new File("stubs/photos");
	public static PhotoSearchServer photoSearch;
	public static GameServer gameServer;

	/**
	 * Points the app at the stand-ins (started once), puts the photos of stubs/photos on the
	 * device, gives the music player its tracks' length, and launches the app.
	 */
	public static MainActivity start() throws IOException {
		if (photoSearch == null) {
			photoSearch = new PhotoSearchServer(PHOTOS);
			gameServer = new GameServer();
		}
		photoSearch.use();
		gameServer.use();
		DevicePhotos.load(RuntimeEnvironment.getApplication().getContentResolver(), PHOTOS);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** What the visible views show, one line each. */
	public static String screenText(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		String line = v instanceof WebView ? "page " + shadowOf((WebView) v).getLastLoadedUrl()
				: v instanceof TextView ? v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\""
				: v instanceof AdapterView ? v.getClass().getSimpleName() + " of " + ((AdapterView<?>) v).getCount()
				: v.getContentDescription() != null ? "button " + v.getContentDescription()
				: v instanceof ViewGroup ? "" : v.getClass().getSimpleName();
		StringBuilder out = new StringBuilder(line.isEmpty() ? "" : line + "\n");
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.append(screenText(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out.toString();
	}

	@Test
	public void run() throws IOException {
		View screen = start().getWindow().getDecorView();
		System.out.print(screenText(screen));
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File file = new File(System.getProperty("shot", "target/screen.png"));
		try (OutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
