// Stand-in for Google Play services sign-in (not the real library): see README.
// A token names its account ("stub-token.<account>"); the stand-in server maps it back.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    static final String TOKEN_PREFIX = "stub-token.";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return TOKEN_PREFIX + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token) {
        // Tokens are derived from the account name, so there is nothing to forget.
    }
}
