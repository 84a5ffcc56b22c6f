/*
 * Checks what MainActivity shows and opens. It lists registered contacts, taken from
 * RegisteredContactsDB and named from the phone book, in a RecyclerView. When that list is empty
 * it offers an invite. It also lists recent chats from MainContactsDB, newest first. Each test
 * fills the databases and phone contacts before building the activity, because the lists are read
 * during setup. Clicks are checked through the intents that Robolectric records.
 */
package com.bririvia.dontwait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView registeredList(MainActivity activity) {
        // The RecyclerView is taken as the first child of its container.
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.registeredContactsContainer)).getChildAt(0);
    }

    private static void assertChatOpened(Intent intent, String name, String user2) {
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(name, intent.getStringExtra("name"));
        assertEquals(user2, intent.getStringExtra("user2"));
    }

    @Test
    public void registeredContactsAreListedAndOpenTheirChat() {
        RegisteredContactsDB registered = new RegisteredContactsDB(app);
        registered.createRecords(PEER);
        registered.close();
        // The phone book holds PEER's number with spaces and a dash. The list must still match it
        // and show the phone book's name "Peer", and it must leave out the unregistered Stranger,
        // which is why the count is 1.
        phoneContacts("Peer", "+1 555-123-0002", "Stranger", "+15559870000");
        MainActivity activity = main();

        Account account = new Account(Constants.ACCOUNT_NAME, Constants.ACCOUNT_TYPE);
        // Starting MainActivity leaves exactly one account of the app's type, with automatic
        // contacts sync turned on.
        assertEquals(1, AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));

        RecyclerView list = registeredList(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Peer", ((TextView) list.getChildAt(0).findViewById(R.id.id)).getText().toString());
        list.getChildAt(0).performClick();
        assertChatOpened(shadowOf(app).getNextStartedActivity(), "Peer", PEER);
    }

    @Test
    public void emptyRegisteredListOffersTheInvite() {
        phoneContacts("Stranger", "+15559870000");
        RecyclerView list = registeredList(main());
        // With nothing registered, the list still has a first row, and clicking it opens a share
        // chooser for ACTION_SEND.
        list.getChildAt(0).findViewById(R.id.id).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void recentChatsAreListedNewestFirstOpenAndDelete() throws Exception {
        phoneContacts();
        MainContactsDB recent = new MainContactsDB(app);
        recent.createRecords("Peer", PEER);
        // The two records are stored more than a second apart, so the newest-first order has
        // distinct times to go by; the later OTHER must come first.
        Thread.sleep(1100);
        recent.createRecords(OTHER, OTHER);
        recent.close();
        ListView list = (ListView) main().findViewById(R.id.recentChatsListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(OTHER, list.getAdapter().getItem(0));

        // Position 1 is the older "Peer" record, and clicking it opens a chat with its stored name
        // and user.
        shadowOf(list).performItemClick(1);
        assertChatOpened(shadowOf(app).getNextStartedActivity(), "Peer", PEER);

        // A long click on position 0 removes OTHER both from the shown list and from the database.
        // The listener is called directly with a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Peer", list.getAdapter().getItem(0));
        recent = new MainContactsDB(app);
        assertFalse(recent.Exists(OTHER));
        recent.close();
    }
}
