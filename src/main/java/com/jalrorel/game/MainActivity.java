/*
 * Bridges an Android activity to native game code and to pluggable lifecycle handlers. In onCreate
 * it records itself in static fields, loads the native library and calls the native Initialize
 * before the platform setup runs. Handlers in the static Listeners list get pause, resume, start,
 * stop, destroy and activity-result calls forwarded to them. It also offers helpers for native
 * code: manifest metadata lookup, a connectivity check that honours a Wi-Fi-only preference, and a
 * blocking alert whose OK button calls back into native code.
 */
package com.jalrorel.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.app.util.LaunchNotice;
import com.jalrorel.sdk.android.HCApplication;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends HCApplication {
	private static final String TAG = "HCSDKLib";

	/**
	 * Base for lifecycle handlers; every hook does nothing by default, and OnActivityResult
	 * returns false to mean the result was not consumed. Being an inner class, each instance needs
	 * an enclosing MainActivity.
	 */
	abstract class EventListener {
		public int ID;

		public Boolean OnActivityResult(int requestCode, int resultCode,
				Intent data) {
			return false;
		}

		public void OnDestroy() {
		}

		public void OnPause() {
		}

		public void OnResume() {
		}

		public void OnStart() {
		}

		public void OnStop() {
		}
	}

	/**
	 * Shared by every instance; entries are called in insertion order.
	 */
	private static List<EventListener> Listeners = new ArrayList<MainActivity.EventListener>();

	/**
	 * The new ID is one more than the largest ID present, so with IDs 0 and 2 registered it
	 * returns 3; an empty list gives 0.
	 */
	public static int AddListener(EventListener listener) {
		int free_id = 0;
		for (EventListener x : MainActivity.Listeners) {
			if (x.ID >= free_id)
				free_id = x.ID + 1;
		}
		listener.ID = free_id;
		Listeners.add(listener);
		return free_id;
	}

	/**
	 * Set in onCreate; null until then.
	 */
	private static Activity CurActivity;

	public static Activity GetActivity() {
		return CurActivity;
	}
	
	public static Context  GetContext(){
		return CurActivity;
	}

	private native void Initialize(Activity activity);

	/**
	 * Removes only the first listener with the given ID and returns false when none matches.
	 */
	public static Boolean RemoveListener(int id) {
		for (int i = 0; i < Listeners.size(); i++)
			if (Listeners.get(i).ID == id) {
				Listeners.remove(i);
				return true;
			}
		return false;
	}

	/**
	 * Returns an empty string when the application info cannot be read, when the manifest has no
	 * meta-data, or when the key is absent or not a string.
	 */
	public String GetManifestMetadata(String key) {
		ApplicationInfo ai;
		try {
			ai = GetContext().getPackageManager().getApplicationInfo(
					GetContext().getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "GetManifest: get ApplicationInfo was failed");
			return "";
		}
		String value = ai.metaData == null ? null : ai.metaData.getString(key);
		if (value == null)
			return "";
		return value;
	}

	/**
	 * Wi-Fi being connected is always enough; mobile counts only when the data_wifi_only
	 * preference is false, which defaults to true. With mobile connected, Wi-Fi down and the
	 * preference unset, the result is false.
	 */
	public boolean IsOnline() {
		Activity ctx = UnityPlayer.currentActivity;
		boolean connected = false;
		boolean dataOnWifiOnly = true;
		NetworkInfo.State mobile = NetworkInfo.State.DISCONNECTED;
		NetworkInfo.State wifi = NetworkInfo.State.DISCONNECTED;

		// Uses UnityPlayer.currentActivity, which onCreate sets, so calling this earlier fails on
		// a null context.
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		dataOnWifiOnly = PreferenceManager
				.getDefaultSharedPreferences(ctx)
				.getBoolean("data_wifi_only", true);

		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null) {
			mobile = ni.getState();

		}
		Log.i("mobile",
				String.valueOf(mobile.equals(NetworkInfo.State.CONNECTED)));

		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ni != null) {
			wifi = ni.getState();
		}
		Log.i("wifi", String.valueOf(wifi.equals(NetworkInfo.State.CONNECTED)));

		Log.i("dataOnWifiOnly", String.valueOf(dataOnWifiOnly));

		if ((!dataOnWifiOnly && mobile.equals(NetworkInfo.State.CONNECTED))
				|| wifi.equals(NetworkInfo.State.CONNECTED)) {
			connected = true;
		}

		return connected;
	}

	public String getPackageName() {
		return getApplicationContext().getPackageName();
	}

	/**
	 * Builds the dialog on the UI thread, since callers may be on another thread; being
	 * non-cancelable, only OK closes it, and OK reports to native code.
	 */
	public void notify(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						MainActivity.this);
				alertDialogBuilder.setTitle(" ");
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								appNotificationResult();
							}
						});
				// Swallow all keys so the dialog can only be closed with OK
				alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				});
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.show();

			}
		});

	}

	private native void appNotificationResult();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stops at the first listener that returns true, so later listeners and the superclass
		// never see a handled result.
		for (EventListener x : Listeners)
			if (x.OnActivityResult(requestCode, resultCode, data))
				return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Static fields are set before the native library loads so that GetActivity, GetContext
		// and IsOnline return this instance from Initialize onward.
		LaunchNotice.showLaunchNotice(this);
		Log.d(TAG, "MainActivity is run");
		UnityPlayer.currentActivity = this;
		CurActivity = this;

		// The library must be loaded before the native Initialize call below, or that call has no
		// implementation to bind to.
		System.loadLibrary("hcsdkunity");
		Log.d(TAG, "Natives was loaded");

		Initialize(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Listeners are told before the superclass in onDestroy, onPause and onStop, but after it
		// in onResume and onStart.
		for (EventListener x : Listeners)
			x.OnDestroy();
		super.onDestroy();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		for (EventListener x : Listeners)
			x.OnPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (EventListener x : Listeners)
			x.OnResume();

	}

	public void onStart() {
		super.onStart();
		for (EventListener x : Listeners)
			x.OnStart();
	}

	public void onStop() {
		for (EventListener x : Listeners)
			x.OnStop();
		super.onStop();
	}

	public boolean onTouchEvent(MotionEvent event) {
		Log.d("Your tag", "Allowing the touch to go to the list.");

		// The superclass result is ignored; the event is always reported as consumed.
		super.onTouchEvent(event);
		return true;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
