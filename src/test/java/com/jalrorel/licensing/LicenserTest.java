/*
 * Calls the static Licenser checks after a started MainActivity and reads each outcome from
 * hcsdkunity log lines starting with licenseResult. checkAndroidMarketLicense and
 * checkSamsungLicense log their result at once; checkBnNLicense only sends a broadcast request
 * naming the EAN, package and class, and logs its result when a response broadcast arrives.
 */
package com.jalrorel.licensing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jalrorel.game.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The engine's licence checks, with MainActivity started first; every check here is refused. */
@RunWith(RobolectricTestRunner.class)
public class LicenserTest {
	private static final String NOOK = "com.bn.nook.intent.";
	private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	private static List<String> licenseResults() {
		// Reads the whole log for the tag, so results pile up within a test: the second check adds
		// a second entry.
		return ShadowLog.getLogsForTag("hcsdkunity").stream().map(log -> log.msg)
				.filter(msg -> msg.startsWith("licenseResult")).collect(Collectors.toList());
	}

	@Test
	public void googlePlayAndSamsungRefuse() {
		Licenser.checkAndroidMarketLicense("public-key");
		assertEquals(List.of("licenseResult 1"), licenseResults());
		Licenser.checkSamsungLicense();
		assertEquals(List.of("licenseResult 1", "licenseResult 1"), licenseResults());
	}

	@Test
	public void nookRequestCarriesTheAppAndItsReplyGivesTheResult() {
		Licenser.checkBnNLicense("9781234567890");
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent request = sent.get(0);
		assertEquals(NOOK + "action.APP_AUTHORIZATION_CHECK_REQUEST", request.getAction());
		assertEquals("9781234567890", request.getStringExtra(NOOK + "extra.APP_EAN"));
		assertEquals("com.jalrorel.game", request.getStringExtra(NOOK + "extra.APP_PACKAGE"));
		// The response action below ends in this same class name.
		assertEquals("MainActivity", request.getStringExtra(NOOK + "extra.APP_CLASS"));

		activity.sendBroadcast(new Intent(NOOK + "action.APP_AUTHORIZATION_CHECK_RESPONSE.MainActivity")
				.putExtra(NOOK + "extra.APP_AUTHORIZATION", 0));
		// Lets the registered receiver handle the broadcast before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("licenseResult 1"), licenseResults());

		Licenser.checkBnNLicense("9781234567890");
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
