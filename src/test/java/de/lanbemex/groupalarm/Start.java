package de.lanbemex.groupalarm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.lanbemex.groupalarm.server.AlarmServer;
import de.lanbemex.groupalarm.ui.LoginPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the alarm server stand-in on a free loopback port, points the app at it, starts the app as
 * its launcher does and saves what its first screen shows as target/screenshot.png:
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 lets the server pick a free port, which url() then reports.
		AlarmServer server = new AlarmServer("stubs/server/seed.json", 0);
		server.start();
		System.setProperty("groupalarm.server", server.url());
		Activity activity = Robolectric.buildActivity(LoginPhoneActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// The decor view only has a size after setup() has laid it out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}
}
