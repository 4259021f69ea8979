package com.renlelin.livestb.launcher.util

import android.content.Context
import com.renlelin.livestb.launcher.data.entitiy.subscription.Account

object ActivationUtil {

    /**
     * Null when no account is stored.
     */
    fun getAccount(context: Context): Account? {
        return Store.load(Store.Key.ACCOUNT, Account::class.java)
    }

    /**
     * The subscription holds only while its expiry (epoch milliseconds) is still ahead.
     */
    fun isActivated(context: Context): Boolean {
        val account = getAccount(context) ?: return false
        // An expiry equal to now already counts as ended.
        return account.exp > System.currentTimeMillis()
    }
}
