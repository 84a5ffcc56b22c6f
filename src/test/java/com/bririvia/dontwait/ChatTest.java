/*
 * Exercises ChatActivity against a running XMPP server, with the app signed in as ME and a second
 * Smack connection acting as PEER. listeningClient builds that peer so that every chat it gets
 * sets peerChat and records incoming bodies and chat-state names into peerGot. The tests drive the
 * activity through Robolectric and wait through waitUntil on the toolbar subtitle, the static
 * ChatActivity.chatlist, or peerGot. listeningClient must run before any chat exists, or peerChat
 * stays null and peerSends has no chat to send on. After each test, disconnectPeer closes the
 * peer.
 */
package com.bririvia.dontwait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app signs in as ME; a plain Smack client is the peer. */
public class ChatTest extends AppTest {
    /**
     * Smack's listener threads write to this list while the test thread polls it with contains, so
     * it is a concurrent list. It mixes message bodies with state names such as "composing" or
     * "gone", so a body spelled like a state name would read as that state.
     */
    private final List<String> peerGot = new CopyOnWriteArrayList<>();
    /**
     * Set on a Smack thread in chatCreated and read on the test thread, hence volatile. It stays
     * null until the peer's ChatManager creates or receives a chat, and each new chat replaces the
     * last one.
     */
    private volatile Chat peerChat;
    private XMPPTCPConnection peer;

    /** A client that records the bodies and chat states that it gets. */
    private XMPPTCPConnection listeningClient(String user, String password) throws Exception {
        XMPPTCPConnection client = client(user, password);
        // Creating the ChatStateManager for the connection before any chat exists is what lets
        // Smack turn incoming chat-state extensions into stateChanged calls below. Without it,
        // only processMessage would fire.
        ChatStateManager.getInstance(client);
        ChatManager.getInstanceFor(client).addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                // This fires both for chats the peer starts itself (createdLocally true) and for
                // chats the app starts with its first message, so either way peerSends has a chat
                // afterwards.
                peerChat = chat;
                chat.addMessageListener(new ChatStateListener() {
                    @Override
                    public void stateChanged(Chat chat, ChatState state) {
                        // Records the enum name, e.g. ChatState.composing becomes "composing",
                        // which is the string the tests wait for.
                        peerGot.add(state.name());
                    }

                    @Override
                    public void processMessage(Chat chat, Message message) {
                        // Messages that carry only a chat state have no body. They arrive through
                        // stateChanged, and skipping them here keeps null out of the list.
                        if (message.getBody() != null) {
                            peerGot.add(message.getBody());
                        }
                    }
                });
            }
        });
        return client;
    }

    @After
    public void disconnectPeer() {
        if (peer != null) {
            peer.disconnect();
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then holds until the
     * activity's callEnd field is set, because the tests read callEnd and click menu items right
     * after this returns.
     */
    private ActivityController<ChatActivity> chatController(Intent intent) {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        waitUntil(() -> controller.get().callEnd != null);
        return controller;
    }

    private ChatActivity chat(Intent intent) {
        return chatController(intent).get();
    }

    private static String subtitle(ChatActivity activity) {
        CharSequence subtitle = ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle();
        return subtitle == null ? null : subtitle.toString();
    }

    /**
     * Scans the static list the app keeps for the open chat, so a message counts as shown once the
     * app has stored it, whatever the screen has drawn.
     */
    private static boolean shows(String body) {
        for (ChatMessage message : ChatActivity.chatlist) {
            if (message.body.equals(body)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs peerChat to be set already, either by chatCreated or, for an incoming chat, by the
     * test itself.
     */
    private void peerSends(ChatState state) throws Exception {
        ChatStateManager.getInstance(peer).setCurrentState(state, peerChat);
    }

    @Test
    public void outgoingChatIsAnsweredGoesBothWaysAndIsCanceled() throws Exception {
        signedIn();
        peer = listeningClient(PEER, "secret2");
        ChatActivity activity = chat(new Intent(app, ChatActivity.class).putExtra("user2", PEER).putExtra("name", "Peer"));
        EditText text = (EditText) activity.findViewById(R.id.messageEditText);
        activity.findViewById(R.id.sendMessageButton).performClick();
        // Checked before any text is typed: clicking send with an empty field must leave the
        // service with no chat partner.
        assertNull("an empty message starts no chat", MyService.xmpp.isChatting);
        text.setText("hello");
        activity.findViewById(R.id.sendMessageButton).performClick();
        // Until the peer reacts, the app shows "connecting...", shows a spinner and offers
        // call_end.
        assertEquals("connecting...", subtitle(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(activity.callEnd.isVisible());
        // The recent-chats check waits for the peer to receive "hello", so that the send has
        // completed before the database is read.
        waitUntil(() -> peerGot.contains("hello"));
        MainContactsDB recent = new MainContactsDB(app);
        assertTrue(recent.Exists(PEER));
        recent.close();

        // Only the peer's "active" state turns the subtitle to "online" and hides the spinner; a
        // delivered message alone does not.
        peerSends(ChatState.active);
        waitUntil(() -> "online".equals(subtitle(activity)));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        peerSends(ChatState.composing);
        waitUntil(() -> "is typing...".equals(subtitle(activity)));
        peerChat.sendMessage("hi there");
        waitUntil(() -> shows("hi there"));
        // Only editing the field, with no click on send, must make the app send "composing" to the
        // peer.
        text.setText("typing");
        waitUntil(() -> peerGot.contains("composing"));

        // "gone" from the peer cancels the chat, which also empties the shared message list and
        // clears isChatting.
        peerSends(ChatState.gone);
        waitUntil(() -> "canceled".equals(subtitle(activity)));
        assertTrue(ChatActivity.chatlist.isEmpty());
        assertNull(MyService.xmpp.isChatting);
    }

    @Test
    public void othersAreIgnoredDuringAChatAndEndingItTellsThePeer() throws Exception {
        signedIn();
        peer = listeningClient(PEER, "secret2");
        XMPPTCPConnection other = client(OTHER, "secret3");
        ActivityController<ChatActivity> controller = chatController(new Intent(app, ChatActivity.class).putExtra("user2", PEER));
        ChatActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.messageEditText)).setText("hello");
        activity.findViewById(R.id.sendMessageButton).performClick();
        waitUntil(() -> peerGot.contains("hello"));

        // A third user writes to the app while it is busy with PEER.
        ChatManager.getInstanceFor(other).createChat(ME + "@localhost").sendMessage("interrupting");
        // Stanzas on one stream arrive in order, so once the app has answered this ping it has
        // already received "interrupting". A check that something did not happen cannot be waited
        // for, so this is how the test knows the message came in.
        PingManager.getInstanceFor(other).ping(MyService.xmpp.connection.getUser());
        // Gives the app's handlers time to act on the message before checking that it neither
        // opened an activity nor showed the text.
        Thread.sleep(200);
        waitUntil(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shows("interrupting"));
        other.disconnect();

        shadowOf(activity).clickMenuItem(R.id.call_end);
        assertTrue(activity.isFinishing());
        // The peer's "gone" is awaited only after the activity is destroyed, so the test holds
        // whether the app sends it on the click or during teardown.
        controller.destroy();
        waitUntil(() -> peerGot.contains("gone"));
        assertNull(MyService.xmpp.isChatting);
    }

    @Test
    public void incomingChatOpensShowsTheMessageAnswersAndEndsWithTheCaller() throws Exception {
        signedIn();
        peer = listeningClient(PEER, "secret2");
        // The test assigns peerChat itself and then sends the first message, so the app sees an
        // incoming chat. chatCreated also fires here and stores the same chat.
        peerChat = ChatManager.getInstanceFor(peer).createChat(ME + "@localhost");
        peerChat.sendMessage("knock knock");
        // peek leaves the intent queued, so the next line can still take it off the queue.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent incoming = shadowOf(app).getNextStartedActivity();
        assertEquals(PEER, incoming.getStringExtra("user2"));
        assertTrue(incoming.hasExtra("incoming chat"));

        // Builds the activity from the intent the app itself started, including its "incoming
        // chat" extra.
        ChatActivity activity = chat(incoming);
        waitUntil(() -> shows("knock knock"));
        // On an incoming chat the subtitle is "online" at once, and the app tells the caller it is
        // "active".
        assertEquals("online", subtitle(activity));
        waitUntil(() -> peerGot.contains("active"));

        peerSends(ChatState.gone);
        waitUntil(activity::isFinishing);
    }

    @Test
    public void blockedUsersMessagesStopUntilUnblocked() throws Exception {
        signedIn();
        // Only this admin connection records messages in this test, so peerGot holds what the app
        // reports to admin. The peer is a plain client.
        XMPPTCPConnection admin = listeningClient("admin", "adminsecret");
        peer = client(PEER, "secret2");
        ChatActivity activity = chat(new Intent(app, ChatActivity.class).putExtra("user2", PEER));
        ((EditText) activity.findViewById(R.id.messageEditText)).setText("hello");
        activity.findViewById(R.id.sendMessageButton).performClick();

        shadowOf(activity).clickMenuItem(R.id.block);
        // Blocking sends admin a message naming the blocked user.
        waitUntil(() -> peerGot.contains("blocked user: " + PEER));
        admin.disconnect();
        Chat chat = ChatManager.getInstanceFor(peer).createChat(ME + "@localhost");
        chat.sendMessage("while blocked");
        shadowOf(activity).clickMenuItem(R.id.unblock);
        chat.sendMessage("after unblock");
        // "while blocked" was sent first on the same stream, so once "after unblock" is shown the
        // earlier message has been handled. That makes the check that it was not shown meaningful.
        waitUntil(() -> shows("after unblock"));
        assertFalse(shows("while blocked"));
    }
}
