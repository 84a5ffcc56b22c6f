/*
 * Formats the current moment in the device's default time zone, either as a day/month/year date or
 * as a 24-hour hour:minute time. The US locale is fixed, so the output does not change with the
 * device's language.
 */
package com.bririvia.dontwait;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonMethods {

    public static String getCurrentDate() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }
}
