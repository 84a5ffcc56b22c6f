/*
 * Drives LoginActivity through its three fields and the sign-in button. On success, the number,
 * password and roster password are stored in "MyPrefsFile", MyService logs in, and the activity
 * finishes into SynchronizationActivity. An empty field is refused before anything is stored or
 * started. A wrong password shows "Sign-in failed" and opens nothing. With credentials already
 * stored, the activity goes straight to MainActivity on launch.
 */
package com.bririvia.dontwait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTest {

    /**
     * Fills the fields and clicks in one step. Whatever the click started is still waiting when
     * this returns.
     */
    private LoginActivity signIn(String number, String password, String rosterPassword) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText(number);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) activity.findViewById(R.id.rosterPasswordEditText)).setText(rosterPassword);
        activity.findViewById(R.id.signInButton).performClick();
        return activity;
    }

    private static String status(LoginActivity activity) {
        return ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString();
    }

    @Test
    public void signInStoresCredentialsLogsInAndOpensSync() {
        LoginActivity activity = signIn(ME, "secret1", "roster1");
        SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        assertEquals(ME, prefs.getString("username", null));
        assertEquals("secret1", prefs.getString("password", null));
        assertEquals("roster1", prefs.getString("roster_password", null));
        // The login itself happens in the started service, so the service must run before the test
        // can wait for the activity to finish.
        runStartedService();
        waitUntil(activity::isFinishing);
        assertEquals(SynchronizationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldIsRefused() {
        LoginActivity activity = signIn(ME, "secret1", "");
        assertEquals("Fill in every field", status(activity));
        // A refused form stores nothing and starts no service.
        assertNull(app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("username", null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedLoginOpensNothing() {
        LoginActivity activity = signIn(ME, "wrong", "roster1");
        runStartedService();
        waitUntil(() -> status(activity).equals("Sign-in failed"));
        // Asserted only once the failure status is shown, so the login attempt has already ended
        // when the test checks that no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void relaunchWithStoredCredentialsGoesToMain() {
        storeCredentials(ME, "secret1", "roster1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No click: launching with stored credentials starts MainActivity during setup.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        runStartedService();
        waitUntil(() -> MyService.xmpp.loggedin);
    }
}
