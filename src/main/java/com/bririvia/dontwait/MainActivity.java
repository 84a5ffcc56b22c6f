/*
 * Keeps the recent chats as two parallel lists, names and numbers, refilled from MainContactsDB's
 * cursor on every resume and after every long-press delete. A tap opens ChatActivity with the
 * row's name and number; a long press deletes that number's record and reloads the lists. On first
 * creation it also adds the registered-contacts fragment and turns on contacts sync for the
 * account.
 */
package com.bririvia.dontwait;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Shows the recent chats that ChatActivity records in MainContactsDB, newest first, and the
 * registered contacts. It adds the app's sync account.
 */
public class MainActivity extends AppCompatActivity implements RegisteredContactsFragment.OnListFragmentInteractionListener {
    /**
     * Index i of names and numbers always describes the same row, since loadRecentChats adds to
     * both in pairs. The adapter shows names, and clicks read numbers at the same position.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> numbers = new ArrayList<>();
    private ArrayAdapter<String> recentChats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Account account = new Account(Constants.ACCOUNT_NAME, Constants.ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account already exists, so sync is switched
        // on only the first time the account is added.
        if (AccountManager.get(this).addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        }

        // On re-creation the fragment manager restores the fragment itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.registeredContactsContainer, new RegisteredContactsFragment()).commit();
        }

        recentChats = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        ListView recentChatsListView = (ListView) findViewById(R.id.recentChatsListView);
        recentChatsListView.setAdapter(recentChats);
        recentChatsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra("name", names.get(position));
                // ChatActivity receives the peer's number under the key "user2", the same key
                // MyXMPP uses for incoming chats.
                intent.putExtra("user2", numbers.get(position));
                startActivity(intent);
            }
        });
        recentChatsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens and closes its own database handle; the reload below opens another.
                MainContactsDB mainContactsDB = new MainContactsDB(MainActivity.this);
                mainContactsDB.deleteRecord(numbers.get(position));
                mainContactsDB.close();
                loadRecentChats();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadRecentChats();
    }

    private void loadRecentChats() {
        names.clear();
        numbers.clear();
        MainContactsDB mainContactsDB = new MainContactsDB(this);
        Cursor cursor = mainContactsDB.selectRecords();
        // Rewinds before the loop so that moveToNext starts at the first row. An empty cursor
        // leaves both lists empty.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            numbers.add(cursor.getString(cursor.getColumnIndex(MainContactsDB.EMP_NUMBER)));
            names.add(cursor.getString(cursor.getColumnIndex(MainContactsDB.EMP_NAME)));
        }
        cursor.close();
        mainContactsDB.close();
        // The adapter wraps the names list directly, so clearing and refilling it shows on screen
        // only after this notify.
        recentChats.notifyDataSetChanged();
    }

    @Override
    public void onListFragmentInteraction(Contact item) {
        // Picking a registered contact only logs its number; no chat is opened from here.
        Log.I("chat with " + item.number);
    }
}
