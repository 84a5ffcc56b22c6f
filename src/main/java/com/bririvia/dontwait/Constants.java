/*
 * Holds fixed account name, account type, token and token-type strings for shared use.
 */
package com.bririvia.dontwait;

public class Constants {

    public static final String ACCOUNT_NAME = "DontWait";

    public static final String ACCOUNT_TYPE = "com.bririvia.dontwait.contacts";

    public static final String ACCOUNT_TOKEN = "12345";

    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
}
