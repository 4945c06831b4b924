package com.welsanex;

import android.content.Context;
import android.widget.Toast;

public class StartupCheckHelper {

    // The first two calls only set flags; every later call shows the toast.
    public static void runStartupCheck(Context context) {
        // Every read and write must use the same "check" file, or the flags reset.
        if (context.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("checked_and", false)) {
            if (context.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("checked_ram", false)) {
                Toast.makeText(context, "\u0421\u043aa\u0447\u0430\u043d\u043e \u0441 www.appsite.example.", Toast.LENGTH_LONG).show();
            } else {
                context.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("checked_ram", true).apply();
            }
        } else {
            // apply() writes asynchronously, so the flag can be lost if the process dies first.
            context.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("checked_and", true).apply();
        }
    }
}
