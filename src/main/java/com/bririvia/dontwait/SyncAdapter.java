/*
 * Syncs device contacts with the chat server. When MyService reports an XMPP connection and sync
 * is allowed, it walks the phone numbers in the contacts provider, normalises them to E.164, adds
 * a roster entry for each number not yet in AllContactsDB and records the number there. It then
 * starts LoadJsonArray, which posts the stored username and roster password over HTTPS to
 * get_roster.php, trusting only a bundled certificate. The returned JSON array of numbers is
 * written to RegisteredContactsDB, which RegisteredContactsFragment reads, and each listed
 * number's roster entry is removed. Toasts are shown only when isToasted is set.
 */
package com.bririvia.dontwait;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.json.JSONArray;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private Context mContext;
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    private static final String TAG = "SyncAdapter";
    /**
     * Set in onPerformSync from the live connection and reused later by
     * LoadJsonArray.onPostExecute, so the removal step depends on the roster taken during the same
     * sync.
     */
    Roster roster;
    private MyService mService;
    private boolean mBounded;
    /**
     * Starts false; every toast in this class is shown only when it is true.
     */
    boolean isToasted=false;
    private ArrayList<String> mNames = new ArrayList<>();
    private ArrayList<String> mIDs = new ArrayList<>();



    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // Log is called with a single message string.
        Log.I("Sync Adapter created.");
        mContext = context;
    }
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // The framework runs onPerformSync on a worker thread, which is why the toasts below are
        // posted to the main looper.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The country is derived the same way as in RegisteredContactsFragment, so both sides
        // produce the same E.164 strings and database lookups match.
        String countryCode = tm.getSimCountryIso().toUpperCase();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Log.I("onPerform sync.");
        Log.I(authority);
        if (isToasted) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Syncing", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Both static flags on MyService must be true; otherwise the method falls through to the
        // "Syncing failed" toast.
        if (MyService.xmpp.connected && MyService.isSyncAllowed) {
            Log.I("onPerform sync allowed");
            AllContactsDB allContactDB = new AllContactsDB(mContext);
            roster = Roster.getInstanceFor(MyService.xmpp.connection);

            ContentResolver cr = mContext.getContentResolver();
            String[] PROJECTION = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.IN_VISIBLE_GROUP, ContactsContract.CommonDataKinds.Phone.NUMBER };

            Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 and " + ContactsContract.Contacts.IN_VISIBLE_GROUP + ">0",
                    null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            if (phoneCur != null) {
                while (phoneCur.moveToNext()) {
                    String number = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    try {
                        // When not logged in, this row only triggers a login attempt and its
                        // number is skipped for this sync. Later rows are processed if the login
                        // succeeds.
                        if (MyService.xmpp.loggedin) {
                            Log.I("Pre Number: " + number);
                            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, countryCode);
                            number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                            // Numbers not seen before get a roster entry and are remembered locally
                            if (!allContactDB.Exists(number)) {

                                // The E.164 number is passed as the entry's user id, with no
                                // display name and no groups.
                                roster.createEntry(number, null,null);

                                // The number is recorded only after createEntry returns. If
                                // createEntry throws, the number is not saved and is tried again
                                // on the next sync.
                                allContactDB.createRecords(number);
                                Log.I("Database added " + number);
                            }
                        } else {
                            MyService.xmpp.login();
                        }
                    } catch (SmackException.NotConnectedException e) {
                        android.util.Log.e("roster", "Not Connected!");
                    } catch (Exception e) {
                        android.util.Log.e("roster", "error-" + e.getMessage());
                    }
                }
                phoneCur.close();
            }
            allContactDB.close();
            // Credentials may be null if they were never stored; string concatenation in
            // LoadJsonArray then sends the text "null".
            SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
            String USERNAME = prefs.getString("username", null);
            String ROSTER_PASSWORD = prefs.getString("roster_password", null);
            // The request runs asynchronously and onPerformSync returns at once, so the sync
            // finishes before RegisteredContactsDB is updated. onPostExecute runs on the main
            // thread.
            new LoadJsonArray().execute(USERNAME,ROSTER_PASSWORD);
            return;
        }
        // Reached only when the connection or permission check above failed.
        if(isToasted) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Syncing failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * params[0] is the username and params[1] the roster password. doInBackground returns the raw
     * response body, or "error" if any step throws.
     */
    private class LoadJsonArray extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.I("LoadJsonArray doInBackground");

            // The server host comes from preferences, with a built-in default when none is stored.
            String myURL = "https://" + mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).getString("server", "203.0.113.10") + "/get_roster.php";
            String param = "phone_number=" + params[0] + "&roster_password=" + params[1];

            // In form encoding a literal + is read as a space, so it is escaped; for example,
            // "+447700900123" is sent as "%2B447700900123". No other characters are escaped.
            String paramsString = param.replace("+", "%2B");
            InputStream responseInputStream = null;
            // Stays "error" when any step throws. onPostExecute then fails to parse it as JSON and
            // only logs the error.
            String result = "error";
            try {

                // Builds a KeyStore holding only the certificate from R.raw.certificate, so the
                // TLS handshake accepts only servers whose chain leads to it.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = mContext.getResources().openRawResource(R.raw.certificate);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                    System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    caInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);

                // Tell the URLConnection to use a SocketFactory from our SSLContext
                URL url = new URL(myURL);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(context.getSocketFactory());
                // The host name is still checked against the server certificate by the default
                // verifier.
                conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                conn.setRequestMethod("POST");
                // Writing to the output stream makes the request carry a body, which the server
                // reads as form parameters.
                conn.setDoOutput(true); // Triggers POST.
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Length", Integer.toString(paramsString.getBytes().length));

                OutputStream os = conn.getOutputStream();
                byte[] data = paramsString.getBytes("UTF-8");
                os.write(data);

                conn.connect();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                responseInputStream = conn.getInputStream();
                // The response is read in 8 KB chunks until read returns -1 at end of stream.
                byte[] byteBuffer = new byte[1024 * 8];
                while (true) {
                    int bytesRead = responseInputStream.read(byteBuffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    baos.write(byteBuffer, 0, bytesRead);
                }
                // Decoded with the platform default charset.
                result = baos.toString();
            } catch (Exception e) {
                // A failure is shown to the user only as a toast, and only when isToasted is set.
                final String errmsg = e.getMessage();
                if(isToasted) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } finally {
                // The response stream is closed in finally whether reading succeeded or not.
                if (responseInputStream != null) {
                    try {
                        responseInputStream.close();
                    } catch (Exception e) {
                        final String errmsg = e.getMessage();
                        if(isToasted) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Expects the body to be a top-level JSON array of number strings. Any other body
                // throws here and is logged, leaving RegisteredContactsDB unchanged.
                JSONArray jr = new JSONArray(result);
                RegisteredContactsDB registeredContactsDB = new RegisteredContactsDB(mContext);



                for (int i = 0; i < jr.length(); i++) {
                    String contact = jr.getString(i);

                    // Each number the server returns is stored as registered, which is what
                    // RegisteredContactsFragment checks.
                    registeredContactsDB.createRecords(contact);
                    try{
                        // Any exception while removing an entry, including a missing one, is
                        // logged and the loop moves on to the next number.
                        RosterEntry entry = roster.getEntry(contact);
                        roster.removeEntry(entry);

                    } catch (SmackException.NotConnectedException e){
                        android.util.Log.e("remove roster", "Not Connected!");
                    } catch (Exception e){
                        android.util.Log.e("remove roster", "error-"+e.getMessage());
                    }
                    Log.I("Exists on server: "+contact);
                }
                registeredContactsDB.close();
            } catch (Exception e){
                android.util.Log.e("jsonArray", "error-"+e.getMessage());

            }



        }

    }
    /**
     * Records the MyService instance and a bound flag when a bind succeeds, and clears both when
     * the service disconnects.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Cast the IBinder and get the MyService instance
            LocalBinder binder = (LocalBinder) service;
            // The binder is expected to be the service's LocalBinder; its getService result is
            // cast to MyService.
            mService = (MyService) binder.getService();
            mBounded = true;

            android.util.Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBounded = false;
            android.util.Log.d(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Returns null until a bind completes, and again after the service disconnects.
     */
    public MyService getmService() {
        return mService;
    }

}
