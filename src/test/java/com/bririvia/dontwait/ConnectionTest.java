/*
 * Exercises MyService's connection lifecycle against a running XMPP server: a connectivity
 * broadcast starts it, it logs in, it keeps the session alive through an alarm-driven ping, and
 * destroying it cancels the alarm and disconnects. The scheduled alarm is never left to fire by
 * itself; firePingAlarm sends its PendingIntent by hand and then runs the main looper so the app's
 * handler executes. The tests also cover a missing password, a wrong password reported through the
 * "LoginFailed" broadcast, and recovery after the server stops answering.
 */
package com.bririvia.dontwait;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ConnectionTest extends AppTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Needs an alarm to be scheduled already, which only happens after a login. Idling the main
     * looper runs whatever the PendingIntent delivered.
     */
    private void firePingAlarm() throws Exception {
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityChangeStartsServiceThatLogsInPingsAndDisconnectsOnDestroy() throws Exception {
        storeCredentials(ME, "secret1", "roster1");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast reaches the app's receiver only when the main looper runs. Any service it
        // starts is then run by runStartedService.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runStartedService();
        waitUntil(() -> MyService.xmpp.loggedin);

        XMPPTCPConnection peer = client(PEER, "secret2");
        // A ping from another user to the app's full JID only succeeds while the server holds the
        // app's session.
        assertTrue("the server holds the app's session",
                PingManager.getInstanceFor(peer).ping(MyService.xmpp.connection.getUser()));
        peer.disconnect();

        AtomicInteger pings = new AtomicInteger();
        // Counts outgoing Ping IQs, while the next listener counts result IQs from the server's
        // own address, i.e. its pongs. Exactly one of each shows that one alarm firing sent one
        // ping and got its answer.
        MyService.xmpp.connection.addPacketSendingListener(stanza -> pings.incrementAndGet(), new StanzaTypeFilter(Ping.class));
        AtomicInteger pongs = new AtomicInteger();
        MyService.xmpp.connection.addAsyncStanzaListener(stanza -> pongs.incrementAndGet(),
                new AndFilter(IQTypeFilter.RESULT, FromMatchesFilter.createFull("localhost")));
        firePingAlarm();
        waitUntil(() -> pings.get() == 1 && pongs.get() == 1);
        assertTrue(MyService.xmpp.connected);
        // An answered ping must not make the app start the service again.
        assertNull(shadowOf(app).getNextStartedService());

        // Kept before destroy so the old connection object can still be checked afterwards.
        XMPPTCPConnection connection = MyService.xmpp.connection;
        service.destroy();
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(connection.isConnected());
        assertFalse(MyService.xmpp.connected);
    }

    @Test
    public void noPasswordStartsNothing() {
        // A username with no password: the connectivity broadcast must then start no service at
        // all.
        app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("username", ME).commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wrongPasswordLeavesLoggedInFalse() {
        AtomicInteger failures = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.incrementAndGet();
            }
        }, new IntentFilter("LoginFailed"));
        storeCredentials(ME, "wrong", "roster1");
        app.startService(new Intent(app, MyService.class));
        runStartedService();
        waitUntil(() -> failures.get() == 1);
        assertFalse(MyService.xmpp.loggedin);
        // No alarm is scheduled, because pinging only starts after a successful login.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void unansweredPingReconnectsOnceTheServerAnswers() throws Exception {
        signedIn();
        XMPPTCPConnection first = MyService.xmpp.connection;
        // Freezing the server process with SIGSTOP keeps the TCP connection open but leaves the
        // ping unanswered. This tests the app's timeout rather than a closed socket.
        String pid = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/tmp/dontwait-prosody/prosody.pid"))).trim();
        Runtime.getRuntime().exec(new String[] {"kill", "-STOP", pid}).waitFor();
        try {
            firePingAlarm();
            // Checked right after the alarm: the app still counts as connected, so the main thread
            // did not block waiting for the pong.
            assertTrue("the ping waits for its answer off the main thread", MyService.xmpp.connected);
            waitUntil(() -> !MyService.xmpp.connected);
            assertFalse(MyService.xmpp.loggedin);
        } finally {
            // Resumed in finally so the server answers again even if an assertion failed;
            // otherwise every later test would hang on it.
            Runtime.getRuntime().exec(new String[] {"kill", "-CONT", pid}).waitFor();
        }
        runStartedService();
        waitUntil(() -> MyService.xmpp.loggedin);
        // Reconnecting must build a new connection object, not reuse the one that timed out.
        assertTrue(MyService.xmpp.connection != first && MyService.xmpp.connection.isAuthenticated());
    }
}
