package com.selrovik.ui.chips;

import android.accounts.Account;

/**
 * Interface to set the user account.
 */
public interface AccountSpecifier {

    /**
     * Hands an Account to the implementer; null is not excluded here.
     */
    void setAccount(Account account);
}
