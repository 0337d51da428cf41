/*
 * Robolectric tests that start MainActivity against a local HTTPS rates server fed from a temp
 * JSON file. They check the rates list, pull-to-refresh, the change notification, bad answers and
 * the screen's view helpers. Each test rewrites the file, fires a refresh through the swipe
 * layout's own listener, and idles the main looper until the list changes. That lets the app's
 * background request and its UI-thread callback both run. The server starts before the activity
 * and is stopped after each test.
 */
package com.company.alwaset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import rates.RatesServer;

@RunWith(RobolectricTestRunner.class)
public class CurrenciesTest {

	/**
	 * One row with id 1. TWO changes its prices and adds a row with id 2, so refreshing from ONE
	 * to TWO moves the last id from 1 to 2.
	 */
	private static final String ONE = "[{\"id\":\"1\",\"symbol\":\"USD\",\"name\":\"Dollar\",\"buy\":\"10\",\"sell\":\"11\"}]";
	private static final String TWO = "[{\"id\":\"1\",\"symbol\":\"USD\",\"name\":\"Dollar\",\"buy\":\"12\",\"sell\":\"13\"},"
			+ "{\"id\":\"2\",\"symbol\":\"EUR\",\"name\":\"Euro\",\"buy\":\"14\",\"sell\":\"15\"}]";

	private Path json;
	private HttpsServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private CurrenciesFragmentActivity screen;
	private ListView list;
	private SwipeRefreshLayout swipe;

	@Before
	public void open() throws Exception {
		// The server reads this file on every request, so a test changes the next answer just by
		// rewriting it.
		json = Files.createTempFile("rates", ".json");
		Files.writeString(json, ONE);
		server = RatesServer.start(json);
		// setup runs create, start and resume, so the fragment has been added by the time the next
		// line looks for it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		screen = (CurrenciesFragmentActivity) activity.getSupportFragmentManager().getFragments().get(0);
		list = activity.findViewById(R.id.listview1);
		swipe = activity.findViewById(R.id.swiperefreshlayout1);
		// The first answer arrives via a background thread; waiting for a row keeps every test
		// from racing it.
		Start.idleUntil(() -> list.getCount() > 0);
	}

	@After
	public void close() {
		server.stop(0);
	}

	/** Serves rates, pulls to refresh as the user's swipe does, and waits for the new answer. */
	private void refresh(String rates) throws Exception {
		Files.writeString(json, rates);
		// The listener is held in a private field, so reflection fetches it; calling its onRefresh
		// is what the layout does on a user's pull.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// Both the adapter and its count are captured, so the wait ends whichever way the screen
		// updates: a new adapter or a changed count on the old one.
		ListAdapter before = list.getAdapter();
		int rows = before.getCount();
		// The layout turns its spinner on before calling the listener, so this matches that order
		// and gives the three-second check a spinner to watch.
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// If neither the adapter nor the count changes, the wait simply ends after idleUntil's 5
		// s.
		Start.idleUntil(() -> list.getAdapter() != before || before.getCount() != rows);
	}

	private NotificationManager notifications() {
		return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void startShowsTheScreen() {
		assertNotNull(screen);
		assertNotNull(list);
		assertEquals(Color.parseColor("#414141"), activity.getWindow().getStatusBarColor());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void listShowsTheServersRates() {
		assertEquals(1, list.getCount());
		assertEquals("USD | Dollar | 10 | 11", Start.row(list, 0));
	}

	@Test
	public void pullToRefreshShowsNewRatesAndStopsTheSpinnerAfterThreeSeconds() throws Exception {
		refresh(TWO);
		assertEquals(2, list.getCount());
		assertEquals("EUR | Euro | 14 | 15", Start.row(list, 1));
		// The spinner is still on right after the rows change; the wait below gives the app's
		// delay time to clear it.
		assertTrue(swipe.isRefreshing());
		Start.idleUntil(() -> !swipe.isRefreshing());
		assertFalse(swipe.isRefreshing());

		// Leaving the screen before the 3 s are up must not crash the timer's thread.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// An exception on any thread without its own handler is caught here rather than only
		// printed, so the assert after the finally block can see it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			refresh(ONE);
			controller.pause().stop().destroy();
			// A real sleep, not an idle, so a background timer thread reaches its 3 s mark after
			// the activity is destroyed.
			Thread.sleep(3500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(crash[0]);
	}

	@Test
	public void aChangedLastIdPostsOneNotification() throws Exception {
		assertEquals(0, shadowOf(notifications()).size());
		// The first answer's id is already stored under key test in preferences file sh, and no
		// notification has been posted yet.
		assertEquals("1", activity.getSharedPreferences("sh", Context.MODE_PRIVATE).getString("test", null));

		refresh(TWO);
		// If nothing was posted under id 1 this gives null, and the next line throws.
		Notification notification = shadowOf(notifications()).getNotification(1);
		assertEquals("channel-01", notification.getChannelId());
		assertEquals("شركة المثال", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("تم تعديل الأسعار وملتزمون بالسعر حتى الاشعار التالي", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("2", activity.getSharedPreferences("sh", Context.MODE_PRIVATE).getString("test", null));

		// The stored id is now 2, so an identical answer must post nothing; clearing first makes
		// the zero count prove that.
		notifications().cancelAll();
		refresh(TWO);
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void badAnswersAndAMissingFontLeaveTheScreenRunning() throws Exception {
		// This row lacks a name, and it still shows, with an empty field between the separators.
		refresh("[{\"id\":\"2\",\"symbol\":\"EUR\",\"buy\":\"14\",\"sell\":\"15\"}]");
		assertEquals("EUR |  | 14 | 15", Start.row(list, 0));

		// The old row must go, and the list must take the user's next touch.
		refresh("not a JSON array");
		// One more second of looper time runs any delayed UI work queued by the bad answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, list.getCount());
		assertEquals(0, list.getChildCount());
		list.onTouchModeChanged(true);
		assertFalse(activity.isFinishing());

		// An empty answer shows no rows, and the next answer shows again.
		refresh("");
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		refresh(ONE);
		assertEquals("USD | Dollar | 10 | 11", Start.row(list, 0));

		// No font asset has this name, so the helper reports it with a Toast instead of throwing.
		screen._changeActivityFont("missing");
		assertEquals("Error Loading Font", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requestNetworkHandsTheAnswerOrTheFailureToItsListenerOnTheUiThread() throws Exception {
		String[] answer = new String[3];
		RequestNetwork.RequestListener listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String tag, String response, HashMap<String, Object> headers) {
				// The server sends the header as Content-length, and the map's lookups are
				// case-sensitive.
				answer[0] = tag + " " + response + " " + headers.get("Content-length");
			}

			@Override
			public void onErrorResponse(String tag, String message) {
				answer[1] = tag + " " + message;
				answer[2] = String.valueOf(Looper.myLooper() == Looper.getMainLooper());
			}
		};
		new RequestNetwork(activity).startRequestNetwork("GET", "https://currency-rates.example/getdata.php", "rates", listener);
		Start.idleUntil(() -> answer[0] != null);
		// The body is the file's bytes and ONE is plain ASCII, so Content-length equals
		// ONE.length().
		assertEquals("rates " + ONE + " " + ONE.length(), answer[0]);

		server.stop(0);
		new RequestNetwork(activity).startRequestNetwork("GET", "https://currency-rates.example/getdata.php", "rates", listener);
		Start.idleUntil(() -> answer[1] != null);
		// With the server stopped the connection fails, and the exception's message reaches the
		// listener unchanged.
		assertEquals("rates Connection refused", answer[1]);
		assertEquals("true", answer[2]);
	}

	@Test
	public void helpersSizeAndRoundAView() {
		View view = new View(activity);
		// The arguments are percentages of the display: with a 320 px wide screen, 50 gives 160
		// px.
		screen._setViewWidthAndHeight(50, 25, view);
		DisplayMetrics display = activity.getResources().getDisplayMetrics();
		assertEquals(display.widthPixels / 2, view.getLayoutParams().width);
		assertEquals((int) (display.heightPixels * 0.25), view.getLayoutParams().height);

		screen._set_radius(view, "#25252F", 1, 2, 3, 4);
		GradientDrawable background = (GradientDrawable) view.getBackground();
		assertEquals(Color.parseColor("#25252F"), background.getColor().getDefaultColor());
		// Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left. So
		// arguments 1, 2, 3, 4 set the top-left to 1, the top-right to 2, the bottom-right to 4
		// and the bottom-left to 3.
		assertArrayEquals(new float[] {1, 1, 2, 2, 4, 4, 3, 3}, background.getCornerRadii(), 0);
	}
}
