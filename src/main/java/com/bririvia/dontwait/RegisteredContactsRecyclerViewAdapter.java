/*
 * Adapts a list of contacts to RecyclerView rows. An empty list is turned into a single
 * placeholder item, and the adapter then shows one invite-tip row instead of contact rows. A
 * normal row shows the contact name with a random colour and icon taken from resource arrays.
 * Tapping a normal row notifies the listener and starts ChatActivity with the contact's name and
 * number. The isEmpty mode is decided once in the constructor and governs onCreateViewHolder,
 * onBindViewHolder and getItemCount together.
 */
package com.bririvia.dontwait;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Random;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Contact} and makes a call to the
 * specified {@link RegisteredContactsFragment.OnListFragmentInteractionListener}.
 */
public class RegisteredContactsRecyclerViewAdapter extends RecyclerView.Adapter<RegisteredContactsRecyclerViewAdapter.ViewHolder> {

    /**
     * This is the same list object the caller passed in; the constructor may append the
     * placeholder to it.
     */
    private final List<Contact> mValues;
    private final RegisteredContactsFragment.OnListFragmentInteractionListener mListener;
    /**
     * Shared by getMatColor and getIcon to pick random array indexes.
     */
    final Random rand;
    Context mContext;
    /**
     * Both typed arrays are obtained once in the constructor and then indexed by random picks on
     * every bind.
     */
    final TypedArray imgs;
    TypedArray colors;
    /**
     * Fixed for the adapter's lifetime after the constructor sets it.
     */
    Boolean isEmpty=false;

    public RegisteredContactsRecyclerViewAdapter(List<Contact> items, RegisteredContactsFragment.OnListFragmentInteractionListener listener,Context context) {
        mValues = items;
        mListener = listener;
        mContext=context;
        // The placeholder makes getItemCount return 1, so the RecyclerView creates exactly one row
        // for the tip. The placeholder's empty strings are never displayed.
        if(items.size()==0){
            isEmpty=true;
            items.add(new Contact("",""));
        }
        rand = new Random();
        colors = mContext.getResources().obtainTypedArray(R.array.mdcolor_600);
        imgs =  mContext.getResources().obtainTypedArray(R.array.apptour);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Every holder uses the same layout, because the mode never changes after construction.
        if(isEmpty){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.registered_contacts_empty_tip, parent, false);
        }else{
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.registered_contact_item, parent, false);
        }

        android.util.Log.i("OnCreateViewHolder","called");
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        android.util.Log.i("OnBindViewHolder","called");

        // In the tip row, tapping the text opens a share chooser with an invite message.
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even if mContext is not an Activity.
        if(isEmpty){
            holder.mName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try Don't Wait Messenger for Android!");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm using Don't Wait Messenger for Android and I recommend it. Click here: https://play.google.com/store/apps/details?id=com.bririvia.dontwait");
                    Intent shareIntent=Intent.createChooser(sendIntent, "Invite Friends");
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(shareIntent);
                }
            });
        }else{
            // mItem is stored on the holder so that the click listener reads the contact currently
            // bound to that holder, even after the holder is recycled.
            holder.mItem = mValues.get(position);
            holder.mName.setText(mValues.get(position).name);

            // Only these three drawable types are recoloured; any other background keeps its
            // colour. A new random colour is drawn on every bind, so a row can change colour when
            // it is rebound while scrolling.
            Drawable background = holder.mCircle.getBackground();
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable)background).getPaint().setColor(getMatColor());
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable)background).setColor(getMatColor());
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable)background).setColor(getMatColor());
            }
            holder.mCircle.setImageResource(getIcon());
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chat opens only when a listener is present.
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem);

                        // ChatActivity receives the display name under "name" and the contact's
                        // number under "user2".
                        Intent intent = new Intent(mContext, ChatActivity.class);
                        intent.putExtra("name", holder.mItem.name);
                        intent.putExtra("user2", holder.mItem.number);
                        mContext.startActivity(intent);
                        Log.I("clicked " + holder.mItem.name);
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Includes the placeholder, so this is 1 when the adapter started empty.
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mName;
        public final ImageView mCircle;
        public Contact mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // Both layouts are read through the same ids. The tip row attaches its click listener
            // to mName, so the tip layout needs a view with R.id.id.
            mName = (TextView) view.findViewById(R.id.id);
            mCircle = (ImageView) view.findViewById(R.id.circle);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText() + "'";
        }
    }
    private int getMatColor() {
        // nextInt(length) returns 0 to length-1; for example, 10 colours give an index from 0 to
        // 9. Color.BLACK is used if the chosen entry is not a colour, and the array must not be
        // empty because nextInt(0) throws.
        int index = rand.nextInt(colors.length());
        return colors.getColor(index,Color.BLACK);
    }
    private int getIcon(){
        // Returns 0 if the chosen entry is not a resource reference.
        int rndInt= rand.nextInt(imgs.length());
        return imgs.getResourceId(rndInt,0);
    }
}
