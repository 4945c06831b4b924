/*
 * Creates FCMMessageService through Robolectric and calls its Firebase callbacks directly,
 * expecting message data to be logged under the Tapjoy tag and each new token to be written to the
 * private file FCM_TOKEN.
 */
package com.jalrorel.game.free.odysseus1;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/** Firebase's calls on the game's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class FCMMessageServiceTest {
	private final FCMMessageService service = Robolectric.buildService(FCMMessageService.class).create().get();

	@Test
	public void messageDataIsHandedToTapjoy() {
		service.onMessageReceived(
				new RemoteMessage.Builder("x@fcm.googleapis.com").addData("a", "1").addData("b", "2").build());
		// get(0) needs this to be the test's first Tapjoy log line.
		assertEquals("setReceiveRemoteNotification {a=1, b=2}", ShadowLog.getLogsForTag("Tapjoy").get(0).msg);
	}

	@Test
	public void newTokenReplacesTheStoredOne() throws Exception {
		service.onNewToken("first-token");
		service.onNewToken("second-token");
		try (FileInputStream in = service.openFileInput("FCM_TOKEN")) {
			// Exactly the second token: the file is overwritten, not appended to.
			assertEquals("second-token", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
