/*
 * Builds the list of device contacts whose phone numbers are found in RegisteredContactsDB, and
 * shows it in a RecyclerView. onAttach stores the context and the host listener, onCreate reads
 * the column count from the arguments, and onCreateView picks a linear or grid layout and passes
 * getRegisteredContacts() to the adapter together with the listener. getRegisteredContacts queries
 * the contacts provider, rewrites each number to E.164 using the SIM country as the default
 * region, and keeps only numbers the database reports as existing. It reads mContext, so it relies
 * on onAttach having run first.
 */
package com.bririvia.dontwait;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link RegisteredContactsFragment.OnListFragmentInteractionListener}
 * interface.
 */
public class RegisteredContactsFragment extends Fragment {

    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when the fragment is created without arguments, which gives a single-column list.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    Context mContext;
    /**
     * These four fields are reassigned on every call to getRegisteredContacts and only hold the
     * values from the latest call.
     */
    TelephonyManager tm;
    String countryCode;
    PhoneNumberUtil phoneUtil;
    RegisteredContactsDB registeredContactsDB;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RegisteredContactsFragment() {
    }

    /**
     * The column count goes into the arguments Bundle rather than a constructor parameter because
     * the fragment manager recreates fragments through the empty constructor and restores only the
     * arguments.
     */
    @SuppressWarnings("unused")
    public static RegisteredContactsFragment newInstance(int columnCount) {
        RegisteredContactsFragment fragment = new RegisteredContactsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mColumnCount keeps its default of 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            // Only a RecyclerView root gets a layout manager and adapter; any other root view is
            // returned unconfigured.
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // For example, a count of 0 or 1 gives a vertical list, and 3 gives a three-column
            // grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // Contacts are loaded synchronously while the view is created, so the list reflects
            // the database at that moment. mListener is already set by onAttach, which runs before
            // onCreateView.
            recyclerView.setAdapter(new RegisteredContactsRecyclerViewAdapter(getRegisteredContacts(), mListener,context));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext=context;
        // The fragment fails at attach time if the host cannot receive item clicks.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter keeps the listener reference it was given at construction, so this only
        // clears the fragment's own copy.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     */
    public interface OnListFragmentInteractionListener {
        /**
         * The adapter calls this with the tapped contact just before it opens the chat screen.
         */
        void onListFragmentInteraction(Contact item);
    }

    /**
     * Returns the contacts in display-name order. A contact with several registered numbers
     * appears once per number, because the query returns one row per phone entry.
     */
    public List<Contact> getRegisteredContacts(){
        List<Contact> contacts = new ArrayList<>();
        ContentResolver cr = mContext.getContentResolver();
        // IN_VISIBLE_GROUP is read only for the log line inside the loop.
        String[] PROJECTION = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts.IN_VISIBLE_GROUP,ContactsContract.CommonDataKinds.Phone.NUMBER };
        tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The upper-cased SIM ISO code is the default region for numbers written without a leading
        // +. For example, with "GB", "07700 900123" becomes "+447700900123".
        countryCode = tm.getSimCountryIso().toUpperCase();
        phoneUtil=PhoneNumberUtil.getInstance();
        registeredContactsDB = new RegisteredContactsDB(mContext);
        // The selection keeps rows that have a phone number and belong to a visible group. Sorting
        // by display name gives the list its alphabetical order.
        Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 and "+ ContactsContract.Contacts.IN_VISIBLE_GROUP + ">0",
                null, ContactsContract.Contacts.DISPLAY_NAME+ " ASC");
        int displayNameIndex = phoneCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int numberIndex = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        while (phoneCur.moveToNext()){
            String name = phoneCur.getString(displayNameIndex);
            String number = phoneCur.getString(numberIndex);
            // If parsing or formatting throws, the raw provider string is kept and is looked up
            // unchanged.
            try {
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, countryCode);
                number= phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (Exception e) {
                android.util.Log.e("phone number", "error-" + e.getMessage());
            }
            android.util.Log.i("ContactsFragment "+name," in visible group "+ phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP)));
            // Only numbers the database reports as existing are added, so the lookup compares the
            // normalised string.
            if(registeredContactsDB.Exists(number)){
                contacts.add(new Contact(name,number));
                android.util.Log.i("Registered number: ",number);
            }
        }
        // The cursor and the database are closed once the loop has read every row.
        phoneCur.close();
        registeredContactsDB.close();

        return contacts;
    }
}
