/*
 * Synchronises the phone's contacts with an XMPP roster and local contact tables, then shows a
 * button that opens MainActivity. A background thread normalises each contact number, adds new
 * ones to the roster and AllContactsDB, and then calls getAllRegisteredRosters. That method POSTs
 * the stored credentials over HTTPS, trusting only a bundled certificate, and records each
 * returned contact in RegisteredContactsDB. Both phases share the progress fields and the roster
 * field, which the thread sets before the download runs. MyService.isSyncAllowed stays false from
 * onCreate until the user presses the button after isSyncCompleted is set.
 */
package com.bririvia.dontwait;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.json.JSONArray;

public class SynchronizationActivity extends AppCompatActivity {
    private Context mContext;
    /**
     * Toasts from the worker thread and from getAllRegisteredRosters are posted only when this is
     * true.
     */
    boolean isToasted = false;
    ProgressBar progressBar;
    TextView progressTextView;
    Roster roster;
    /**
     * Reused by both phases: first holds the contact row count, then the length of the downloaded
     * JSON array.
     */
    int contactsLength = 0;
    int currentProgress = 0;
    /**
     * Set on both the success and failure paths, so the button always works once the thread ends.
     */
    Boolean isSyncCompleted = false;
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    private static final String TAG = "SynchronizationActivity";
    /**
     * Set only by mConnection's callbacks; mService stays null until a binding delivers the
     * binder.
     */
    private boolean mBounded;
    private MyService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronization);

        // Keeps the service from syncing while this screen runs; it is re-enabled only from the
        // button's click handler.
        MyService.isSyncAllowed = false;
        final Button acceptButton = (Button) findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks before the worker thread finishes do nothing.
                if (isSyncCompleted) {
                    Intent mainIntent = new Intent(mContext, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh
                    // task, so Back cannot return to this screen.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);

                    MyService.isSyncAllowed = true;
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The application context is captured here, before the thread starts, because the thread,
        // handlers and database helpers all use it.
        mContext = this.getApplicationContext();
        progressTextView = (TextView) findViewById(R.id.progressTextView);
        final TextView tip = (TextView) findViewById(R.id.tip);
        // Contact querying, roster calls and the HTTPS request all run on this thread; UI text
        // changes are posted back through progressTextView.post or a main-looper Handler.
        Thread t = new Thread() {

            @Override
            public void run() {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM's ISO country, uppercased, is the default region for parsing numbers
                // written without a leading +. With region "US", "650-253-0000" formats in E.164
                // as "+16502530000".
                String countryCode = tm.getSimCountryIso().toUpperCase();
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Log.I("Synchronization activity called.");
                if(isToasted) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, "Syncing Activity", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                android.util.Log.e("Synchronization activ", " "+MyService.xmpp.connected);

                // When the XMPP connection is down, nothing is read or uploaded and the screen
                // reports failure.
                if(MyService.xmpp.connected){
                    AllContactsDB allContactsDB = new AllContactsDB(mContext);
                    roster = Roster.getInstanceFor(MyService.xmpp.connection);
                    ContentResolver cr = mContext.getContentResolver();
                    String [] PROJECTION = new String[]{
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.IN_VISIBLE_GROUP,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    };
                    // Queries phone data rows, not contacts, so a contact with two numbers yields
                    // two rows. Only contacts in a visible group that have a number are included,
                    // ordered by display name.
                    Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 and "+
                                    ContactsContract.Contacts.IN_VISIBLE_GROUP + ">0",
                            null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                    if (phoneCur != null) {
                        progressBar.setProgress(0);
                        contactsLength = phoneCur.getCount();
                        // The maximum equals the row count, so each processed row advances the bar
                        // by one.
                        progressBar.setMax(contactsLength);
                        currentProgress = 0;
                        progressTextView.post(new Runnable() {
                            public void run() {
                                progressTextView.setText("Synchronization");
                            }
                        });

                        while (phoneCur.moveToNext()) {
                            String number = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            currentProgress ++;
                            progressBar.setProgress(currentProgress);
                            try {
                                // When not logged in, this row only triggers a login attempt and
                                // is not synced; later rows use the new session if it succeeds.
                                if (MyService.xmpp.loggedin) {
                                    Log.I("Pre Number: " + number);
                                    Phonenumber.PhoneNumber num = phoneUtil.parse(number, countryCode);
                                    // E.164 gives one key per number regardless of how it was
                                    // typed, so the Exists check below catches the same number
                                    // stored in different formats.
                                    String number_cpy = phoneUtil.format(num, PhoneNumberUtil.PhoneNumberFormat.E164);
                                    // Numbers already recorded are skipped across runs. The roster
                                    // entry is created before the database record, so if
                                    // createEntry throws, the number stays unrecorded and is tried
                                    // again on a later run.
                                    if (!allContactsDB.Exists(number_cpy)) {
                                        roster.createEntry(number_cpy, null, null);
                                        allContactsDB.createRecords(number_cpy);
                                        Log.I("Database added " + number_cpy);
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
                    allContactsDB.close();

                    SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                    // Either value may be null when never stored; the request then carries the
                    // text "null".
                    String USERNAME = prefs.getString("username", null);
                    String ROSTER_PASSWORD = prefs.getString("roster_password", null);
                    getAllRegisteredRosters(USERNAME, ROSTER_PASSWORD);
                    // Set before the completion text is posted, so the button works as soon as it
                    // becomes visible.
                    isSyncCompleted = true;
                    progressTextView.post(new Runnable() {
                        public void run() {
                            progressTextView.setText("Synchronization complete");
                            // The bar is hidden and the button shown through alpha alone; both
                            // stay in the layout.
                            progressBar.setAlpha(0);
                            acceptButton.setAlpha(1);
                            tip.setText("Press ok to continue");
                        }
                    });
                } else {
                    if(isToasted) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(mContext, "Syncing activity failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // A failed sync still counts as completed so the user can continue past this
                    // screen.
                    isSyncCompleted = true;
                    progressTextView.post(new Runnable() {
                        public void run() {
                            progressTextView.setText("Synchronization failed");
                            progressBar.setAlpha(0);
                            acceptButton.setAlpha(1);
                            tip.setText("Press ok to continue");
                        }
                    });
                }
            }
        };
        t.start();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // Assumes the bound service returns a LocalBinder; any other binder type would throw
            // ClassCastException here.
            mService = (MyService) ((LocalBinder) iservice).getService();
            mBounded = true;
            android.util.Log.d(TAG, "onServiceConnected");
        }
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBounded = false;
            android.util.Log.d(TAG,"onServiceDisconnected");
        }
    };

    public MyService getmService() {
        return this.mService;
    }

    /**
     * Runs on the caller's thread and blocks on the network, so it is called from the worker
     * thread. It uses the roster field, which must already be set.
     */
    public void getAllRegisteredRosters(String usernameArg, String passwordArg) {

        Log.I("LoadJsonArray doInBackground");
        // The host comes from the "server" preference, falling back to a fixed address; the path
        // is always /get_roster.php.
        String myURL = "https://" + mContext.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).getString("server", "203.0.113.10") + "/get_roster.php";
        String param = "phone_number=" + usernameArg + "&roster_password=" + passwordArg;
        // E.164 numbers begin with "+", which form decoding would read as a space, so it is
        // percent-encoded. No other character in the parameters is encoded.
        param = param.replace("+", "%2B");
        InputStream is = null;
        String result = "error";

        try {
            // Builds a trust store holding only the certificate in R.raw.certificate, so the
            // server's chain must lead to that certificate for the handshake to succeed.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = mContext.getResources().openRawResource(R.raw.certificate);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null arguments creates an empty keystore that holds only the entry
            // added next.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            // Tell the URLConnection to use a SocketFactory from our SSLContext
            URL url = new URL(myURL);
            HttpsURLConnection conn = (HttpsURLConnection)
                    url.openConnection();
            conn.setSSLSocketFactory(context.getSocketFactory());
            // The pinned trust store replaces only certificate validation; the hostname is still
            // checked by the default verifier.
            conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestProperty("Content-Length", Integer.toString(param.getBytes().length));
            OutputStream os = conn.getOutputStream();
            byte[] data = param.getBytes("UTF-8");
            os.write(data);
            conn.connect();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            is = conn.getInputStream();
            byte[] byteBuffer = new byte[8192];

            int nLength = 0;
            // Copies the response body in chunks of up to 8192 bytes until read returns -1 at end
            // of stream.
            while ((nLength = is.read(byteBuffer)) != -1) {
                baos.write(byteBuffer, 0, nLength);
            }
            result = baos.toString();

        } catch (final Exception e) {
            // On any failure, result keeps its "error" value, which is not a JSON array, so the
            // download phase below throws and is skipped.
            final String errmsg = e.getMessage();
            if(isToasted) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception e) {
                    final String errmsg = e.getMessage();
                    if(isToasted) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(mContext, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

        }

        try {
            // Expects a JSON array of strings; a malformed body lands in the outer catch and
            // leaves the registered table unchanged.
            JSONArray jr = new JSONArray(result);
            RegisteredContactsDB registeredContactsDB = new RegisteredContactsDB(mContext);
            progressBar.setProgress(0);
            contactsLength = jr.length();
            progressBar.setMax(contactsLength);
            currentProgress = 0;
            progressTextView.post(new Runnable() {
                public void run() {
                    progressTextView.setText("Downloading");
                }
            });
            // Each element advances the bar by one, reusing the progress fields from the contact
            // phase.
            for (int i = 0; i < jr.length(); i++) {
                currentProgress++;
                progressBar.setProgress(currentProgress);
                String contact = jr.getString(i);
                // Each registered contact is recorded locally before any attempt to remove it from
                // the roster.
                registeredContactsDB.createRecords(contact);
                try {
                    // Removal failures are logged per entry, including when the contact has no
                    // roster entry, and the loop continues.
                    RosterEntry entry = roster.getEntry(contact);
                    roster.removeEntry(entry);
                } catch (SmackException.NotConnectedException e) {
                    android.util.Log.e("remove roster", "Not Connected!");
                } catch (Exception e) {
                    android.util.Log.e("remove roster", "error-" + e.getMessage());
                }
                Log.I("Exists on server: "+contact);
            }
            registeredContactsDB.close();
        } catch (Exception e) {
            android.util.Log.e("jsonArray", "error-" + e.getMessage());
        }
    }
}
