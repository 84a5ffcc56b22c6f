package com.bririvia.dontwait;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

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

/**
 * What the tests share: the accounts of stubs/accounts.txt on the loopback prosody that
 * stubs/start runs, the "server" setting pointed at it, and MyService driven as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ME = "+15551230001", PEER = "+15551230002", OTHER = "+15551230003";

    Application app;
    ServiceController<MyService> service;

    @Before
    public void pointAtThisMachine() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("server", "localhost").commit();
    }

    @After
    public void disconnect() {
        if (MyService.xmpp != null && MyService.xmpp.connection != null) {
            MyService.xmpp.connection.disconnect();
        }
        MyService.xmpp = null;
    }

    void storeCredentials(String username, String password, String rosterPassword) {
        app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("username", username)
                .putString("password", password).putString("roster_password", rosterPassword).commit();
    }

    /** Runs the service that a startService call asked for, as Android would. */
    MyService runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null || !MyService.class.getName().equals(intent.getComponent().getClassName())) {
            fail("MyService was not started: " + intent);
        }
        service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** Signs ME in through MyService, and lets activities bind to it. */
    MyService signedIn() {
        storeCredentials(ME, "secret1", "roster1");
        app.startService(new Intent(app, MyService.class));
        MyService myService = runStartedService();
        waitUntil(() -> MyService.xmpp.loggedin);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, MyService.class), myService.onBind(null));
        return myService;
    }

    /** A plain Smack client on the same server. */
    static XMPPTCPConnection client(String user, String password) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("localhost").setHost("localhost").setPort(5222).setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.connect();
        connection.login(user, password);
        return connection;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitUntil(Callable<Boolean> condition) {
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
        shadowOf(Looper.getMainLooper()).idle();
    }
}
