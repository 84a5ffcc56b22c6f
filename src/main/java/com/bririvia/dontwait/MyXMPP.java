/*
 * Keeps one MyXMPP per process, reconfigured by every getInstance call. Its connect thread builds
 * a plaintext connection on port 5222, attaches the chat listeners, logs in and, on success, hands
 * the connection to MyServerPingWithAlarmManager. Outgoing messages and chat states go through
 * chatWith, which reuses myChat while the peer stays the same. Incoming messages either start
 * ChatActivity, when no chat is on screen, or are posted to ChatActivity.chatAdapter, when they
 * come from the peer on screen. The on-screen peer's chat states become broadcasts, and setBlocked
 * rewrites the server-side privacy list.
 */
package com.bririvia.dontwait;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jxmpp.util.XmppStringUtils;

/**
 * The app's one XMPP connection: connects and logs in, sends and receives messages and chat
 * states, opens incoming chats, and blocks users through a privacy list. Screens hear from it
 * through broadcasts with plain action names.
 */
public class MyXMPP {
    private static final String BLOCKED_LIST = "blocked";
    /**
     * Created lazily and never cleared in this class, so it outlives the services and activities
     * that use it.
     */
    private static MyXMPP instance;

    public XMPPTCPConnection connection;
    /**
     * connected is set once the socket connects and loggedin once login succeeds. closed clears
     * both, but only for the current connection.
     */
    public boolean connected, loggedin;
    /** Whether myChat is made; null means the next message or state makes it anew. */
    public Boolean chat_created;
    /** The peer of the chat on screen, or null when no chat is on. */
    public String isChatting;

    private MyService context;
    private String serverAddress, userName, passWord;
    private Chat myChat;
    private ChatMessage firstMessage;
    private boolean incomingChat;

    /** The one instance, given the service and the credentials that it connects with. */
    public static synchronized MyXMPP getInstance(MyService context, String serverAddress, String username, String password) {
        if (instance == null) {
            instance = new MyXMPP();
        }
        // Later calls overwrite the service and credentials of the existing instance, so a later
        // connect uses the latest values.
        instance.context = context;
        instance.serverAddress = serverAddress;
        instance.userName = username;
        instance.passWord = password;
        return instance;
    }

    /** Connects and logs in off the main thread, then hands the connection to the ping alarm. */
    public void connect(final String caller) {
        // Runs on a new thread because connecting and logging in block on the network. Locking
        // MyXMPP.this makes overlapping calls run one after another, and the connected check lets
        // the later ones return at once.
        new Thread() {
            @Override
            public void run() {
                synchronized (MyXMPP.this) {
                    if (connected) {
                        return;
                    }
                    Log.I("connect from " + caller);
                    // Host and service name are both serverAddress, and the disabled security mode
                    // means no TLS is negotiated.
                    final XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                            .setServiceName(serverAddress).setHost(serverAddress).setPort(5222)
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
                    // The listener captures conn rather than the field, so closed can tell whether
                    // this connection is still the current one.
                    conn.addConnectionListener(new AbstractConnectionListener() {
                        @Override
                        public void connectionClosed() {
                            closed(conn);
                        }

                        @Override
                        public void connectionClosedOnError(Exception e) {
                            closed(conn);
                        }
                    });
                    // Getting the ChatStateManager binds it to this connection before any chat
                    // exists. chatListener then attaches messageListener to every chat, whether
                    // created locally or by the peer.
                    ChatStateManager.getInstance(conn);
                    ChatManager.getInstanceFor(conn).addChatListener(chatListener);
                    // Stored before connecting so that login, sendMessage and the privacy calls
                    // use it. After a failed connect it stays set while connected remains false.
                    connection = conn;
                    try {
                        conn.connect();
                        connected = true;
                    } catch (Exception e) {
                        Log.I("connect failed: " + e.getMessage());
                        // A failed socket connect is reported with the same "LoginFailed" action
                        // as rejected credentials, so the login screen cannot tell the two apart.
                        context.sendBroadcast(new Intent("LoginFailed"));
                        return;
                    }
                    // login runs while the lock is held, so any other connect waits until this one
                    // has either logged in or failed.
                    login();
                    if (loggedin) {
                        // The ping manager gets the connection only after a successful login.
                        MyServerPingWithAlarmManager.conn = conn;
                        MyServerPingWithAlarmManager.onCreate(context);
                    } else {
                        // A new try, with other credentials, connects anew.
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /** A connection that is no longer the current one, a replaced one, changes nothing. */
    private void closed(XMPPTCPConnection conn) {
        // Example: if a later connect has already replaced connection with B, the close event of
        // an older connection A leaves B's flags alone.
        if (conn == connection) {
            connected = false;
            loggedin = false;
        }
    }

    public void login() {
        try {
            // Runs on connect's thread with connection already connected. Any exception, including
            // rejected credentials, sends "LoginFailed" and leaves loggedin as it was.
            connection.login(userName, passWord);
            loggedin = true;
            context.sendBroadcast(new Intent("LoggedIn"));
        } catch (Exception e) {
            Log.I("login failed: " + e.getMessage());
            context.sendBroadcast(new Intent("LoginFailed"));
        }
    }

    private Chat chatWith(String user) {
        // The peer's number becomes a bare JID on this server: "+15551230002" with server
        // "localhost" gives "+15551230002@localhost".
        String jid = user + "@" + serverAddress;
        // A new chat is made when none exists yet, when chat_created was reset to null or false,
        // or when the peer differs from myChat's participant. Otherwise the same Chat is reused.
        // myChat is read only when chat_created is true.
        if (chat_created == null || !chat_created || !myChat.getParticipant().equals(jid)) {
            myChat = ChatManager.getInstanceFor(connection).createChat(jid);
            chat_created = true;
        }
        return myChat;
    }

    public void sendMessage(ChatMessage chatMessage) {
        Message message = new Message();
        message.setBody(chatMessage.body);
        // The message's msgid becomes the stanza id, so the receiving side's ChatMessage gets the
        // same id through getStanzaId.
        message.setStanzaId(chatMessage.msgid);
        try {
            chatWith(chatMessage.receiver).sendMessage(message);
        } catch (Exception e) {
            // Send failures are only logged; the caller is not told.
            Log.I("message not sent: " + e.getMessage());
        }
    }

    public void sendChatState(String user, ChatState state) {
        try {
            ChatStateManager.getInstance(connection).setCurrentState(state, chatWith(user));
        } catch (Exception e) {
            Log.I("chat state not sent: " + e.getMessage());
        }
        // Sending "gone" ends an incoming chat. A later "gone" from the peer then maps to the
        // canceled toolbar instead of finishing the screen.
        if (state == ChatState.gone) {
            incomingChat = false;
        }
    }

    /** Shows the message that opened an incoming chat. */
    public void placeFirstMessage() {
        // Consumes the stored message once, so a second call shows nothing.
        if (firstMessage != null) {
            show(firstMessage);
            firstMessage = null;
        }
    }

    private void show(final ChatMessage chatMessage) {
        // Callers may run off the main thread, so the adapter change is posted to the main looper.
        // It requires ChatActivity.chatAdapter to be set by the time the runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ChatActivity.chatAdapter.add(chatMessage);
                ChatActivity.chatAdapter.notifyDataSetChanged();
            }
        });
    }

    private final ChatManagerListener chatListener = new ChatManagerListener() {
        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {
            chat.addMessageListener(messageListener);
        }
    };

    private final ChatStateListener messageListener = new ChatStateListener() {
        @Override
        public void processMessage(Chat chat, Message message) {
            // Stanzas without a body, such as bare chat-state notifications, are ignored here;
            // stateChanged handles chat states.
            if (message.getBody() == null) {
                return;
            }
            // The local part of the sender's JID is the peer's number, the same form that
            // isChatting and "user2" hold.
            String sender = XmppStringUtils.parseLocalpart(message.getFrom());
            ChatMessage chatMessage = new ChatMessage(sender, userName, message.getBody(), message.getStanzaId(), false);
            chatMessage.Date = CommonMethods.getCurrentDate();
            chatMessage.Time = CommonMethods.getCurrentTime();
            // With no chat on screen, the message is kept in firstMessage and ChatActivity is
            // started for the sender, marked as incoming. A second message that arrives before
            // isChatting is set replaces firstMessage. A message from anyone other than the peer
            // on screen is dropped.
            if (isChatting == null) {
                firstMessage = chatMessage;
                incomingChat = true;
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("user2", sender);
                intent.putExtra("incoming chat", "true");
                // NEW_TASK is needed because context is a service, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (sender.equals(isChatting)) {
                show(chatMessage);
            }
        }

        @Override
        public void stateChanged(Chat chat, ChatState state) {
            // States from anyone other than the on-screen peer are dropped. With no chat on
            // screen, isChatting is null and equals returns false.
            if (!XmppStringUtils.parseLocalpart(chat.getParticipant()).equals(isChatting)) {
                return;
            }
            String action;
            switch (state) {
                case active: action = "ToolbarNormalMode"; break;
                case composing: action = "StatusComposing"; break;
                case inactive: action = "StatusNotComposing"; break;
                // "gone" finishes the screen of an incoming chat, but for a chat the user opened
                // it only switches the toolbar. Other states, such as paused, send nothing.
                case gone: action = incomingChat ? "FinishChatActivity" : "ToolbarCanceledMode"; break;
                default: return;
            }
            context.sendBroadcast(new Intent(action));
        }
    };

    public void blockFriend(String user) {
        setBlocked(user, true);
    }

    public void unblockFriend(String user) {
        setBlocked(user, false);
    }

    /** Keeps one privacy list: a deny item for each blocked user, then one that allows the rest. */
    private void setBlocked(String user, boolean block) {
        String jid = user + "@" + serverAddress;
        try {
            PrivacyListManager manager = PrivacyListManager.getInstanceFor(connection);
            List<String> blocked = new ArrayList<>();
            // An XMPP error reply while fetching is treated as the list not existing yet, so the
            // list starts empty.
            try {
                for (PrivacyItem item : manager.getPrivacyList(BLOCKED_LIST).getItems()) {
                    // Only JID items are kept, which leaves out the trailing allow-all item; that
                    // item is rebuilt below.
                    if (item.getType() == PrivacyItem.Type.jid) {
                        blocked.add(item.getValue());
                    }
                }
            } catch (XMPPException.XMPPErrorException e) {
                Log.I("no privacy list yet");
            }
            // Removing first keeps each JID at most once. Blocking twice does not duplicate an
            // entry, and unblocking a user who is not listed changes nothing.
            blocked.remove(jid);
            if (block) {
                blocked.add(jid);
            }
            List<PrivacyItem> items = new ArrayList<>();
            for (String denied : blocked) {
                // Each item takes the current size plus one as its order, so orders run 1, 2, … in
                // list order and the allow-all item always comes last. Example: with A and B
                // blocked, unblocking B gives deny A at order 1 and allow-all at order 2.
                items.add(new PrivacyItem(PrivacyItem.Type.jid, denied, false, items.size() + 1));
            }
            items.add(new PrivacyItem(true, items.size() + 1));
            // The whole list is replaced, then made the active list for this session and the
            // default for later ones.
            manager.updatePrivacyList(BLOCKED_LIST, items);
            manager.setActiveListName(BLOCKED_LIST);
            manager.setDefaultListName(BLOCKED_LIST);
        } catch (Exception e) {
            Log.I("privacy list not set: " + e.getMessage());
        }
    }
}
