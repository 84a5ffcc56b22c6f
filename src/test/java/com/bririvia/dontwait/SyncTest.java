/*
 * Checks contact synchronization, both in SynchronizationActivity and in the background sync
 * adapter. Phone contacts are stored in AllContactsDB. The roster web service, reached with the
 * stored roster password, says which numbers are registered, and those go to RegisteredContactsDB.
 * After a sync, PEER and OTHER are no longer entries of the XMPP roster while STRANGER is. The
 * activity shows its outcome in progressTextView: "Synchronization complete" even when the roster
 * service is unreachable or refuses, in which case nothing is registered, and "Synchronization
 * failed" when there is no session.
 */
package com.bririvia.dontwait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.jivesoftware.smack.roster.Roster;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SyncTest extends AppTest {
    /**
     * Used both in the phone book and in the check that an unregistered number never lands in
     * RegisteredContactsDB.
     */
    private static final String STRANGER = "+15559870000";

    private void contacts() {
        // PEER in international form, OTHER in national form, one not registered, one malformed.
        phoneContacts("Peer", "+1 555-123-0002", "Other", "(555) 123-0003", "Stranger", STRANGER, "Broken", "abc");
    }

    /**
     * Waits for one exact outcome text, so a test that expects "complete" times out rather than
     * passing on "failed".
     */
    private SynchronizationActivity syncUntil(String outcome) {
        SynchronizationActivity activity = Robolectric.buildActivity(SynchronizationActivity.class).setup().get();
        TextView progress = (TextView) activity.findViewById(R.id.progressTextView);
        waitUntil(() -> progress.getText().toString().equals(outcome));
        return activity;
    }

    private void assertRegistered(boolean peer, boolean other) {
        RegisteredContactsDB registered = new RegisteredContactsDB(app);
        assertEquals(peer, registered.Exists(PEER));
        assertEquals(other, registered.Exists(OTHER));
        assertFalse(registered.Exists(STRANGER));
        registered.close();
    }

    @Test
    public void firstRunSyncKeepsRegisteredContactsAndOpensMainActivity() {
        signedIn();
        contacts();
        SynchronizationActivity activity = syncUntil("Synchronization complete");

        AllContactsDB all = new AllContactsDB(app);
        assertTrue(all.Exists(PEER) && all.Exists(OTHER) && all.Exists(STRANGER));
        all.close();
        assertRegistered(true, true);
        // Roster changes go through the server and arrive asynchronously, hence the wait before
        // the entries are checked.
        Roster roster = Roster.getInstanceFor(MyService.xmpp.connection);
        waitUntil(() -> roster.getEntry(PEER) == null && roster.getEntry(OTHER) == null);
        assertNotNull(roster.getEntry(STRANGER));

        // Accepting opens MainActivity and also turns on background sync, which the last line
        // checks.
        activity.findViewById(R.id.acceptButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MyService.isSyncAllowed);
    }

    @Test
    public void rosterServiceDownStillCompletesWithNothingRegistered() {
        signedIn();
        contacts();
        // Nothing listens on 127.0.0.2:443.
        app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("server", "127.0.0.2").commit();
        // Sync still ends as "complete" when the roster service cannot be reached; it just
        // registers no one.
        syncUntil("Synchronization complete");
        assertRegistered(false, false);
    }

    @Test
    public void notConnectedFails() {
        // MyService.xmpp is replaced without any sign-in first, so the sync must report failure.
        MyService.xmpp = MyXMPP.getInstance(null, "localhost", ME, "secret1");
        syncUntil("Synchronization failed");
    }

    @Test
    public void syncAdapterOfTheSyncServiceSyncsInTheBackground() {
        signedIn();
        contacts();
        // Set directly, as accepting in the activity would, because the adapter runs here without
        // that screen.
        MyService.isSyncAllowed = true;
        // The test creates the service before calling the static sSyncAdapter, and onBind must
        // return a binder.
        assertNotNull(Robolectric.buildService(SyncService.class).create().get().onBind(new Intent()));
        SyncService.sSyncAdapter.onPerformSync(new Account(Constants.ACCOUNT_NAME, Constants.ACCOUNT_TYPE),
                new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
        waitUntil(() -> {
            // A fresh database helper on each poll picks up rows written by the adapter on another
            // thread.
            RegisteredContactsDB registered = new RegisteredContactsDB(app);
            boolean done = registered.Exists(PEER);
            registered.close();
            return done;
        });
        assertRegistered(true, true);
    }

    @Test
    public void wrongRosterPasswordRegistersNothing() {
        signedIn();
        // The stored roster password is changed after sign-in, so the XMPP session still works but
        // the roster service refuses the request and nothing is registered.
        storeCredentials(ME, "secret1", "wrong");
        contacts();
        syncUntil("Synchronization complete");
        assertRegistered(false, false);
    }
}
