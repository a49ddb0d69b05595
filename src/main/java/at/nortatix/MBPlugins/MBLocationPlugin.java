/*
 * Merges position fixes from three sources (the Play services fused provider and the platform GPS
 * and network providers) and reports one chosen fix to a JavaScript watch callback. Start clears
 * the stored fixes, requests fused updates once the client is connected, and starts the inner
 * native listener. Each incoming fix is stored in its per-source field and then passes through
 * SendLocation, which picks mLocation with CheckSendLocation and sends it with the callback kept
 * open. A timestamped log and a JSON history of candidates build up until getNativeLog returns and
 * resets them. When both native providers turn off, an error is sent, or cached for the next
 * watchPosition.
 */
package at.nortatix.MBPlugins;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBLocationPlugin extends CordovaPlugin implements 
						GoogleApiClient.ConnectionCallbacks, 
						GoogleApiClient.OnConnectionFailedListener,
						LocationListener
{
	public static String S_TAG ="MBLocationPLugin";
	/**
	 * Display texts for the three provider status codes; onStatusChanged only writes them to the
	 * log.
	 */
	public static String S_STATUS_OUT_OF_SERVICE        = "Out Of Service";
	public static String S_STATUS_TEMPORARILY_UNAVAILABLE = "Temporarily unavailable";
	public static String S_STATUS_AVAILABLE             = "Available"; 

	/**
	 * The active watch callback; null means no watch, and SendLocation and SendResult then send
	 * nothing. It is volatile because execute writes it while location callbacks and a UI-thread
	 * runnable read it.
	 */
	private volatile CallbackContext mCallbackContext = null;
	private LocationRequest mLocationRequest = null;

	/**
	 * Update interval in milliseconds, used for the fused request and for both native
	 * registrations.
	 */
	private static long L_MININTERVALL = 50; 
	/**
	 * Age limit in seconds, compared with getLocationAgeAsSeconds, so 300 means five minutes.
	 */
	private static long L_MAXAGE       = 300;
	/**
	 * Accuracy limit in metres: a fused last-known fix with a 20 m radius is kept, while one with
	 * a 1200 m radius is ignored.
	 */
	private static double D_MINACCURACY = 1000;

	private GoogleApiClient mLocationClient;

	// -----------------------
	private Location mLocation;
	/**
	 * Latest fix per source, written by the listeners and read by CheckSendLocation; mLocation
	 * holds the one picked from them. Start resets all four to null, so a new run never reports
	 * fixes from before Stop.
	 */
	private Location mLocGPS;
	private Location mLocNetwork;
	private Location mLocFused;

	/**
	 * Native helper, created in initialize; Start and Stop forward to it.
	 */
	private MBNativePlugin mNativePlugin;

	/**
	 * Guards picking mLocation and building its JSON, so one SendLocation caller's pick is not
	 * replaced halfway by another's.
	 */
	private Object mSyncObject = new Object();

	/**
	 * Text log filled by dolog; getNativeLog returns it and swaps in an empty builder with the
	 * same initial capacity.
	 */
	private StringBuilder sbLog = new StringBuilder(20000);
	/**
	 * kk gives hours 1 to 24; SimpleDateFormat is not thread-safe, so dolog, called from several
	 * callbacks, is synchronized.
	 */
	private SimpleDateFormat mLogDateFormat = new SimpleDateFormat("yyyy.MM.dd kk:mm:ss.S");

	/**
	 * True between Start and Stop.
	 */
	private boolean mActive = false;
	/**
	 * Provider-disabled error kept when it fires without a watch; the next watchPosition sends it
	 * instead of a location, and onProviderEnabled drops it.
	 */
	private PluginResult mCachedDisabledError = null;

	/**
	 * One object per sent location, holding each source as [lat, lon, accuracy]; emptied by
	 * getNativeLog.
	 */
	private JSONArray jsarLocations = new JSONArray();

	/**
	 * Returns false only for an unknown action, which Cordova reports as an invalid action. start
	 * and stop drop the watch callback first, so fixes arriving after start are stored but not
	 * sent until watchPosition sets a callback.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
	{
		boolean bOK = true;
		dolog("execute: action=" + action);
		if (action.equals("start")) {
			mCallbackContext = null;
			Start();
		} else if (action.equals("stop")) {
			mCallbackContext=null;
			Stop();
		} else if (action.equals("watchPosition")) {				
			// The callback is stored before Start so that fixes produced during Start are already
			// delivered; afterwards the current pick is sent at once, or the cached error instead.
			mCallbackContext = callbackContext;
			Start();
			dolog("execute: mCachedDisabledError=" + mCachedDisabledError);
			if (mCachedDisabledError == null) {
				SendLocation("execute watchPosition");
			} else {
				dolog("execute: send disabled error");
				SendResult(mCachedDisabledError,false);
				// Cleared so the cached error is reported only once.
				mCachedDisabledError = null; 
			}
		} else if (action.equals("clearWatch")) {
			mCallbackContext=null;
		} else if (action.equals("getNativeLog")) {
			// Same lock as the synchronized dolog, so no log line is appended between reading the
			// builder and replacing it.
			synchronized (this) {
				// Log text and location history are returned as one string, joined by a newline.
				PluginResult result = new PluginResult(PluginResult.Status.OK, sbLog.toString() + "\n" + jsarLocations.toString());
				callbackContext.sendPluginResult(result);
				jsarLocations = null;
				jsarLocations = new JSONArray();
				sbLog = null;
				sbLog = new StringBuilder(20000);
			}
		} else if (action.equals("getPhoneInfo")) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			JSONObject r = new JSONObject();
			try {
				// A null identifier leaves its key out, because org.json's put removes a key when
				// given null; a JSONException is swallowed, so the object may be partial.
				r.put("imsi", mTelephonyMgr.getSubscriberId());
				r.put("imei", mTelephonyMgr.getDeviceId());
				r.put("simno", mTelephonyMgr.getSimSerialNumber());
				r.put("phoneno", mTelephonyMgr.getLine1Number());
			} catch (JSONException e) {
			}
			PluginResult result = new PluginResult(PluginResult.Status.OK, r);
			callbackContext.sendPluginResult(result);
		}  else if (action.equals("invalidateWebView")) {	
			// With exactly one argument, reads it as a long and posts a redraw of the web view;
			// any other count does nothing but still returns true.
			if (args.length() == 1) {
				long nTimestamp = args.getLong(0);
				webView.getView().postInvalidate();
			}
		} else {
			bOK = false;
		}
		return bOK;
	}

	@Override
	public void onConnected(Bundle dataBundle) 
	{
		// Display the connection status
		dolog("onConnected: Location Services connected");
		// A Start that ran before the connection could not request fused updates; do it now.
		if (mActive) {
			// Fused last-known fix first, then continuous fused updates on mLocationRequest.
			GetLastLocation();
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mLocationClient, mLocationRequest, this);
		}
		// Runs even when JavaScript never called start, so a successful connection alone begins
		// tracking; if mActive was already set, this call does nothing.
		Start();
	}

	/*
	 * Called by Location Services if the connection to the
	 * location client drops because of an error.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		// Only the error code is logged; nothing retries the connection.
		dolog("onConnectionFailed: connectionResult:" + connectionResult.getErrorCode());
		if (connectionResult.hasResolution()) {
		}
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// Only logged; the client's own reconnection is relied upon.
		dolog("onConnectionSuspended: " + cause);
	}

	@Override
	public void onLocationChanged(Location p_location) 
	{
		// Live fused fixes replace mLocFused without the D_MINACCURACY check that GetLastLocation
		// applies.
		mLocFused = p_location;

		SendLocation("onLocationChanged[" + p_location.getProvider() + "]");
	}

	/**
	 * Appends one line of the form "timestamp > message" and mirrors the message to the Cordova
	 * debug log under S_TAG.
	 */
	private synchronized void dolog(String p_sLogstring) 
	{
		Date dNow = new Date();
		sbLog.append(mLogDateFormat.format(dNow));
		sbLog.append(" > ");
		sbLog.append(p_sLogstring);
		sbLog.append("\n");

		LOG.d(S_TAG, p_sLogstring);		
	}

	private boolean isLocationClientConnected()
	{
		// Null check first, because the client exists only after initialize.
		return mLocationClient != null && mLocationClient.isConnected();
	}

	/**
	 * Runs once when Cordova creates the plugin: builds a high-accuracy request, starts the
	 * asynchronous fused connection (onConnected or onConnectionFailed follows), and creates the
	 * native helper.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) 
	{
		super.initialize(cordova, webView);
		mLocationRequest = LocationRequest.create(); 
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Set the update interval
		mLocationRequest.setInterval(L_MININTERVALL);    
		mLocationRequest.setFastestInterval(L_MININTERVALL);

		mLocationClient = new GoogleApiClient.Builder(this.cordova.getActivity())
		.addApi(LocationServices.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.build();

		if (mLocationClient != null)
			mLocationClient.connect();

		// Its field initialisers look up the LocationManager and create the listener, which reads
		// the providers' enabled flags at once.
		mNativePlugin = new MBNativePlugin();
	}

	public void Start() 
	{
		dolog("Start called: " + mActive);
		// mActive makes Start idempotent: the fused connection callback and every start or
		// watchPosition call re-enter here, and only the first registers listeners until Stop
		// clears the flag; onConnected itself adds the fused updates when it comes later.
		if (!mActive) {
			mLocFused = null;
			mLocNetwork = null;
			mLocGPS = null;
			mLocation = null;
			boolean bIsLocationClientConnected = isLocationClientConnected();
			dolog("Start: " + bIsLocationClientConnected);
			// If the fused client has not connected yet, onConnected requests the fused updates
			// later.
			if (bIsLocationClientConnected) {
				GetLastLocation();
				LocationServices.FusedLocationApi.requestLocationUpdates(
						mLocationClient, mLocationRequest, this);    
			}
			
			// Any exception from the native side is only logged, so Start still sets mActive and
			// the fused part keeps running.
			try {
				mNativePlugin.Start();
			} catch(Exception e) {
				dolog("Start:" + e);
			}
			
			mActive = true;
		}
	}

	/**
	 * Reads the fused client's cached fix, retrying once after 50 ms if none is there, and keeps
	 * it as mLocFused only if its radius is under D_MINACCURACY; otherwise mLocFused keeps its
	 * earlier value. SendLocation runs in every case.
	 */
	public void GetLastLocation()
	{
		dolog("GetLastLocation");

		Location oLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
		LogLocation(oLocation, "MBLocationPlugin.GetLastLocation 1st try :");
		if (oLocation==null) {
			// retry
			try {
				// Blocks the calling thread for 50 ms; an InterruptedException is caught by the
				// same empty handler.
				Thread.sleep(50);
				oLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
				LogLocation(oLocation, "MBLocationPlugin.GetLastLocation 2nd try :");
			} catch (Exception e) {
			}
		}
		if (oLocation!=null) {
			if (oLocation.getAccuracy()<D_MINACCURACY)
				mLocFused = oLocation;
			
		}
		SendLocation("GetLastLocation");
	}

	/**
	 * Removes the fused and native listeners and clears mActive so the next Start registers again.
	 * The stored fixes and mCallbackContext are left as they are; execute clears the callback for
	 * stop.
	 */
	public void Stop() 
	{
		dolog("Stop called");
		boolean bIsLocationClientConnected = isLocationClientConnected();
		dolog("Stop: " + bIsLocationClientConnected);
		if (isLocationClientConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mLocationClient, this);
		}
		
		try {
			mNativePlugin.Stop();
		} catch(Exception e) {
			dolog("Stop:" + e);
		}
		
		mActive = false;		
	}

	@Override
	public void onDestroy()
	{
		// Stop runs before disconnect, because removing fused updates requires a connected client.
		Stop();
		mLocationClient.disconnect();
	}

	/**
	 * Does nothing without a watch callback. Otherwise it re-picks mLocation and, if there is one,
	 * sends {timestamp, __ageAsSeconds, coords {latitude, longitude, accuracy}}. It also appends
	 * the three candidates to jsarLocations and logs them.
	 */
	public void SendLocation(String sCaller) 
	{
		if (mCallbackContext != null) {
			dolog("MBLocationPlugin.SendLocation(" + sCaller + ") : ----- start");
			synchronized (mSyncObject) {
				CheckSendLocation();
			}

			// mLocation stays null until some source has produced a fix; before that, nothing is
			// sent.
			if (mLocation != null) {
				synchronized (mSyncObject) {
					JSONObject r = new JSONObject();
					try {
						r.put("timestamp", mLocation.getTime());
						// Whole seconds by wall clock, truncated, so a fix 90 900 ms old gives 90.
						r.put("__ageAsSeconds", getLocationAgeAsSeconds(mLocation));
						JSONObject r_coords = new JSONObject();
						r_coords.put("latitude", mLocation.getLatitude());
						r_coords.put("longitude", mLocation.getLongitude());
						r_coords.put("accuracy", mLocation.getAccuracy());
						r.put("coords", r_coords);
					} catch (JSONException ex) {
						dolog("onLocationChanged: got ex:" + ex);
					}
					
					JSONObject jobjLoc = new JSONObject();
					// Each source is added in its own try so one failure still records the others;
					// a null source gives [] because locationAsJSONArray swallows the error.
					try {
						jobjLoc.put("gps", locationAsJSONArray(mLocGPS));
					} catch(Exception e) {
						dolog("got e:" + e);
					}	
					try {
						jobjLoc.put("network", locationAsJSONArray(mLocNetwork));
					} catch(Exception e) {
						dolog("got e:" + e);
					}
					try {
						jobjLoc.put("fused", locationAsJSONArray(mLocFused));
					} catch(Exception e) {
						dolog("got e:" + e);
					}
					jsarLocations.put(jobjLoc);
					
					LogLocation(mLocGPS,     "MBLocationPlugin.SendLocation         gps:");
					LogLocation(mLocNetwork, "MBLocationPlugin.SendLocation     network:");
					LogLocation(mLocFused,   "MBLocationPlugin.SendLocation       fused:");
					LogLocation(mLocation,   "MBLocationPlugin.SendLocation        =>  :");
					dolog("MBLocationPlugin.SendLocation            : ----- done");
					
					// SendResult sets keepCallback, so the JavaScript callback stays registered
					// for later fixes.
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, r);
					SendResult(pluginResult);
				}
			}
		}
	}
	
	/**
	 * Latitude and longitude are cast to float, keeping about seven significant digits; for a null
	 * location the first put fails, the exception is caught, and an empty array is returned.
	 */
	private JSONArray locationAsJSONArray(Location loc)
	{
		JSONArray jar = new JSONArray();
		try {
			jar.put((float)loc.getLatitude());
			jar.put((float)loc.getLongitude());
			jar.put(loc.getAccuracy());
		} catch(Exception e) {			
		}
		return jar;
	}

	/**
	 * Sends directly on the calling thread.
	 */
	void SendResult(PluginResult pResult) {
		SendResult(pResult,false);
	}
	
	/**
	 * Order of preference: fused, then gps, then network. A preferred fix is taken only if
	 * isLoc1InLoc2 finds it overlaps the fallback's circle. Example: network at 500 m accuracy and
	 * fused 30 m away at 10 m gives fused. With gps and network but no fused, gps is taken without
	 * comparison. With no fix at all, mLocation is left unchanged.
	 */
	private void CheckSendLocation()
	{
		boolean bHasGPS, bHasNetwork, bHasFused;
		
		bHasGPS = (mLocGPS != null);
		bHasNetwork = (mLocNetwork != null);
		bHasFused = (mLocFused != null);
		if ((bHasGPS) && (bHasNetwork) && (bHasFused)) {
			if (isLoc1InLoc2(mLocFused, mLocNetwork))
				mLocation = mLocFused;
			else if (isLoc1InLoc2(mLocGPS, mLocNetwork))
				mLocation = mLocGPS;
			else
				mLocation = mLocNetwork;
			
		} else if ((bHasNetwork) && (bHasFused)) {
			if (isLoc1InLoc2(mLocFused, mLocNetwork))
				mLocation = mLocFused;
			else
				mLocation = mLocNetwork;
			
		} else if ((bHasGPS) && (bHasFused)) {
			if (isLoc1InLoc2(mLocFused, mLocGPS))
				mLocation = mLocFused;
			else
				mLocation = mLocGPS;
			
		} else if (bHasGPS) {
			dolog("MBLocationPlugin.SendLocation            : gps");
			mLocation = mLocGPS;
			
		} else if (bHasNetwork) {
			dolog("MBLocationPlugin.SendLocation            : network");
			mLocation = mLocNetwork;
			
		} else if (bHasFused) {
			dolog("MBLocationPlugin.SendLocation            : fused");
			mLocation = mLocFused;
		}
	}
	
	private boolean isLoc1InLoc2(Location loc1, Location loc2) 
	{
		float distLoc1Loc2 = loc1.distanceTo(loc2);
		// True when the distance is under loc2's radius or under the sum of both radii. Example:
		// radii of 10 m and 50 m at 55 m apart gives 55 < 60, so true; at 70 m apart it is false.
		return (distLoc1Loc2 < loc2.getAccuracy()) || (distLoc1Loc2 < (loc2.getAccuracy() + loc1.getAccuracy()));
	}
	
	/**
	 * Alternative pick: with all three fixes, the two closest to each other are sorted by
	 * accuracy, and getLocationToUse returns the more accurate one if their circles overlap.
	 * Otherwise it falls back to gps when gps sits first in that pair, or to network. Pairs of two
	 * sources default to gps, or to network when gps is absent.
	 */
	private void CheckSendLocation_Old() 
	{
		boolean bHasGPS, bHasNetwork, bHasFused;
		
		bHasGPS = mLocGPS != null;
		bHasNetwork = mLocNetwork != null;
		bHasFused = mLocFused != null;
		if (bHasGPS && bHasNetwork && bHasFused) {
			dolog("MBLocationPlugin.SendLocation            : gps, network, fused");
			Location[][] locPairList = { { mLocGPS, mLocNetwork }, { mLocGPS, mLocFused }, { mLocNetwork, mLocFused } };
			Arrays.sort(locPairList, locationDistanceComparator);
			sortByAccuracy(locPairList[0]);
			if (locPairList[0][0]==mLocGPS)
				mLocation = getLocationToUse(locPairList[0],mLocGPS);
			else
				mLocation = getLocationToUse(locPairList[0],mLocNetwork);
			
		} else if (bHasGPS && bHasFused) {
			dolog("MBLocationPlugin.SendLocation            : gps, fused");
			Location[] locList = { mLocGPS, mLocFused };
			sortByAccuracy(locList);
			mLocation = getLocationToUse(locList, mLocGPS);
			
		} else if (bHasGPS && bHasNetwork) {
			dolog("MBLocationPlugin.SendLocation            : gps, network");
			Location[] locList = { mLocGPS, mLocNetwork };
			sortByAccuracy(locList);
			mLocation = getLocationToUse(locList, mLocGPS);
			
		} else if (bHasNetwork && bHasFused) {
			dolog("MBLocationPlugin.SendLocation            : network, fused");
			Location[] locList = { mLocNetwork, mLocFused };
			sortByAccuracy(locList);
			mLocation = getLocationToUse(locList, mLocNetwork);
			
		} else if (bHasGPS) {
			dolog("MBLocationPlugin.SendLocation            : gps");
			mLocation = mLocGPS;
			
		} else if (bHasNetwork) {
			dolog("MBLocationPlugin.SendLocation            : network");
			mLocation = mLocNetwork;
			
		} else if (bHasFused) {
			dolog("MBLocationPlugin.SendLocation            : fused");
			mLocation = mLocFused;
		}
	}
	
	private void sortByAccuracy(Location[] pLocationList)
	{
		// Sorts in place, most accurate first and nulls last.
		Arrays.sort(pLocationList, locationAccuracyComparator);
	}
	
	/**
	 * Expects two fixes sorted most accurate first. It returns the first if the distance is under
	 * the second's radius or under the sum of both radii, otherwise locDefault. Example: radii of
	 * 5 m and 40 m at 30 m apart returns the first; at 60 m apart it returns locDefault, since 60
	 * is not under 45.
	 */
	private Location getLocationToUse(Location[] pLocationList, Location locDefault)
	{
		Location locResult = null;
		float dist = pLocationList[0].distanceTo(pLocationList[1]);
		if (dist < pLocationList[1].getAccuracy()) {
			// 0 is inside 1, so use that
			locResult = pLocationList[0];
		} else if (dist < (pLocationList[0].getAccuracy() + pLocationList[1].getAccuracy())) {
			locResult = pLocationList[0];
		}
		
		if (locResult==null) {
			locResult = locDefault;
		}
		return locResult;
	}

	private long getLocationAgeAsSeconds(Location pLocation) 
	{
		return (System.currentTimeMillis() - pLocation.getTime()) / 1000;
	}

	private long getLocationAgeAsSecondsFromRealtime(Location pLocation) 
	{
		// Age from the boot-time clock, which wall-clock changes do not move; nanoseconds are
		// divided by 10^9 and truncated.
		return (SystemClock.elapsedRealtimeNanos() - pLocation.getElapsedRealtimeNanos()) / 1000000000;
	}

	private void LogLocation(Location pLocation) 
	{
		LogLocation(pLocation,"");
	}
	
	private void LogLocation(Location pLocation, String p_Text) 
	{
		if (null == pLocation) {
			dolog(String.format("%s pLocation=null", p_Text));
		} else {
			// The provider name is cut to seven characters and accuracy is rounded to whole
			// metres; wall-clock age and boot-clock age are printed side by side.
			dolog(String.format("%s %7.7s (%3.6f, %3.6f) Acc: %4.0f Age: %4d - %4d Date: %s",
					p_Text, pLocation.getProvider(), pLocation.getLatitude(), pLocation.getLongitude(),
					pLocation.getAccuracy(), getLocationAgeAsSeconds(pLocation),
					getLocationAgeAsSecondsFromRealtime(pLocation), new Date(pLocation.getTime()).toString()));
		}
	}

	public void SendResult(final PluginResult pResult, boolean useUIThread) 
	{
		// Nothing is sent without a watch callback or without a result. keepCallback is set on
		// every result, errors included, so the callback still receives fixes after an error.
		if ((mCallbackContext != null) && (pResult != null)) {
			pResult.setKeepCallback(true);

			// The UI-thread path is used from the provider-disabled callback; the runnable reads
			// mCallbackContext when it runs, not when it is posted, and sends nothing if the watch
			// was cleared meanwhile.
			if (useUIThread) {
				cordova.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dolog("SendResult:" + pResult.getMessage());
						CallbackContext callbackContext = mCallbackContext;
						if (callbackContext != null)
							callbackContext.sendPluginResult(pResult);
					}
				});
			
			} else {
				// Direct path, on the caller's thread.
				mCallbackContext.sendPluginResult(pResult);
			}
		}
	}

	// #############################################################################
	private class MBNativePlugin 
	{
		/**
		 * Serialises the two provider registrations in Start.
		 */
		private Object mSyncRequests = new Object();
		
		private LocationManager mLocationManager = (LocationManager) MBLocationPlugin.this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
		/**
		 * One listener serves both GPS and network, so the single removeUpdates in Stop drops both
		 * registrations.
		 */
		private MBNativeLocationListener mLocationListener = new MBNativeLocationListener();

		/**
		 * Refreshes the enabled flags, then registers network and GPS at L_MININTERVALL ms with no
		 * minimum distance. Each registration has its own try, so a failing provider does not
		 * block the other. Last-known fixes then fill mLocGPS and mLocNetwork.
		 */
		private void Start()
		{
			if (mLocationManager != null) {
				mLocationListener.initEnabledValues();
				MBLocationPlugin.this.dolog("MBNativePlugin.Start");
				synchronized (mSyncRequests) {
					try {  
						MBLocationPlugin.this.dolog("StartNative: request Network");
						mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MBLocationPlugin.L_MININTERVALL, 0, mLocationListener);
					} catch(Exception exNetwork) {
						MBLocationPlugin.this.dolog("StartNative: No Network:" + exNetwork);
					}
					try {  
						MBLocationPlugin.this.dolog("StartNative: request GPS");
						mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MBLocationPlugin.L_MININTERVALL, 0, mLocationListener);
					} catch(Exception exGPS) {
						MBLocationPlugin.this.dolog("StartNative: No GPS:" + exGPS);
					}
				}
			} 
			if (MBLocationPlugin.this.isLocationClientConnected()) {
			}

			GetLastLocation();
		}

		/**
		 * Stores each provider's last-known fix whatever its age or accuracy and logs it; it does
		 * not call SendLocation, so these fixes go out with the next send.
		 */
		public void GetLastLocation() 
		{		
			Location locGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (locGPS != null) {
				mLocGPS = locGPS;
				LogLocation(locGPS, "MBNativeLListener.GetLastLocation: locGPS:");
				long gpsAge = getLocationAgeAsSeconds(locGPS);
				if ( (locGPS.getAccuracy()<D_MINACCURACY ) && (gpsAge<L_MAXAGE)){
				}
			}

			if (locNetwork != null) {
				mLocNetwork = locNetwork;
				LogLocation(locNetwork, "MBNativeLListener.GetLastLocation: locNet:");
				long networkAge = getLocationAgeAsSeconds(locNetwork);
				if ( (locNetwork.getAccuracy()<D_MINACCURACY ) && (networkAge<L_MAXAGE)){
				}
			}
		}
		
		/**
		 * Skipped without a LocationManager; stored fixes stay.
		 */
		private void Stop()
		{
			if (mLocationManager != null) {
				MBLocationPlugin.this.dolog("MBNativePlugin.Stop");
				mLocationManager.removeUpdates(mLocationListener);
			}
		}
		
		/**
		 * Tracks which native providers are enabled, so it can tell when both are off.
		 */
		private class MBNativeLocationListener implements android.location.LocationListener
		{
			private boolean mGPSEnabled     = false;
			private boolean mNetworkEnabled = false;
			
			public MBNativeLocationListener()
			{
				initEnabledValues();
			}
			
			/**
			 * Re-read on each Start, because providers may have been switched while stopped.
			 */
			public void initEnabledValues() 
			{
				mGPSEnabled     = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				mNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);		
			}

			@Override
			public void onLocationChanged(Location p_location) 
			{
				if (MBLocationPlugin.this.isLocationClientConnected()) {
				}

				// Only gps and network fixes are stored; a fix from any other provider still
				// triggers SendLocation with the stored ones.
				if (p_location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					MBLocationPlugin.this.mLocGPS = p_location;
				} else if (p_location.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
					MBLocationPlugin.this.mLocNetwork = p_location;
				}  
				
				MBLocationPlugin.this.SendLocation("Native.onLocationChanged[" + p_location.getProvider() + "]");
			}

			@Override
			public void onProviderDisabled(String p_provider) 
			{
				MBLocationPlugin.this.dolog("MBNativeLocationListener.onProviderDisabled:" + p_provider);
				if (p_provider.equals(LocationManager.GPS_PROVIDER)) {
					mGPSEnabled = false;
				} else if(p_provider.equals(LocationManager.NETWORK_PROVIDER)) {
					mNetworkEnabled = false;
				}

				// Sent only when both flags are false, for example when GPS is disabled after
				// network was already off. Without a watch it is cached for watchPosition;
				// otherwise it is posted through the UI thread.
				if ((!mGPSEnabled) && (!mNetworkEnabled)) /* both disabled */{
					JSONObject r = new JSONObject();
					try {
						r.put("code", 2);
						r.put("msg", "No LocationProvider enabled");					
					} catch (JSONException ex) {
						MBLocationPlugin.this.dolog("onProviderDisabled: go ex:" + ex);
					}
					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, r);
					MBLocationPlugin.this.dolog("Both Providers disabled, send Error");
					if (mCallbackContext == null) {
						MBLocationPlugin.this.mCachedDisabledError = pluginResult;
					} else {
						MBLocationPlugin.this.SendResult(pluginResult,true);
					}
				}
			}

			@Override
			public void onProviderEnabled(String p_provider) 
			{
				MBLocationPlugin.this.dolog("MBNativeLocationListener.onProviderEnabled:" + p_provider);
				if (p_provider.equals(LocationManager.GPS_PROVIDER)) {
					mGPSEnabled = true;
				} else if (p_provider.equals(LocationManager.NETWORK_PROVIDER)) {
					mNetworkEnabled = true;
				}
				// A provider is enabled again, so a cached disabled error no longer holds.
				MBLocationPlugin.this.mCachedDisabledError = null;
			}

			@Override
			public void onStatusChanged(String p_provider, int p_status, Bundle extras) 
			{
				String sStatus = "";
				// An unknown status code leaves the text empty; the status is only logged.
				switch(p_status){
				case LocationProvider.OUT_OF_SERVICE:
					sStatus = S_STATUS_OUT_OF_SERVICE;
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					sStatus = S_STATUS_TEMPORARILY_UNAVAILABLE;
					break;
				case LocationProvider.AVAILABLE:
					sStatus = S_STATUS_AVAILABLE;
					break;
				}
				MBLocationPlugin.this.dolog("MBNativeLocationListener.onStatusChanged:" + p_provider + " = " + sStatus);
			}
		};
	}

	// #############################################################################
	private Comparator<Location> locationAccuracyComparator = new Comparator<Location>() {

		// Ascending accuracy radius, so the most accurate fix comes first; null sorts after any
		// fix, and two nulls compare equal.
		@Override
		public int compare(Location loc1, Location loc2) {
			int result = 0;
			if (loc1==null && loc2==null) {
				result = 0;
			} else if (loc1==null) {
				result = 1;
			} else if (loc2==null) {
				result = -1;
			} else {
				if (loc1.getAccuracy()<loc2.getAccuracy()) {
					result = -1;
				} else if (loc1.getAccuracy()==loc2.getAccuracy()) {
					result =0;
				} else if (loc1.getAccuracy()>loc2.getAccuracy()) {
					result = 1;
				}
			}
			return result;
		}
	};
	
	/**
	 * Orders location pairs by the distance between their two members, closest pair first. If a
	 * pair holds a null, the exception is swallowed and the pairs compare equal.
	 */
	private Comparator<Location[]> locationDistanceComparator = new Comparator<Location[]>() {

		@Override
		public int compare(Location[] loclist1, Location[] loclist2) {
			int result = 0;
			try {
				float dist1 = loclist1[0].distanceTo(loclist1[1]);
				float dist2 = loclist2[0].distanceTo(loclist2[1]);
				if (dist1 < dist2) {
					result = -1;
				} else if (dist1 == dist2) {
					result = 0;
				} else if (dist1 > dist2) {
					result = 1;				
				}
			} catch(Exception e) {				
			}
			return result;
		}
	};
	// --- End of Inner Classes ///////////////////////////////////////////

}
