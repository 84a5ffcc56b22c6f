/*
 * Only the info level exists here. Every line is tagged "DontWait", so one logcat filter catches
 * them all.
 */
package com.bririvia.dontwait;

/**
 * Writes the app's info lines through android.util.Log under one tag.
 */
public class Log {
    private static final String TAG = "DontWait";

    public static void I(String message) {
        android.util.Log.i(TAG, message);
    }
}
