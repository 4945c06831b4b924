package com.jalrorel.licensing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.jalrorel.game.MainActivity;
import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;

public class Licenser {
    // Salt for the license cache obfuscator
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Held statically so the checker and Zirconia instance stay referenced while their
     * asynchronous checks are pending.
     */
    private static LicenseChecker mChecker;
    private static Zirconia zirconia;

    public static void checkAndroidMarketLicense(String licenseKey) {
        Activity game = MainActivity.GetActivity();
        String android_id = Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID); 
        mChecker = new LicenseChecker(game, new ServerManagedPolicy(game, new AESObfuscator(SALT, game.getPackageName(), android_id)), licenseKey);
        mChecker.checkAccess(new MyLicenseCheckerCallback());
    }   

    /**
     * Sends at most one request until BnN_DRM.destroy is called; the answer arrives later in
     * BnN_DRM.onReceive.
     */
    public static void checkBnNLicense(String ean) {
        Log.v("Licenser.checkBnNLicense", "-->");
        BnN_DRM.start(ean);
        Log.v("Licenser.checkBnNLicense", "<--");
    }   

    public static void checkSamsungLicense() {
        Log.v("Licenser.checkSamsungLicense", "-->");
        zirconia = new Zirconia(MainActivity.GetActivity());
        zirconia.setLicenseCheckListener(new MyLicenseCheckerCallback());
        zirconia.checkLicense(false, false);
        Log.v("Licenser.checkSamsungLicense", "<--");
    }

    public static native void licenseResult(int code);

    /**
     * Receives the reply to the Nook authorization broadcast; intentFilter doubles as the marker
     * that a request has already been sent.
     */
    private static final class BnN_DRM extends BroadcastReceiver {
        private static IntentFilter intentFilter = null;

        public static final void start(String ean) {
            if (intentFilter == null) { 
                Log.v("BnN_DRM", "start -->");
                Activity activity = MainActivity.GetActivity();

                // The reply action ends with the activity's simple class name, matching the
                // APP_CLASS extra sent below, so the reply reaches this receiver.
                String IntentFilterArg = "com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE." + getMainClass().getSimpleName();
                Log.v("BnN_DRM", "IntentFilterArg = " + IntentFilterArg);
                intentFilter = new IntentFilter(IntentFilterArg);
                activity.registerReceiver(new BnN_DRM(), intentFilter);
                String IntentArg = "com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_REQUEST";
                Log.v("BnN_DRM", "IntentArg = " + IntentArg);
                Intent intent = new Intent(IntentArg);

                intent.putExtra("com.bn.nook.intent.extra.APP_EAN", ean);                                           
                // This is the Java package of the activity class, which need not equal the
                // application package name.
                intent.putExtra("com.bn.nook.intent.extra.APP_PACKAGE", getMainClass().getPackage().getName());
                intent.putExtra("com.bn.nook.intent.extra.APP_CLASS", getMainClass().getSimpleName());
                activity.sendBroadcast(intent);
                Log.v("BnN_DRM", "start <--");
            }
        }

        /**
         * Only clears the marker, so a later start registers another receiver and broadcasts
         * again.
         */
        public static final void destroy()
        {
            if (intentFilter != null) {
                intentFilter = null;
            }
        }

        /**
         * Returns the runtime class of the current activity, which may be a subclass of
         * MainActivity.
         */
        private static Class<? extends Activity> getMainClass() {
            Class<? extends Activity> mainClass = MainActivity.GetActivity().getClass();
            return mainClass;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("BnN_DRM", "onReceive -->");

            // A reply without the authorization extra reads as 0 and is treated as a failure.
            boolean isAuthorized = (intent.getIntExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION", 0) != 0);
            int reason = intent.getIntExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION_FAILURE_REASON", 0);
            if (isAuthorized) {
                Log.v("BnN_DRM.onReceive", "SUCCESS: licenseResult -->");
                Licenser.licenseResult(0);
                Log.v("BnN_DRM.onReceive", "SUCCESS: licenseResult <--");
            } else {
                Log.v("BnN_DRM.onReceive", "FAILED: licenseResult -->");
                Licenser.licenseResult(1);
                Log.v("BnN_DRM.onReceive", "FAILED: licenseResult <--");
            }
            Log.v("BnN_DRM", "onReceive <--");
        }
    }

    /**
     * Serves both the Play LicenseChecker and Samsung Zirconia; the Play callbacks skip reporting
     * when the activity is finishing, the Zirconia callbacks always report.
     */
    private static class MyLicenseCheckerCallback implements LicenseCheckerCallback, LicenseCheckListener {

        public void allow(int reason) {
            Log.v("MyLicenseCheckerCallback", "allow");
            Activity game = MainActivity.GetActivity();
            // Nothing is reported for a finishing activity, so native code gets no result in that
            // case.
            if (game.isFinishing()) {
            } else {
                Log.v("MyLicenseCheckerCallback.allow", "licenseResult -->");
                Licenser.licenseResult(0);
                Log.v("MyLicenseCheckerCallback.allow", "licenseResult <--");
            }
        }

        public void dontAllow(int reason) {
            Log.v("MyLicenseCheckerCallback", "dontAllow");
            Activity game = MainActivity.GetActivity();
            if (game.isFinishing()) {
            } else {
                Log.v("MyLicenseCheckerCallback.dontAllow", "licenseResult -->");
                Licenser.licenseResult(1);
                Log.v("MyLicenseCheckerCallback.dontAllow", "licenseResult <--");
            }
        }

        public void applicationError(int errorCode) {
            Log.v("MyLicenseCheckerCallback", "applicationError");

            Activity game = MainActivity.GetActivity();
            if (game.isFinishing()) {
            } else {
                Log.v("MyLicenseCheckerCallback.applicationError", "licenseResult --> errorCode = " + errorCode);
				int code;
                // Maps each known Play licensing error to a fixed code; for example
                // ERROR_CHECK_IN_PROGRESS becomes 5, and any unlisted error becomes 8.
                switch(errorCode) {
                case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
                    code = 2;
                    break;
                case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
                    code = 3;
                    break;
                case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
                    code = 4;
                    break;
                case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
                    code = 5;
                    break;
                case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
                    code = 6;
                    break;
                case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
                    code = 7;
                    break;
                default:
                    code = 8;
                }
                Licenser.licenseResult(code);
                Log.v("MyLicenseCheckerCallback.applicationError", "licenseResult <-- " + code);
            }
        }

        /**
         * Zirconia success, reported as 0 like a Play allow.
         */
        public void licenseCheckedAsValid() {
            Log.v("MyLicenseCheckerCallback.licenseCheckedAsValid", "licenseResult -->");
            Licenser.licenseResult(0);
            Log.v("MyLicenseCheckerCallback.licenseCheckedAsValid", "licenseResult <--");
        }

        /**
         * Zirconia failure, reported as 1 like a Play dontAllow.
         */
        public void licenseCheckedAsInvalid() {
            Log.v("MyLicenseCheckerCallback.licenseCheckedAsInvalid", "licenseResult -->");
            Licenser.licenseResult(1);
            Log.v("MyLicenseCheckerCallback.licenseCheckedAsInvalid", "licenseResult <--");
        }
    }
}
