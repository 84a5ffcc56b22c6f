/*
 * Gives Android's account system a binder for an authenticator that only hands out tokens. The
 * service builds one Authenticator in onCreate and returns that authenticator's binder from every
 * onBind call. Every other account operation returns null.
 */
package com.bririvia.dontwait;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator that Android needs for the sync account's type. Its one token is
 * Constants.ACCOUNT_TOKEN, for Constants.AUTHTOKEN_TYPE_FULL_ACCESS.
 */
public class AuthenticatorService extends Service {
    /**
     * Created in onCreate, which Android runs before onBind, so onBind never sees it null.
     */
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the binder of the same Authenticator, built once per service instance.
        return mAuthenticator.getIBinder();
    }

    static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                                   String authTokenType, Bundle options) {
            Bundle result = new Bundle();
            // Any token type other than the full-access one gets a bundle that holds only an error
            // message, with no account name, type or token.
            if (!Constants.AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
                return result;
            }
            // Echoes the caller's account back with the fixed token. The token is the same for
            // every account, and no stored password or server is consulted.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, Constants.ACCOUNT_TOKEN);
            return result;
        }

        /**
         * Editing properties, adding accounts, confirming or updating credentials, labels and
         * feature queries are not supported here: each of these methods returns null and does
         * nothing else.
         */
        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                 String authTokenType, String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                        String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }
    }
}
