/*
 * Keeps one XMPP connection alive in a sticky background service. onStartCommand builds a MyXMPP
 * from the stored username, password and server settings, and connects only when no connected
 * instance exists. The ping failure listener clears the connected flag and restarts the service to
 * get back into that path. The connection and the connectivity manager live in static fields
 * shared across the app.
 */
package com.bririvia.dontwait;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import org.jivesoftware.smack.chat.Chat;

public class MyService extends Service  {
    public static final String MY_PREFS_NAME="MyPrefsFile";
    private static final String   USERNAME = "demo_user"; // your jabber id
    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";       // your jabber password
    private static final String DOMAIN = "203.0.113.10";
    public static boolean ServerchatCreated = false;
    public static boolean isSyncAllowed = true;
    public Chat chat;
    boolean isToasted = false;
    public static MyXMPP xmpp;
    public static ConnectivityManager cm;

    String text= "";

    /**
     * Reports whether any network is active. cm stays null until onStartCommand first takes its
     * connect branch, so calling this earlier throws.
     */
    public static boolean isNetworkConnected() {
        return cm.getActiveNetworkInfo() != null;
    }

    public MyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {


        return new LocalBinder<MyService>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        android.util.Log.e("onCreate"," service");



    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.util.Log.e("onStartcommand", " service");
        android.util.Log.e("onStartCommand"," "+(xmpp != null && xmpp.connected));
        // A new connection is made only when not connected, or on the first start. The ping-failure
        // listener clears connected and restarts the service to reach this branch. Credentials are
        // null when never stored; the "server" setting replaces DOMAIN.
        if(xmpp == null || !xmpp.connected) {
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
            String username = prefs.getString("username", null);
            String password = prefs.getString("password", null);
            xmpp = MyXMPP.getInstance(MyService.this, prefs.getString("server", DOMAIN), username, password);
            xmpp.connect("onStartCommand");
        }

        android.util.Log.e("OnStartCommand ","in connect");
        // The system recreates a killed service and calls this again with a null intent. A new
        // process starts with xmpp null, so it reconnects.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Stops the ping alarm and receiver, then disconnects. This assumes the service was started,
     * because xmpp is set only in onStartCommand and the ping manager's context only in its
     * onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyServerPingWithAlarmManager.onDestroy();
        xmpp.connection.disconnect();
        android.util.Log.e("service"," destroyed");

        if (isToasted) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "service destroyed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
