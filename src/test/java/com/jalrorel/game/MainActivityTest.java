/*
 * Exercises MainActivity's engine-facing API under Robolectric: the static listener registry and
 * the lifecycle and result calls it forwards, manifest metadata, the online check with its
 * wifi-only preference, and the notify dialog. Each test builds its own controller; most run
 * setup() first, while the listener test registers before starting. AddListener and RemoveListener
 * are static, so that test frees both slots in finally so later tests don't see its listeners.
 */
package com.jalrorel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The engine's calls on the started activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
	private final MainActivity activity = controller.get();

	@Test
	public void listenersGetTheLifeCycleAndTheFirstThatTakesAResultKeepsIt() {
		List<String> events = new ArrayList<String>();
		// Records every callback in events, prefixed with ID, so the order across both listeners
		// can be checked.
		class Recorder extends MainActivity.EventListener {
			final boolean takesResults;

			Recorder(boolean takesResults) {
				// EventListener is an inner class of MainActivity, so its constructor needs an
				// enclosing instance, supplied by activity.super().
				activity.super();
				this.takesResults = takesResults;
			}

			public Boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
				events.add(ID + " result " + requestCode);
				return takesResults;
			}

			public void OnStart() {
				events.add(ID + " start");
			}

			public void OnResume() {
				events.add(ID + " resume");
			}

			public void OnPause() {
				events.add(ID + " pause");
			}

			public void OnStop() {
				events.add(ID + " stop");
			}

			public void OnDestroy() {
				events.add(ID + " destroy");
			}
		}
		// Slots count from 0; the freed slot 1 is reused rather than 2 being taken, and removing
		// an empty slot gives false.
		assertEquals(0, MainActivity.AddListener(new Recorder(true)));
		assertEquals(1, MainActivity.AddListener(new Recorder(false)));
		assertTrue(MainActivity.RemoveListener(1));
		assertFalse(MainActivity.RemoveListener(1));
		assertEquals(1, MainActivity.AddListener(new Recorder(false)));
		try {
			controller.setup();
			activity.onActivityResult(7, 0, null);
			controller.pause().stop().destroy();
		} finally {
			MainActivity.RemoveListener(0);
			MainActivity.RemoveListener(1);
		}
		// Each lifecycle event reaches slot 0 before slot 1, while the result reaches only slot 0,
		// whose true return keeps it.
		assertEquals(List.of("0 start", "1 start", "0 resume", "1 resume", "0 result 7", "0 pause", "1 pause",
				"0 stop", "1 stop", "0 destroy", "1 destroy"), events);
	}

	@Test
	public void manifestMetadataIsTheValueOrEmpty() {
		controller.setup();
		assertEquals("odysseus1", activity.GetManifestMetadata("gameId"));
		// A missing key gives the empty string, not null.
		assertEquals("", activity.GetManifestMetadata("noSuchKey"));
	}

	@Test
	public void onlineOnWifiAndOnMobileOnlyWhenDataIsNotWifiOnly() {
		controller.setup();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		setNetwork(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		setNetwork(cm, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		assertTrue(activity.IsOnline());

		setNetwork(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		setNetwork(cm, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		// Mobile alone is offline before the preference is written, so an unset data_wifi_only
		// acts as true.
		assertFalse(activity.IsOnline());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("data_wifi_only", false).commit();
		assertTrue(activity.IsOnline());

		setNetwork(cm, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		// With neither network connected the answer is offline whatever the preference.
		assertFalse(activity.IsOnline());
	}

	private static void setNetwork(ConnectivityManager cm, int type, NetworkInfo.State state) {
		NetworkInfo.DetailedState detail = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		// true marks the network available and 0 is the subtype; the detailed state follows the
		// coarse one so both read the same.
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
	}

	@Test
	public void notifyShowsTheMessageUntilOkWhichReachesTheEngine() {
		controller.setup();
		activity.notify("Saved");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(dialog).getMessage().toString());

		// A full Back press, down then up, must neither close the dialog nor report a result.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		assertFalse(ShadowLog.getLogsForTag("hcsdkunity").stream().anyMatch(l -> l.msg.equals("appNotificationResult")));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work the click posted to the main looper before checking the dialog and the
		// log.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(ShadowLog.getLogsForTag("hcsdkunity").stream().anyMatch(l -> l.msg.equals("appNotificationResult")));
	}
}
