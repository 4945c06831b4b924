/*
 * Checks two launch-time toasts under Robolectric: LaunchNotice's text must change with the
 * default locale's country, and StartupCheckHelper must show nothing on its first two calls and a
 * toast on the third.
 */
package com.app.util;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.welsanex.StartupCheckHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LaunchNoticeTest {
	/**
	 * Captured before any test changes it, so restoreLocale can put it back for later tests.
	 */
	private final Locale locale = Locale.getDefault();
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void labelDependsOnTheCountry() {
		Locale.setDefault(new Locale("ru", "RU"));
		for (int call = 0; call < 3; call++) {
			LaunchNotice.showLaunchNotice(context);
		}
		String ruLabel = ShadowToast.getTextOfLatestToast();
		assertNotNull(ruLabel);

		Locale.setDefault(Locale.US);
		LaunchNotice.showLaunchNotice(context);
		// This passes only if the US call showed a new toast, since an unchanged latest toast
		// would still equal ruLabel.
		assertNotEquals(ruLabel, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startupCheckShowsItsToastOnTheThirdCall() {
		StartupCheckHelper.runStartupCheck(context);
		StartupCheckHelper.runStartupCheck(context);
		assertNull(ShadowToast.getLatestToast());
		StartupCheckHelper.runStartupCheck(context);
		assertNotNull(ShadowToast.getLatestToast());
	}
}
