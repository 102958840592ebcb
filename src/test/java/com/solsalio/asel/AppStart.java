/*
 * Waiting for both adapters means both rate replies have been handled, so the first picture shows
 * rows. Jumping to page 1 without animation and idling the main looper once lays out the
 * calculator before the second picture. Native graphics mode makes draw() produce real pixels.
 */
package com.solsalio.asel;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.RatesServer;

/**
 * Starts the app as the launcher does, against the rates stand-in serving stubs/rates.json, and
 * saves what its two pages show as target/rates.png and target/calculator.png. Left out of the
 * default test run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	
	@Test
	public void start() throws Exception {
		HttpsServer server = RatesServer.start("stubs/rates.json");
		try {
			MainActivity activity = AppTest.start();
			ListView list = activity.findViewById(R.id.listview1);
			Spinner spinner = activity.findViewById(R.id.spinner2);
			AppTest.await(() -> list.getAdapter() != null && spinner.getAdapter() != null);
			save(activity.getWindow().getDecorView(), "target/rates.png");
			((ViewPager) activity.findViewById(R.id.viewpager1)).setCurrentItem(1, false);
			shadowOf(Looper.getMainLooper()).idle();
			save(activity.getWindow().getDecorView(), "target/calculator.png");
		} finally {
			// Stopping the server in finally frees port 443 even when a wait or a save fails.
			server.stop(0);
		}
	}
	
	private static void save(View _root, String _file) throws Exception {
		// The bitmap takes the decor view's laid-out size, so it covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(_root.getWidth(), _root.getHeight(), Bitmap.Config.ARGB_8888);
		_root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(_file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
