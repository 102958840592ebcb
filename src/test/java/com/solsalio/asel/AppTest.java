/*
 * Robolectric tests that start the app against a local HTTPS rates server fed from a temp file
 * made for each test. Replies are posted to the main looper from a background thread, so tests
 * poll with await, which sleeps and idles the looper until a condition holds. The server reads the
 * file on every request, so rewriting it changes what the next request returns.
 */
package com.solsalio.asel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.RatesServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	
	/**
	 * Two rows: the calculator test works from the first (buy 3.5, sell 4), and the notification
	 * test expects the last id, 2, to be stored.
	 */
	private static final String ROWS = "[{\"id\":\"1\",\"symbol\":\"$\",\"name\":\"USD - LYD\",\"buy\":3.5,\"buy_percent\":\"1%\",\"sell\":4,\"sell_percent\":\"2%\"},"
			+ "{\"id\":\"2\",\"symbol\":\"E\",\"name\":\"EUR - LYD\",\"buy\":5,\"buy_percent\":\"3%\",\"sell\":8,\"sell_percent\":\"4%\"}]";
	
	private File data;
	private HttpsServer server;
	
	@Before
	public void startServer() throws Exception {
		// A fresh temp file for each test keeps one test's served rows from reaching the next.
		data = File.createTempFile("rates", ".json");
		serve(ROWS);
		server = RatesServer.start(data.getPath());
	}
	
	@After
	public void stopServer() {
		server.stop(0);
	}
	
	private void serve(String _rows) throws Exception {
		Files.write(data.toPath(), _rows.getBytes("UTF-8"));
	}
	
	static void await(BooleanSupplier _done) throws Exception {
		// Polls at most 500 rounds of 20 ms, about 10 s in all; each round idles the main looper
		// so posted listener calls run. The final assert fails the test if the condition never
		// held.
		for (int i = 0; i < 500 && !_done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(_done.getAsBoolean());
	}
	
	static MainActivity start() {
		// Built with a launcher intent and taken through setup (create, start, resume, visible),
		// as the launcher would open it.
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}
	
	private static <T> T fragment(MainActivity _activity, Class<T> _type) {
		// Returns the first attached fragment of that type, or null if the pager has not created
		// one.
		for (Fragment fragment : _activity.getSupportFragmentManager().getFragments()) {
			if (_type.isInstance(fragment)) {
				return _type.cast(fragment);
			}
		}
		return null;
	}
	
	private static String text(View _root, int _id) {
		return ((TextView) _root.findViewById(_id)).getText().toString();
	}
	
	@Test
	public void startShowsBothScreens() {
		MainActivity activity = start();
		assertNotNull(activity.findViewById(R.id.listview1));
		assertNotNull(activity.findViewById(R.id.spinner2));
		assertEquals(0xFF414141, activity.getWindow().getStatusBarColor());
		assertEquals(0, ShadowToast.shownToastCount());
	}
	
	@Test
	public void ratesListShowsServedRows() throws Exception {
		ListView list = start().findViewById(R.id.listview1);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Row 1 is the EUR row; amounts are shown as doubles, so 5 and 8 read back as 5.0 and 8.0.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("E", text(row, R.id.textview8));
		assertEquals("EUR - LYD", text(row, R.id.textview1));
		assertEquals("5.0", text(row, R.id.textview3));
		assertEquals("3%", text(row, R.id.textview4));
		assertEquals("8.0", text(row, R.id.textview6));
		assertEquals("4%", text(row, R.id.textview7));
		// Corner radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
		// only the bottom corners are rounded, by 10.
		assertArrayEquals(new float[] {0, 0, 0, 0, 10, 10, 10, 10}, ((GradientDrawable) row.findViewById(R.id.linear20).getBackground()).getCornerRadii(), 0);
	}
	
	// A pull shows the spinner and calls the layout's listener; its end animation never runs here.
	private static void pull(SwipeRefreshLayout _swipe) throws Exception {
		_swipe.setRefreshing(true);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(_swipe)).onRefresh();
	}
	
	@Test
	public void pullToRefreshShowsNewRows() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.listview1);
		SwipeRefreshLayout swipe = controller.get().findViewById(R.id.swiperefreshlayout1);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The next request now returns one GBP row instead of the two served at startup.
		serve("[{\"id\":\"3\",\"symbol\":\"G\",\"name\":\"GBP - LYD\",\"buy\":6,\"buy_percent\":\"5%\",\"sell\":7,\"sell_percent\":\"6%\"}]");
		pull(swipe);
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("GBP - LYD", text(list.getAdapter().getView(0, null, list), R.id.textview1));
		// The spinner is still showing once the new rows are in, and it turns off only later.
		assertTrue(swipe.isRefreshing());
		await(() -> !swipe.isRefreshing());
		// Leaving the app within 3 s of a pull must not crash the spinner's timer.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> crash = new AtomicReference<>();
		// Exceptions on any thread, including the spinner's timer, are captured here instead of
		// ending the run.
		Thread.setDefaultUncaughtExceptionHandler((_thread, _error) -> crash.set(_error));
		pull(swipe);
		controller.pause().stop().destroy();
		// Sleeping 3.5 s lets the 3 s timer fire after the activity is gone.
		Thread.sleep(3500);
		// The previous handler is restored before the assert, so a failure here leaves later tests
		// unaffected.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertNull(crash.get());
	}
	
	@Test
	public void calculatorShowsPairsAndAmounts() throws Exception {
		MainActivity activity = start();
		Spinner spinner = activity.findViewById(R.id.spinner2);
		await(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
		assertEquals("EUR - LYD", text(spinner.getAdapter().getView(1, null, spinner), R.id.textview1));
		assertTrue(activity.findViewById(R.id.linear25).getBackground() instanceof GradientDrawable);
		assertTrue(((View) spinner.getParent()).getBackground() instanceof RippleDrawable);
		View screen = activity.getWindow().getDecorView();
		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("USD - LYD", text(screen, R.id.textview19));
		assertEquals("LYD - USD", text(screen, R.id.textview22));
		EditText amount = activity.findViewById(R.id.edittext2);
		amount.setText("100");
		// With buy 3.5 and sell 4, an amount of 100 gives 100 × 3.5 = 350.00 and 100 × 4 = 400.00
		// one way, and 100 / 3.5 = 28.57 and 100 / 4 = 25.00 the other way, all to two places.
		assertEquals("350.00", text(screen, R.id.textview25));
		assertEquals("400.00", text(screen, R.id.textview26));
		assertEquals("28.57", text(screen, R.id.textview27));
		assertEquals("25.00", text(screen, R.id.textview28));
		// Text that is not a number leaves the last results in place.
		amount.setText("abc");
		assertEquals("350.00", text(screen, R.id.textview25));
	}
	
	@Test
	public void notificationWhenLastIdChanges() throws Exception {
		MainActivity activity = start();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fresh preferences hold no stored id, so the first reply posts one notification under id
		// 1.
		await(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("channel-01", notification.getChannelId());
		assertEquals("مكتب الأمل", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("تم تعديل الأسعار وملتزمون بالسعر حتى الاشعار التالي", notification.extras.getString(Notification.EXTRA_TEXT));
		// The last row's id is stored under key test in preferences file sh for the next
		// comparison.
		assertEquals("2", activity.getSharedPreferences("sh", Context.MODE_PRIVATE).getString("test", ""));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// A second start receives the same rows, so the stored id already matches and no
		// notification appears.
		manager.cancelAll();
		ListView list = start().findViewById(R.id.listview1);
		await(() -> list.getAdapter() != null);
		assertEquals(0, shadowOf(manager).size());
	}
	
	private static void assertNoRows(MainActivity _activity) throws Exception {
		// Waits a fixed second and then idles once, long enough for a local reply to have been
		// handled.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(((ListView) _activity.findViewById(R.id.listview1)).getAdapter());
		assertNull(((Spinner) _activity.findViewById(R.id.spinner2)).getAdapter());
	}
	
	@Test
	public void emptyReplyOrStandInDownLeavesScreensAsTheyWere() throws Exception {
		// An empty body and then a refused connection must both leave the list and the spinner
		// without adapters.
		serve("");
		assertNoRows(start());
		server.stop(0);
		assertNoRows(start());
	}
	
	@Test
	public void blogLinkAndComingSoon() {
		MainActivity activity = start();
		activity.findViewById(R.id.textview18).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://exchange-blog.example/?m=0", intent.getDataString());
		activity.findViewById(R.id.textview17).performClick();
		assertEquals("\u0642\u0631\u064A\u0628\u0627\u064B...", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void viewSizedToPercentOfDisplay() {
		MainActivity activity = start();
		View view = activity.findViewById(R.id.imageview1);
		// 50 and 25 are percentages, so the view becomes half the display width and a quarter of
		// its height.
		fragment(activity, CurrenciesFragmentActivity.class)._setViewWidthAndHeight(50, 25, view);
		assertEquals(SketchwareUtil.getDisplayWidthPixels(activity) / 2, view.getLayoutParams().width);
		assertEquals(SketchwareUtil.getDisplayHeightPixels(activity) / 4, view.getLayoutParams().height);
	}
	
	@Test
	public void missingFontShowsError() {
		MainActivity activity = start();
		// An unknown font name ends in an error toast rather than a crash.
		fragment(activity, CalculatorFragmentActivity.class)._changeActivityFont("missing");
		assertEquals("Error Loading Font", ShadowToast.getTextOfLatestToast());
	}
}
