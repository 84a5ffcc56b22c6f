/*
 * Shows a one-to-one chat with the peer named by the "user2" extra and sends typing states and
 * messages through the static MyService.xmpp object. When a non-empty message is sent while
 * MyService.xmpp.isChatting is null, the screen takes on a waiting "call" look and isChatting is
 * set to the peer. Broadcasts sent elsewhere then turn the screen into chat mode, reset it, close
 * it, or change the typing subtitle. A chat opened with the "incoming chat" extra skips the
 * waiting step by calling init(). Messages are kept in a static list and adapter, which are
 * emptied on cancel and on destroy.
 */
package com.bririvia.dontwait;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import org.jivesoftware.smackx.chatstates.ChatState;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String MY_PREFS_NAME = "MyPrefsFile";

    /**
     * Static and shared with chatAdapter. Each onCreate replaces it with a new empty list.
     */
    public static ArrayList<ChatMessage> chatlist;
    public static ChatAdapter chatAdapter;
    ListView msgListView;
    private EditText msg_edittext;
    ImageButton sendButton;
    TextView tip;
    private String user1, user2, name;
    private Random random;
    RelativeLayout chatMainLayout;
    /**
     * Set in onCreate for incoming chats. onCreateOptionsMenu reads it to decide whether the
     * end-call item starts out visible.
     */
    private boolean isIncoming = false;
    Toolbar toolbar;
    /**
     * Stays null until onCreateOptionsMenu runs. The cancel receiver and onClick both use it.
     */
    MenuItem callEnd;
    private static final String TAG = "ChatActivity";

    private MyService mService;
    private boolean mBounded;
    /**
     * Fills mService only after the bind finishes, so mService is null during the rest of
     * onCreate. Message sending does not need it because it goes through the static
     * MyService.xmpp.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = (MyService) ((LocalBinder) service).getService();
            mBounded = true;
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBounded = false;
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Undoes the call look set by onClick or init. It restores the colors, hides the progress bar,
     * makes the list fully opaque, drops all messages, hides the end-call item and turns up
     * navigation back on. It also puts back the send listener that onClick removed, and clears
     * isChatting so that the next send starts a new call.
     */
    private final BroadcastReceiver toolbarCanceledMode = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            //set toolbar back to default mode
            toolbar.setSubtitle("canceled");
            toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = ChatActivity.this.getWindow();
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            }

            findViewById(R.id.progress_bar).setVisibility(View.GONE);

            msgListView.setAlpha(1);

            chatAdapter.clear();
            chatAdapter.notifyDataSetChanged();

            callEnd.setVisible(false);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fade_in);
            sendButton.startAnimation(animFadein);
            // The cast works because the receiver was registered on this activity in onCreate, so
            // the context handed to it is the activity.
            sendButton.setOnClickListener((ChatActivity) context);
            MyService.xmpp.isChatting = null;
            isChatStarted = false;
        }
    };

    /**
     * Moves from the waiting state to chat mode. It hides the progress bar, makes the list opaque
     * and puts the send listener back. It does not restore the toolbar color. Setting
     * isChatStarted makes later composing broadcasts show "is typing...".
     */
    private final BroadcastReceiver toolbarNormalMode = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            //set toolbar to chat mode
            toolbar.setSubtitle("online");
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            msgListView.setAlpha(1);

            Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fade_in);
            sendButton.startAnimation(animFadein);
            sendButton.setOnClickListener((ChatActivity) context);
            isChatStarted = true;
        }
    };

    private final BroadcastReceiver finishActivity = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private final BroadcastReceiver statusComposing = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Until the chat has started, the peer's composing state is shown as "calling..."
            // rather than as typing.
            if (isChatStarted)
                toolbar.setSubtitle("is typing...");
            else
                toolbar.setSubtitle("calling...");
        }
    };

    private final BroadcastReceiver statusNotComposing = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            toolbar.setSubtitle("online");
        }
    };


    /**
     * Makes sure typing states go out only when the field changes between empty and non-empty, not
     * on every keystroke.
     */
    Boolean isTyping = false;
    boolean isChatStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        chatMainLayout = (RelativeLayout) findViewById(R.id.chat_main_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tip = (TextView) findViewById(R.id.tip);

        doBindService();

        random = new Random();
        msg_edittext = (EditText) findViewById(R.id.messageEditText);
        msg_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing "hi" into an empty field sends composing and then paused once, on the
                // "h". Clearing the field sends inactive and then paused once. Any other edit
                // changes nothing but the log.
                if (s.length() > 0 && !isTyping) {
                    Log.i(TAG, "typing");
                    MyService.xmpp.sendChatState(user2, ChatState.composing);
                    MyService.xmpp.sendChatState(user2, ChatState.paused);
                    isTyping = true;
                } else if (s.length() == 0 && isTyping) {
                    MyService.xmpp.sendChatState(user2, ChatState.inactive);
                    MyService.xmpp.sendChatState(user2, ChatState.paused);
                    isTyping = false;
                    Log.i(TAG, "not typing");
                }
                Log.i("ChatActiviy", s + "");

            }
        });

        msgListView = (ListView) findViewById(R.id.msgListView);
        sendButton = (ImageButton) findViewById(R.id.sendMessageButton);
        sendButton.setOnClickListener(this);
        // Together with stack-from-bottom, this keeps the newest message in view as messages are
        // added.
        msgListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        msgListView.setStackFromBottom(true);

        chatlist = new ArrayList<>();
        chatAdapter = new ChatAdapter(ChatActivity.this, chatlist);

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // This user's own id, or null if no username has been saved. It becomes the sender of
        // every outgoing message.
        user1 = prefs.getString("username", null);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            user2 = extras.getString("user2");
            name = extras.getString("name");
            getSupportActionBar().setTitle ((name != null) ? name : user2);
            toolbar.setSubtitle(user2);
            Log.i("ChatActivity reciever: ", user2);
            // When the activity is reopened from recent tasks, it skips init so an incoming chat
            // is not started a second time.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                //activity was relaunched from the recent tasks list
                Log.i("dss", "success");
            } else if (extras.getString("incoming chat") != null) {
                Log.i(TAG, "initialization");
                getSupportActionBar().setTitle ((name != null) ? name : user2);
                toolbar.setSubtitle("online");
                // isIncoming is set here, before the options menu is built, so the end-call item
                // is shown for incoming chats.
                init();
                isIncoming = true;
                isChatStarted = true;
            }
        }

        // All five receivers are registered on this activity and unregistered in onDestroy. Each
        // action string must match the one the sender broadcasts.
        registerReceiver(toolbarNormalMode, new IntentFilter("ToolbarNormalMode"));
        registerReceiver(finishActivity, new IntentFilter("FinishChatActivity"));
        registerReceiver(toolbarCanceledMode, new IntentFilter("ToolbarCanceledMode"));
        registerReceiver(statusComposing, new IntentFilter("StatusComposing"));
        registerReceiver(statusNotComposing, new IntentFilter("StatusNotComposing"));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Blocks the peer, then sends a "blocked user" notice addressed to "admin" through the
            // same path as normal messages.
            case R.id.block: Snackbar.make(chatMainLayout, "User blocked", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
                MyService.xmpp.blockFriend(user2);

                // random.nextInt(1000) gives a number from 0 to 999. It is passed as text in the
                // fourth constructor argument before setMsgID is called.
                ChatMessage chatMessage = new ChatMessage(user1, "admin", "blocked user: "+user2, ""+random.nextInt(1000), true);
                chatMessage.setMsgID();
                chatMessage.body = "blocked user: "+user2;
                chatMessage.Date = CommonMethods.getCurrentDate();
                chatMessage.Time = CommonMethods.getCurrentTime();

                MyService.xmpp.sendMessage(chatMessage);
                handled = true;
                break;
            case R.id.unblock:
                MyService.xmpp.unblockFriend(user2);
                Snackbar.make(chatMainLayout, "User unblocked", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                handled = true;
                break;
            // Both end-call and up finish the activity. onDestroy then tells the peer the chat is
            // gone and clears isChatting.
            case R.id.call_end:
               handled = true;
                finish();
               break;
            case android.R.id.home:
                handled = true;
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat, menu);
        callEnd = menu.findItem(R.id.call_end);
        // Outgoing chats show this item later, in onClick, once the first message is sent.
        if (isIncoming)
            callEnd.setVisible(true);
        return true;
    }

    /**
     * Ignores an empty field, but sends text made only of spaces. The message is added to the
     * adapter and shown before it is handed to xmpp.
     */
    public void sendTextMessage(View v) {
        String message = msg_edittext.getEditableText().toString();
        if (!message.equalsIgnoreCase("")) {
            final ChatMessage chatMessage = new ChatMessage(user1, user2, message, ""+random.nextInt(1000), true);
            chatMessage.setMsgID();

            chatMessage.body = message;
            chatMessage.Date = CommonMethods.getCurrentDate();
            chatMessage.Time = CommonMethods.getCurrentTime();

            // Clearing the field triggers the text watcher, which sends inactive and then paused
            // if isTyping was set.
            msg_edittext.setText("");

            chatAdapter.add(chatMessage);
            chatAdapter.notifyDataSetChanged();

                    MyService.xmpp.sendMessage(chatMessage);
        }
    }

    protected void onResume() {
        // The list is bound to the static adapter each time the activity resumes.
        msgListView.setAdapter(chatAdapter);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ondestroy");
        // Before tearing down, tells the peer the chat is gone and clears the shared chat fields
        // on xmpp, so that another chat can start.
        MyService.xmpp.sendChatState(user2, ChatState.gone);
        MyService.xmpp.sendChatState(user2, ChatState.paused);
        MyService.xmpp.isChatting = null;
        MyService.xmpp.chat_created = null;
        doUnbindService();
        unregisterReceiver(toolbarNormalMode);
        unregisterReceiver(finishActivity);
        unregisterReceiver(toolbarCanceledMode);
        unregisterReceiver(statusComposing);
        unregisterReceiver(statusNotComposing);
        //clear all messages
        chatAdapter.clear();
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendMessageButton: {
                // Read before sendTextMessage clears the field. Otherwise the check below would
                // always see an empty field.
                boolean isEmpty = msg_edittext.getEditableText().toString().equalsIgnoreCase("");
                sendTextMessage(v);
                tip.setVisibility(View.INVISIBLE);

                // Only the first message sent while no chat is active switches to the call look.
                // isChatting then holds the peer's id.
                if (MyService.xmpp.isChatting == null && !isEmpty) {


                    // isChatting holds the peer's id from here until a cancel broadcast or
                    // onDestroy clears it.
                    MyService.xmpp.isChatting = user2;

                    toolbar.setSubtitle("connecting...");
                    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCall));

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Window window = this.getWindow();
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorCallDark));
                    }

                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    callEnd.setVisible(true);

                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                    msgListView.setAlpha(0.3f);
                    Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_out);
                    v.startAnimation(animFadein);
                    // Removes the send listener so no more messages can be sent while waiting. A
                    // normal-mode or cancel broadcast puts it back.
                    v.setOnClickListener(null);

                    MainContactsDB mainContactsDB = new MainContactsDB(this);
                    // Saves the peer under its display name, or under its id when no name was
                    // passed.
                    mainContactsDB.createRecords((name != null) ? name : user2, user2);
                }

            }
            break;
        }
    }

    void doBindService() {
        // BIND_AUTO_CREATE creates MyService if it is not running. The connection callbacks above
        // keep mService and mBounded up to date.
        bindService(new Intent(this, MyService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    void doUnbindService() {
        if (mConnection != null) {
            unbindService(mConnection);
        }
    }

    public MyService getmService() {
        return mService;
    }

    /**
     * Sets up an incoming chat right away. It calls placeFirstMessage, tells the peer the chat is
     * active and marks isChatting. It applies the call colors but shows no progress bar, and the
     * send button stays usable.
     */
    void init() {
        MyService.xmpp.placeFirstMessage();
        MyService.xmpp.sendChatState(user2, ChatState.active);
        MyService.xmpp.sendChatState(user2, ChatState.paused);
        MyService.xmpp.isChatting = user2;

        msgListView.setAlpha(1);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCall));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorCallDark));
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while isChatting refers to this peer, so an active call must be left
        // through the end-call item.
        if (MyService.xmpp.isChatting == user2) {
            return;
        }
        finish();
    }
}
