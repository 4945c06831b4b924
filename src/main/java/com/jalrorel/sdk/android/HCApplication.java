package com.jalrorel.sdk.android;

import android.app.Activity;

/** The SDK's activity base class of the game's activity. */
public class HCApplication extends Activity {
}
