/*
 * Renders ChatMessage rows for a list view from the chat_item layout. Each bubble is coloured and
 * aligned by whether the message is the user's own.
 */
package com.bririvia.dontwait;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each message with its time: the user's own on the right, the peer's on the left. add and
 * clear work on the list that it is given.
 */
public class ChatAdapter extends ArrayAdapter<ChatMessage> {

    public ChatAdapter(Context context, ArrayList<ChatMessage> chatlist) {
        super(context, R.layout.chat_item, chatlist);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one and inflates a new one otherwise. The
        // cast assumes chat_item's root is a LinearLayout, and passing false leaves attaching the
        // row to the list.
        LinearLayout row = (LinearLayout) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.chat_item, parent, false));
        ChatMessage message = getItem(position);
        TextView body = (TextView) row.findViewById(R.id.message);
        body.setText(message.body);
        body.setBackgroundColor(ContextCompat.getColor(getContext(),
                message.isMine ? R.color.colorMine : R.color.colorPeer));
        ((TextView) row.findViewById(R.id.time)).setText(message.Time);
        // Gravity on the row moves its children, so both the text and the time sit on the right
        // when isMine is true and on the left for the peer.
        row.setGravity(message.isMine ? Gravity.RIGHT : Gravity.LEFT);
        return row;
    }
}
