/*
 * Decides at launch whether credentials are already stored. If they are, it starts MyService,
 * opens MainActivity and finishes. Otherwise it collects the three fields, saves them and starts
 * MyService, then waits for MyXMPP's "LoggedIn" or "LoginFailed" broadcast to move on or to show
 * an error.
 */
package com.bririvia.dontwait;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The launcher. It stands in for the registration that would hand out the credentials: it stores
 * the phone number (the XMPP user name), the password and the roster password in MyPrefsFile,
 * starts MyService and opens SynchronizationActivity once MyXMPP has logged in.
 */
public class LoginActivity extends AppCompatActivity {
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    private TextView status;

    /**
     * Fires once MyXMPP has logged in. Finishing keeps the login screen out of the back stack.
     */
    private final BroadcastReceiver loggedIn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(LoginActivity.this, SynchronizationActivity.class));
            finish();
        }
    };

    private final BroadcastReceiver loginFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            status.setText("Sign-in failed");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        status = (TextView) findViewById(R.id.statusTextView);
        // Registered before the stored-credentials check, so the unregister calls in onDestroy
        // match on the early-return path too.
        registerReceiver(loggedIn, new IntentFilter("LoggedIn"));
        registerReceiver(loginFailed, new IntentFilter("LoginFailed"));

        final SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // The roster password is not checked: a username and a password alone count as signed in.
        // In that case MyService is started directly and no broadcast is awaited.
        if (prefs.getString("username", null) != null && prefs.getString("password", null) != null) {
            startService(new Intent(this, MyService.class));
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        final EditText phone = (EditText) findViewById(R.id.phoneEditText);
        final EditText password = (EditText) findViewById(R.id.passwordEditText);
        final EditText rosterPassword = (EditText) findViewById(R.id.rosterPasswordEditText);
        findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the number is trimmed. The passwords are kept exactly as typed, so spaces
                // count.
                String number = phone.getText().toString().trim();
                String pass = password.getText().toString();
                String rosterPass = rosterPassword.getText().toString();
                if (number.isEmpty() || pass.isEmpty() || rosterPass.isEmpty()) {
                    status.setText("Fill in every field");
                    return;
                }
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                prefs.edit().putString("username", number).putString("password", pass)
                        .putString("roster_password", rosterPass).apply();
                status.setText("Signing in...");
                // Every press starts MyService again, and the outcome arrives only through the two
                // receivers above.
                startService(new Intent(LoginActivity.this, MyService.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loggedIn);
        unregisterReceiver(loginFailed);
    }
}
