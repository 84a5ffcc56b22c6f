package com.bririvia.dontwait;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * What the tests share: the accounts of stubs/accounts.txt on the loopback prosody that
 * stubs/start runs, the "server" setting pointed at it, and MyService driven as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RegisteringContext.class)
public abstract class AppTest {
    /**
     * Three accounts on the test server: ME signs in through the app, while PEER and OTHER act as
     * chat partners through client.
     */
    static final String ME = "+15551230001", PEER = "+15551230002", OTHER = "+15551230003";

    Application app;
    ServiceController<MyService> service;

    @Before
    public void pointAtThisMachine() {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the preference is stored before any code under test
        // runs.
        app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("server", "localhost").commit();
    }

    @After
    public void disconnect() {
        // MyService.xmpp is static, so it is cleared here to keep the next test from reusing this
        // connection. Disconnecting first ends the session on the server.
        if (MyService.xmpp != null) {
            if (MyService.xmpp.connection != null) {
                MyService.xmpp.connection.disconnect();
            }
            // The one MyXMPP outlives the test's app: end its chat as ChatActivity.onDestroy does.
            MyService.xmpp.isChatting = null;
            MyService.xmpp.chat_created = null;
        }
        // Dropping this reference leaves the MyXMPP singleton itself in place; only MyService's
        // pointer to it is cleared.
        MyService.xmpp = null;
    }

    void storeCredentials(String username, String password, String rosterPassword) {
        app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("username", username)
                .putString("password", password).putString("roster_password", rosterPassword).commit();
    }

    /** Runs the service that a startService call asked for, as Android would. */
    MyService runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails unless the next recorded startService intent targets MyService. When there is no
        // intent, the null check short-circuits and the message shows null.
        if (intent == null || !MyService.class.getName().equals(intent.getComponent().getClassName())) {
            fail("MyService was not started: " + intent);
        }
        // Runs onCreate, then onStartCommand with the recorded intent, flags 0 and start id 1.
        service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** Signs ME in through MyService, and lets activities bind to it. */
    void signedIn() {
        storeCredentials(ME, "secret1", "roster1");
        app.startService(new Intent(app, MyService.class));
        MyService myService = runStartedService();
        // MyXMPP logs in on its own thread, so the test polls loggedin while idling the main
        // looper.
        waitUntil(() -> MyService.xmpp.loggedin);
        // Registers MyService's own binder, so later bindService calls from activities receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, MyService.class), myService.onBind(null));
    }

    /** Phone contacts (name, number) from a contacts provider in place of the phone's, SIM in the US. */
    void phoneContacts(final String... namesAndNumbers) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Each pair of arguments becomes one row, laid out for a four-column projection of
                // id, name, 1, number. For example, ("A", "1", "B", "2") gives (0, "A", 1, "1")
                // and (2, "B", 1, "2"). The same rows are returned whatever the uri, selection or
                // order.
                MatrixCursor cursor = new MatrixCursor(projection);
                for (int i = 0; i < namesAndNumbers.length; i += 2) {
                    cursor.addRow(new Object[] {i, namesAndNumbers[i], 1, namesAndNumbers[i + 1]});
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            // Only query is exercised; the writing methods change nothing.
            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** A plain Smack client on the same server. */
    static XMPPTCPConnection client(String user, String password) throws Exception {
        // Uses the same plaintext settings as MyXMPP.connect, plus the fixed resource "test".
        // Connecting and logging in block, and any failure propagates to the test.
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("localhost").setHost("localhost").setPort(5222).setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.connect();
        connection.login(user, password);
        return connection;
    }

    /**
     * Android hands a receiver that an activity registers the activity itself, as ChatActivity's
     * casts expect; Robolectric hands it the sender's context. The activity is the one that the
     * receiver belongs to.
     */
    @Implements(BroadcastReceiver.class)
    public static class RegisteringContext extends ShadowBroadcastReceiver {
        /**
         * The receiver being delivered to, as opposed to this shadow.
         */
        @RealObject
        BroadcastReceiver real;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // An inner or anonymous receiver keeps its enclosing instance in a synthetic field
            // whose name starts with "this$". When that field's type is an Activity, its value
            // replaces the context.
            for (Field field : real.getClass().getDeclaredFields()) {
                if (field.getName().startsWith("this$") && Activity.class.isAssignableFrom(field.getType())) {
                    context = ReflectionHelpers.getField(real, field.getName());
                }
            }
            // Delivers to the real receiver with the swapped context. Receivers not nested in an
            // activity keep the original context.
            super.onReceive(context, intent, abort);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitUntil(Callable<Boolean> condition) {
        // Example: a condition that turns true after 3 seconds is polled roughly every 50 ms plus
        // idle time, about 60 rounds. One that is still false after 20 seconds fails the test.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // A last idle runs whatever the background thread posted just before the condition became
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
