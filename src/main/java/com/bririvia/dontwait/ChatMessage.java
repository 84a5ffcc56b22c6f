/*
 * Holds one chat message in plain public fields. Date and Time are not set by the constructor; the
 * caller fills them in afterwards.
 */
package com.bririvia.dontwait;

import java.util.UUID;

public class ChatMessage {
    public String body, sender, receiver, msgid;
    public String Date, Time;
    public boolean isMine;

    public ChatMessage(String sender, String receiver, String body, String msgid, boolean isMine) {
        this.sender = sender;
        this.receiver = receiver;
        this.body = body;
        this.msgid = msgid;
        this.isMine = isMine;
    }

    /** The given id is a small random number: a UUID makes it unique to this message. */
    public void setMsgID() {
        // Appends "-" and a random UUID, so calling it twice adds two suffixes.
        msgid += "-" + UUID.randomUUID();
    }
}
