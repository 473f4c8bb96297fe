/*
 * Runs the whole app once without asserting anything. It fills a temporary card, starts DashCam
 * and StandinServer, and points the server system properties at StandinServer's port. It then
 * drives SplashActivity, the service it starts and MainActivity through Robolectric's paused main
 * looper. The result is a PNG of the main window and the shown texts on standard output.
 */
package cn.allezo.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.allezo.camera.activity.SplashActivity;
import cn.allezo.camera.service.NetworkCheckService;
import stubs.camera.DashCam;
import stubs.server.StandinServer;

/**
 * The start (README): starts the camera stand-in on 127.0.0.2 (its card filled from the sample
 * media) and the server stand-ins on 127.0.0.1 with the settings pointed at them,
 * then runs the app in its host, Robolectric, from SplashActivity. After the splash's 2.2 s
 * MainActivity opens; its screen is written to target/main-screen.png and the texts it shows are
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		File media = new File("src/test/resources/media");
		// The card gets 12 normal and 2 event clips made from sample.mp4, and sample.h264 is
		// handed to DashCam for its video.
		DashCam.start(DashCam.fill(Files.createTempDirectory("card").toFile(), new File(media, "sample.mp4"), 12, 2),
				new File(media, "sample.h264"));
		// Port 0 leaves the choice of a free port to StandinServer, which returns it. The
		// properties are set before the splash is built so the app sees them from its first
		// screen.
		int port = StandinServer.start(0);
		System.setProperty("allezo.server", "http://127.0.0.1:" + port + "/synfirst/");
		System.setProperty("youku.api", "http://127.0.0.1:" + port);
		System.setProperty("tencent.upload", "http://127.0.0.1:" + port + "/tencent/upload");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Robolectric only records started services, so the splash's service intent is taken from
		// the shadow and the service is created and started by hand.
		Intent probe = shadowOf(splash).getNextStartedService();
		Robolectric.buildService(NetworkCheckService.class, probe).create().startCommand(0, 1);
		// Advancing the main looper 2.2 s lets the splash's delayed start run, so the next started
		// activity is there to take.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		View screen = main.getWindow().getDecorView();
		// After setup and visible() the decor view has a size, which sizes the bitmap; native
		// graphics mode makes draw produce real pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen: " + png.getAbsolutePath());
		printTexts(screen);
		StandinServer.stop();
		DashCam.stop();
	}

	/**
	 * Depth first: a subtree that is not shown is skipped whole, and each TextView with text
	 * prints indented by two spaces.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
