/*
 * Runs MBLocationPlugin inside a real Cordova web view and plugin manager on Robolectric. GPS and
 * network fixes are fed through the shadow LocationManager, and fused fixes through the plugin's
 * onLocationChanged. setUp builds a new activity, web view and plugin for every test, so
 * listeners, watchers and the native log never carry over between tests. Results are read in one
 * of two ways: the Recorder callback keeps each PluginResult, or messages are taken from Cordova's
 * JS bridge opened by openBridge. idle and simulate run the main looper, so callbacks and posted
 * work finish before each assert.
 */
package at.nortatix.MBPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The plugin as an app runs it: Cordova's PluginManager creates and initializes it from a PluginEntry;
 * Robolectric is Android and the device. Google Play services is absent, so fused fixes are handed to
 * the plugin's LocationListener callback as Play services would.
 */
@RunWith(RobolectricTestRunner.class)
public class MBLocationPluginTest {
	private CordovaWebViewImpl webView;
	private MBLocationPlugin plugin;
	/**
	 * Shadow of the activity's LocationManager, through which tests enable providers, set last
	 * known fixes, push fixes and count registered listeners.
	 */
	private ShadowLocationManager locationManager;
	/**
	 * Set only by openBridge, so it stays null in tests that use the Recorder instead.
	 */
	private ExposedJsApi bridge;
	private AppCompatActivity activity;

	@Before
	public void setUp() throws Exception {
		// The meta-data that play-services-basement puts into an app's merged manifest.
		Application app = RuntimeEnvironment.getApplication();
		// The meta-data is written before webView.init below, so it is already in the package info
		// when the plugin is created.
		Bundle metaData = new Bundle();
		metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

		// get() returns the activity without driving its lifecycle callbacks.
		activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		CordovaPreferences prefs = new CordovaPreferences();
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs));
		// With onload set to true, the plugin manager creates and initializes the plugin during
		// init, so getPlugin below returns a ready instance.
		webView.init(new CordovaInterfaceImpl(activity), Collections.singletonList(
				new PluginEntry("MBLocationPlugin", "at.nortatix.MBPlugins.MBLocationPlugin", true)), prefs);
		plugin = (MBLocationPlugin) webView.getPluginManager().getPlugin("MBLocationPlugin");
		locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Keeps results in arrival order instead of passing them to the web view; the fixed id "cb" is
	 * never seen by JavaScript.
	 */
	private class Recorder extends CallbackContext {
		final List<PluginResult> results = new ArrayList<>();

		Recorder() {
			super("cb", webView);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		/**
		 * Parses the newest result as a JSON object; it throws when nothing was sent, because the
		 * index is then -1.
		 */
		JSONObject last() throws Exception {
			return new JSONObject(results.get(results.size() - 1).getMessage());
		}
	}

	/**
	 * Packs the arguments into a JSONArray the way Cordova does and asserts that the plugin
	 * accepted the action.
	 */
	private Recorder execute(String action, Object... args) throws Exception {
		Recorder callback = new Recorder();
		assertTrue(plugin.execute(action, new JSONArray(args), callback));
		return callback;
	}

	/**
	 * Longitude is fixed at 16.0, so fixes differ only by latitude. Time and realtime are both
	 * now, so a fresh fix has an age of 0.
	 */
	private static Location fix(String provider, double latitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(16.0);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/**
	 * Runs everything queued on the main looper, including listener callbacks and posted errors.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void simulate(Location location) {
		locationManager.simulateLocation(location);
		idle();
	}

	/**
	 * Sum over both providers: 2 after start or watchPosition, 0 after stop or destroy, as the
	 * tests below expect.
	 */
	private int updateListeners() {
		return locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size()
				+ locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size();
	}

	/** Opens Cordova's JS bridge as cordova.js does and returns its secret. */
	private int openBridge() {
		// Sends the gap_init prompt through the chrome client as cordova.js does; the handler's
		// prompt result is the secret that every later bridge call must pass.
		WebView view = (WebView) webView.getView();
		JsPromptResult prompt = new JsPromptResult(result -> { });
		((SystemWebChromeClient) shadowOf(view).getWebChromeClient())
				.onJsPrompt(view, "https://localhost/", "", "gap_init:0", prompt);
		bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
		return Integer.parseInt(prompt.getStringResult());
	}

	@Test
	public void watchPositionThroughCordovasBridgeSendsEachFix() throws Exception {
		int secret = openBridge();
		bridge.exec(secret, "MBLocationPlugin", "watchPosition", "cb1", "[]");
		// Null means no message is queued yet, because the watcher has had no fix.
		assertNull(bridge.retrieveJsMessages(secret, false));

		simulate(fix(LocationManager.GPS_PROVIDER, 48.2, 10));
		String message = bridge.retrieveJsMessages(secret, false);
		// In Cordova's encoding, S marks success, the first 1 a kept callback and the second 1 the
		// OK status, followed by the callback id.
		assertTrue(message, message.contains("S11 cb1 {"));
		assertTrue(message, message.contains("\"coords\":{\"latitude\":48.2,\"longitude\":16,\"accuracy\":10}"));
		assertTrue(message, message.contains("\"__ageAsSeconds\":0"));
		assertTrue(message, message.contains("\"timestamp\":"));

		// A coarse network fix, with 500 m accuracy, is still sent to the watcher.
		simulate(fix(LocationManager.NETWORK_PROVIDER, 48.201, 500));
		assertTrue(bridge.retrieveJsMessages(secret, false).contains("S11 cb1 "));
		// Delivered the way Play services would deliver a fused fix.
		plugin.onLocationChanged(fix("fused", 48.2005, 20));
		assertTrue(bridge.retrieveJsMessages(secret, false).contains("\"latitude\":48.2005"));
	}

	/** Returns the latitude that a new watcher gets once each given source has a fix. */
	private double chosen(Location gps, Location network, Location fused) throws Exception {
		// Stop comes first, so each call starts from a fresh registration. A null gps or network
		// gives that provider no last known fix.
		execute("stop");
		locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		Recorder callback = execute("watchPosition");
		if (fused != null) {
			plugin.onLocationChanged(fused);
		}
		// With a fused fix, the newest result is the one sent after it; without one, it is the
		// result that watchPosition sent from the last known fixes.
		return callback.last().getJSONObject("coords").getDouble("latitude");
	}

	@Test
	public void selectionPrefersFusedThenGpsInsideNetwork() throws Exception {
		Location network = fix(LocationManager.NETWORK_PROVIDER, 48.0, 500);
		Location gpsIn = fix(LocationManager.GPS_PROVIDER, 48.002, 10);
		Location gpsOut = fix(LocationManager.GPS_PROVIDER, 48.2, 10);
		Location fusedIn = fix("fused", 48.001, 20);
		Location fusedOut = fix("fused", 48.1, 20);

		// 0.001 degrees of latitude is about 111 m. fusedIn is about 111 m from the network fix,
		// inside its 500 m radius, so fused wins over GPS.
		assertEquals(48.001, chosen(gpsIn, network, fusedIn), 0);
		// fusedOut is about 11 km from the network fix, while gpsIn is about 222 m from it, so GPS
		// is chosen.
		assertEquals(48.002, chosen(gpsIn, network, fusedOut), 0);
		// Both GPS and fused lie far outside the network radius, so the network fix is sent.
		assertEquals(48.0, chosen(gpsOut, network, fusedOut), 0);

		// With no GPS fix, fused is still used only while it lies inside the network fix.
		assertEquals(48.001, chosen(null, network, fusedIn), 0);
		assertEquals(48.0, chosen(null, network, fusedOut), 0);
		// Fused lies inside GPS when their distance is below the sum of both accuracy radii.
		assertEquals(48.0005, chosen(fix(LocationManager.GPS_PROVIDER, 48.0, 10), null,
				fix("fused", 48.0005, 50)), 0);
		// gpsIn and fusedIn are about 111 m apart, more than the 10 + 20 m radii, so fused is not
		// inside GPS and GPS is chosen.
		assertEquals(48.002, chosen(gpsIn, null, fusedIn), 0);
		// Without a fused fix, the GPS fix is sent even though it lies outside the network fix.
		assertEquals(48.2, chosen(gpsOut, network, null), 0);
	}

	@Test
	public void startRegistersOnceAndStopRemovesUpdates() throws Exception {
		// start sends no result; a repeated start does not add listeners.
		assertTrue(execute("start").results.isEmpty());
		assertEquals(2, updateListeners());
		execute("start");
		assertEquals(2, updateListeners());

		execute("stop");
		assertEquals(0, updateListeners());
		execute("watchPosition");
		assertEquals(2, updateListeners());

		execute("stop");
		// onConnected registers provider updates again even after stop.
		plugin.onConnected(null);
		assertEquals(2, updateListeners());

		// Destroying the web view reaches the plugin and removes its updates.
		webView.handleDestroy();
		assertEquals(0, updateListeners());
	}

	@Test
	public void watchBeforeTheClientConnectsGetsFusedUpdatesOnConnect() throws Exception {
		// Play services is absent here, so the plugin's own client is made to report the connection.
		Field field = MBLocationPlugin.class.getDeclaredField("mLocationClient");
		field.setAccessible(true);
		// Swaps the plugin's private client for a spy whose execute returns its argument, so no
		// call reaches Play services.
		GoogleApiClient client = spy((GoogleApiClient) field.get(plugin));
		doAnswer(invocation -> invocation.getArgument(0)).when(client).execute(any());
		field.set(plugin, client);

		execute("watchPosition");
		// No fused request while the client is unconnected; after onConnected with isConnected
		// true, exactly one request is made.
		verify(client, never()).execute(any());
		doReturn(true).when(client).isConnected();
		plugin.onConnected(null);
		verify(client).execute(any());
	}

	@Test
	public void clearWatchStopsSending() throws Exception {
		Recorder watcher = execute("watchPosition");
		simulate(fix(LocationManager.GPS_PROVIDER, 48.2, 10));
		execute("clearWatch");
		simulate(fix(LocationManager.GPS_PROVIDER, 48.3, 10));
		// Only the fix sent before clearWatch reached the watcher.
		assertEquals(1, watcher.results.size());
	}

	@Test
	public void bothProvidersDisabledSendsErrorToWatcher() throws Exception {
		// Network is enabled first, so disabling GPS still leaves one provider and sends nothing.
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Recorder watcher = execute("watchPosition");
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertTrue(watcher.results.isEmpty());

		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		idle();
		assertEquals(1, watcher.results.size());
		assertEquals(PluginResult.Status.ERROR.ordinal(), watcher.results.get(0).getStatus());
		assertTrue(watcher.results.get(0).getKeepCallback());
		// The error keeps the callback open, so the watcher can still receive fixes later.
		assertEquals(2, watcher.last().getInt("code"));
		assertEquals("No LocationProvider enabled", watcher.last().getString("msg"));
	}

	@Test
	public void disabledErrorPostedBeforeClearWatchIsDropped() throws Exception {
		Recorder watcher = execute("watchPosition");
		// Listeners registered from Cordova's bridge thread are called there, so the error is posted.
		android.location.LocationListener listener = locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0);
		// The listener is called off the main thread, so the plugin posts the error to the main
		// looper. clearWatch runs before idle, so the posted error finds no watcher.
		Thread bridgeThread = new Thread(() -> listener.onProviderDisabled(LocationManager.GPS_PROVIDER));
		bridgeThread.start();
		bridgeThread.join();
		execute("clearWatch");
		idle();
		assertTrue(watcher.results.isEmpty());
	}

	@Test
	public void disabledErrorWithoutWatcherGoesOnceToNextWatcher() throws Exception {
		locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.2, 10));
		// start registers updates without a watcher, so the disabled error raised next has no one
		// to go to yet.
		execute("start");
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();

		Recorder first = execute("watchPosition");
		// The first watcher receives only the held error, with no fix.
		assertEquals(1, first.results.size());
		assertEquals(PluginResult.Status.ERROR.ordinal(), first.results.get(0).getStatus());
		assertEquals(2, first.last().getInt("code"));

		Recorder second = execute("watchPosition");
		// The error was consumed, so the second watcher gets the last known GPS fix.
		assertEquals(PluginResult.Status.OK.ordinal(), second.results.get(0).getStatus());
		assertEquals(48.2, second.last().getJSONObject("coords").getDouble("latitude"), 0);
	}

	@Test
	public void getNativeLogReturnsLogAndSentLocationsThenStartsAfresh() throws Exception {
		execute("watchPosition");
		simulate(fix(LocationManager.GPS_PROVIDER, 48.2, 10));
		plugin.onLocationChanged(fix("fused", 48.2001, 20));

		String log = execute("getNativeLog").results.get(0).getStrMessage();
		String[] parts = log.split("\n");
		// The log's last line is a JSON array with one entry per sent location. Entry 1 was sent
		// by the fused fix, yet it still holds the earlier GPS fix.
		JSONArray sent = new JSONArray(parts[parts.length - 1]);
		assertEquals(2, sent.length());
		assertEquals(48.2f, (float) sent.getJSONObject(1).getJSONArray("gps").getDouble(0), 0);
		// In each source array, index 0 is latitude and index 2 is accuracy; an empty array means
		// that source had no fix.
		assertEquals(10, sent.getJSONObject(1).getJSONArray("gps").getDouble(2), 0);
		assertEquals("[]", sent.getJSONObject(1).getJSONArray("network").toString());
		assertEquals(20, sent.getJSONObject(1).getJSONArray("fused").getDouble(2), 0);
		assertTrue(log, log.contains("execute: action=watchPosition"));

		// Reading the log empties it: the action lines and the sent list start again.
		String next = execute("getNativeLog").results.get(0).getStrMessage();
		assertFalse(next, next.contains("watchPosition"));
		assertTrue(next, next.endsWith("\n[]"));
	}

	@Test
	public void nativeLogShowsAgeFromRealtimeClock() throws Exception {
		execute("watchPosition");
		Location gps = fix(LocationManager.GPS_PROVIDER, 48.2, 10);
		// The wall-clock time stays now while realtime is 7,000,000,000 ns back, so the log line
		// shows ages 0 and 7.
		gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 7_000_000_000L);
		simulate(gps);
		String log = execute("getNativeLog").results.get(0).getStrMessage();
		assertTrue(log, log.contains("=>  :     gps (48.200000, 16.000000) Acc:   10 Age:    0 -    7"));
	}

	@Test
	public void getPhoneInfoReadsTelephony() throws Exception {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId("232011234567890");
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSimSerialNumber("8943011234567890123");
		shadowOf(telephony).setLine1Number("+436641234567");

		// Each key is read from its shadow setter above: subscriber id, device id, SIM serial and
		// line number.
		JSONObject info = execute("getPhoneInfo").last();
		assertEquals("232011234567890", info.getString("imsi"));
		assertEquals("356938035643809", info.getString("imei"));
		assertEquals("8943011234567890123", info.getString("simno"));
		assertEquals("+436641234567", info.getString("phoneno"));
	}

	@Test
	public void invalidateWebViewInvalidatesWithTimestampOnly() throws Exception {
		// A Cordova app shows the web view in its activity's window.
		View view = webView.getView();
		// Attaching the view to the window lets invalidation be recorded; the flag is then
		// cleared, so the layout pass does not count.
		activity.getWindowManager().addView(view, new WindowManager.LayoutParams());
		idle();
		shadowOf(view).clearWasInvalidated();
		execute("invalidateWebView");
		idle();
		// Without a timestamp argument, the action leaves the view alone.
		assertFalse(shadowOf(view).wasInvalidated());

		execute("invalidateWebView", System.currentTimeMillis());
		idle();
		assertTrue(shadowOf(view).wasInvalidated());
	}

	@Test
	public void unknownActionIsReportedAsInvalid() throws Exception {
		int secret = openBridge();
		// exec returns the queued messages at once. F marks failure, 0 a dropped callback, 7 the
		// INVALID_ACTION status, and s a string payload.
		String message = bridge.exec(secret, "MBLocationPlugin", "bogus", "cb2", "[]");
		assertTrue(message, message.contains("F07 cb2 sInvalid action"));
	}
}
