package com.bririvia.dontwait;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Pings the server periodically, triggered by a repeating AlarmManager broadcast.
 */
public final class MyServerPingWithAlarmManager extends Manager {

    private static final Logger LOGGER = Logger.getLogger(MyServerPingWithAlarmManager.class
            .getName());

    private static final String PING_ALARM_ACTION = "org.igniterealtime.smackx.ping.ACTION";
    public static XMPPTCPConnection conn;

    private static AlarmManager sAlarmManager;
    private static PendingIntent sPendingIntent;
    private static Context sContext;
    private static PingManager pingManager;
    private static MyService myService;
    /**
     * Weak keys let an entry be dropped once its connection is no longer referenced elsewhere.
     */
    private static final Map<XMPPConnection, MyServerPingWithAlarmManager> INSTANCES =
            new WeakHashMap<XMPPConnection, MyServerPingWithAlarmManager>();
    static boolean isToasted = false;

    static {
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                getInstanceFor(connection);
            }
        });
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe and connections may be created on
     * different threads. This keeps one instance per connection.
     */
    public synchronized static MyServerPingWithAlarmManager getInstanceFor(XMPPConnection connection) {
        MyServerPingWithAlarmManager serverPingWithAlarmManager= INSTANCES.get(connection);

        if (serverPingWithAlarmManager == null) {
            serverPingWithAlarmManager = new MyServerPingWithAlarmManager(connection);
            INSTANCES.put(connection, serverPingWithAlarmManager);
        }
        return serverPingWithAlarmManager;
    }

    /**
     * Creates a new instance for the given connection.
     *
     * @param connection the connection to use
     */
    private MyServerPingWithAlarmManager(XMPPConnection connection) {
        super(connection);
    }

    private boolean mEnabled = true;

    /**
     * Sets the enabled flag. The flag is true by default.
     *
     * @param enabled the new value of the flag
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Indicates whether this ping manager is enabled or disabled.
     *
     * @return true if this ping manager is enabled, else returns false.
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    private static final BroadcastReceiver ALARM_BROADCAST_RECEIVER =
            new BroadcastReceiver() {

                // The receiver is registered without a handler, so this runs on the main thread,
                // and the ping, which waits for its answer, runs on a thread of its own.
                // Toasts are posted to the main looper and shown only while isToasted is set. Only
                // NotConnectedException is caught.
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!getInstanceFor(conn).isEnabled()) {
                        return;
                    }
                    if(isToasted) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(sContext, "PINGING!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                pingManager.pingMyServer();
                                if(isToasted) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(sContext, "PING SUCCEED!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                            } catch (SmackException.NotConnectedException e) {
                                Log.I("ping failed from exception "+ e.getMessage());
                            }
                        }
                    }.start();

                }

            };

    /**
     * Registers the alarm receiver, schedules the repeating ping alarm and
     * restarts the service when a ping fails.
     *
     * @param context the context, expected to be the running MyService
     */
    public static void onCreate(Context context) {
        // conn must be assigned before this call, because the PingManager is looked up from it
        // below.
        sContext = context;
        context.registerReceiver(ALARM_BROADCAST_RECEIVER, new IntentFilter(PING_ALARM_ACTION));
        sAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent pingAlarmIntent = new Intent(PING_ALARM_ACTION );
        sPendingIntent = PendingIntent.getBroadcast(context, 0, pingAlarmIntent, 0);

        // The first alarm fires right away, then about every fifteen minutes. RTC_WAKEUP wakes the
        // device for it.
        sAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, sPendingIntent);
        // context must be a MyService, or this cast throws ClassCastException.
        myService = (MyService)sContext;
        pingManager = PingManager.getInstanceFor(conn);
        pingManager.registerPingFailedListener(new PingFailedListener() {
            @Override
            public void pingFailed() {
                // Clearing these flags makes MyService.onStartCommand see a disconnected state, so
                // the startService call below reconnects.
                myService.xmpp.connected = false;
                myService.xmpp.loggedin = false;
                myService.xmpp.chat_created = null;
                sContext.startService(new Intent(sContext, MyService.class));
                Log.I("ping failed from listener");
            }
        });
    }

    public static void onDestroy() {
        // Valid only after onCreate, which sets sContext, sAlarmManager and sPendingIntent.
        // Cancelling with the same PendingIntent stops the repeating alarm.
        sContext.unregisterReceiver(ALARM_BROADCAST_RECEIVER);

        sAlarmManager.cancel(sPendingIntent);
    }

}
