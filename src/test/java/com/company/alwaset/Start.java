/*
 * Helpers shared with CurrenciesTest, plus one runnable test that launches the app against
 * RatesServer serving stubs/rates.json. The test prints each list row and saves a PNG of the drawn
 * window. Native graphics mode makes the draw produce real pixels.
 */
package com.company.alwaset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import rates.RatesServer;

/** Starts the app as Android would, on the rates server's stand-in: `mvn -B test -Dtest=Start`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Idles the main looper until done says so, or 5 s have passed. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each idle, and the 20 ms sleeps let the app's network
		// thread progress. On timeout the loop just returns, leaving the caller's assert to fail.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What a row of the list shows: symbol, name, buy and sell. */
	static String row(ListView list, int position) {
		// With no convertView the adapter builds a fresh row, so this reads the adapter's output
		// even for rows that are not on screen.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.textview8, R.id.textview1, R.id.textview3, R.id.textview6}) {
			// The separator is added only between fields, e.g. "USD | Dollar | 10 | 11".
			shown.append(shown.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
		}
		return shown.toString();
	}

	@Test
	public void start() throws Exception {
		HttpsServer server = RatesServer.start(Path.of("stubs/rates.json"));
		try {
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView list = activity.findViewById(R.id.listview1);
			idleUntil(() -> list.getCount() > 0);
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println(row(list, i));
			}
			View decor = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// The target folder must already exist, as it does after a Maven build; each run
			// overwrites the image.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			server.stop(0);
		}
	}
}
