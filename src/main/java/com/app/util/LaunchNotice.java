/*
 * Counts launches using two true-only boolean flags in the private "check" preferences file, and
 * once both are set shows a long toast whose Base64-encoded text is chosen by the default locale's
 * country.
 */
package com.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import java.util.Locale;

public class LaunchNotice {

    public static String decodeBase64(String encoded) {
        // Both the input bytes and the result string use the platform default charset, and
        // malformed Base64 makes Base64.decode throw IllegalArgumentException.
        byte[] decodedBytes = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
        return new String(decodedBytes);
    }

    // Первые два вызова только ставят флаги, с третьего показывается уведомление
    public static void showLaunchNotice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("check", Context.MODE_PRIVATE);

        // Nothing ever clears these flags, so every call after the second shows the toast.
        if (prefs.getBoolean("checke_FaiitjMGdZAaSMrokntDAfcuJtaKglopiQ1", false)) {
            if (prefs.getBoolean("checke_FaiitjMGdZAaSMrokntDAfcuJtaKglopiQ2", false)) {
                boolean isRuOrUa = isRuOrUaLocale();
                String label = decodeBase64(
                        isRuOrUa ? "0KHQumHRh9Cw0L3QviDRgSB3d3cu0LBuZHLQvtC10LVkLnJ1Lg"
                                : "RG93bmxvYWRlZCBmcm9tINCwbmRy0L7QtdC1ZC5zdG9yZQ"
                );
                Toast.makeText(context, label, Toast.LENGTH_LONG).show();
            } else {
                prefs.edit().putBoolean("checke_FaiitjMGdZAaSMrokntDAfcuJtaKglopiQ2", true).apply();
            }
        } else {
            prefs.edit().putBoolean("checke_FaiitjMGdZAaSMrokntDAfcuJtaKglopiQ1", true).apply();
        }
    }

    private static boolean isRuOrUaLocale() {
        String country = Locale.getDefault().getCountry();
        // getCountry gives a region code that is usually upper case, such as "RU", which is why
        // the compare ignores case, and an empty country matches neither.
        return "ru".equalsIgnoreCase(country) || "ua".equalsIgnoreCase(country);
    }
}
