/*
 * Starts MainActivity three times in one test through full setup, checking that each start becomes
 * the current activity of both MainActivity and UnityPlayer.
 */
package com.jalrorel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Starts the game as Android starts its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	@Test
	public void startReachesTheEngineAndShowsTheNoticeFromTheThirdStartOn() {
		for (int start = 1; start <= 3; start++) {
			// Checked at the top of each round, so a toast from the first or second start fails
			// the next round.
			assertNull("no notice before the third start", ShadowToast.getLatestToast());
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertSame(activity, MainActivity.GetActivity());
			assertSame(activity, UnityPlayer.currentActivity);
		}
		assertNotNull(ShadowToast.getLatestToast());
		long initialized = ShadowLog.getLogsForTag("hcsdkunity").stream()
				.filter(log -> log.msg.equals("Initialize")).count();
		// An exact count of three makes sure every start logs Initialize once, not just that some
		// start did.
		assertEquals(3, initialized);
		assertTrue(MainActivity.GetActivity().getPackageName().endsWith("odysseus1"));
	}
}
