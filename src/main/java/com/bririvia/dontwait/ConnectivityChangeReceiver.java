/*
 * Starts MyService each time it receives a broadcast, but only when both a username and a password
 * are saved in the "MyPrefsFile" preferences. If either is missing, it does nothing. The toast is
 * posted to the main looper and runs only when isToasted is true.
 */
package com.bririvia.dontwait;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

public class ConnectivityChangeReceiver extends WakefulBroadcastReceiver {

    public static final String MY_PREFS_NAME = "MyPrefsFile";
    boolean isToasted = false;
    @Override
    public void onReceive(final Context context, Intent intent) {

        if (isToasted) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                public void run() {
                    Toast.makeText(context, "ConnectivityChanged", Toast.LENGTH_SHORT).show();
                }
            });
        }

        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        String USERNAME = prefs.getString("username", null);
        String PASSWORD = prefs.getString("password", null);
        // Both credentials must be present, since the service is started with nothing but the
        // intent.
        if (USERNAME != null) {
            if (PASSWORD != null) {
                Intent serviceIntent = new Intent(context, MyService.class);
                context.startService(serviceIntent);
            }

        }
    }
}
