/*
 * Keeps the signed-in account and its auth token in memory, backed by the default shared
 * preferences and the account table. All of this state lives in the companion object, so every
 * AccountManager and every static lookup share one cached account and one cached token. The
 * instance only supplies an application context for writes. saveAccount and saveToken persist the
 * account id and the token. getCurrentAccount and getToken fall back from memory to preferences,
 * and for the account to a database lookup by the stored id. updateAccount and logout notify
 * listeners on the default EventBus.
 */
package app.account

import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import app.database.AppDatabase
import app.model.BareMarker as LogoutEvent
import com.j256.ormlite.dao.Dao
import com.brirotro.cardiacscout.model.Account
import org.greenrobot.eventbus.EventBus
import java.sql.SQLException

internal class AccountManager private constructor(private val appContext: Context) {

    fun saveAccount(account: Account) {
        // Skips the write when the same account, or one with the same non-null accountId, is
        // already cached. account.accountId must be non-null, or the !! in the preference write
        // throws after the cache has already been replaced.
        if (currentAccount == account || currentAccount?.accountId != null && currentAccount?.accountId == account.accountId) {
            return
        }
            currentAccount = account

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)
            sharedPreferences.edit().putString(accountIdKey, account.accountId!!).apply()

    }

    /**
     * Replaces the cache without touching preferences and posts the new account, so subscribers
     * hear of the change even when the id is unchanged.
     */
    fun updateAccount(account: Account) {
        currentAccount = account
        EventBus.getDefault().post(currentAccount)
    }

    fun logout() {
        // Returns early only when no account or token is cached or stored.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        if (currentAccount == null && token == null && !sharedPreferences.contains(accountIdKey) && !sharedPreferences.contains(tokenKey)) {
            return
        }
        currentAccount = null
        token = null
        sharedPreferences.edit().remove(accountIdKey).remove(tokenKey).apply()

        // Posted only after the cache and both preference keys are cleared, so handlers that call
        // getCurrentAccount or getToken get null.
        EventBus.getDefault().post(LogoutEvent())
    }

    companion object {

        @Volatile
        private var instance: AccountManager? = null

        private var currentAccount: Account? = null
        private var accountIdKey = "accountId"
        private var token: String? = null
        private var tokenKey = "token"

        @Synchronized
        fun getInstance(context: Context): AccountManager {
            if (instance == null) {
                synchronized(AccountManager::class.java) {
                    if (instance == null) {
                        instance = AccountManager(context.applicationContext)
                    }
                }
            }
            return instance!!
        }

        @Synchronized
        fun getCurrentAccount(context: Context): Account? {
            if (currentAccount != null) {
                return currentAccount
            }

            val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)
            val accountId = sharedPreference.getString(accountIdKey, null)
            if (accountId == null || accountId.isEmpty()) {
                return currentAccount
            }

            // On SQLException the stack trace is printed and currentAccount stays null, so the
            // caller gets null.
            try {
                val accountDao = AppDatabase.getInstance(context).getDao<Dao<Account, *>, Account>(Account::class.java) as Dao<Account, String>
                currentAccount = accountDao.queryForId(accountId)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            return currentAccount
        }

        @Synchronized
        fun loadAccountById(context: Context, id: String): Account? {
            if (currentAccount != null && currentAccount?.accountId == id) {
                return currentAccount
            }

            val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)
            val accountId = sharedPreference.getString(accountIdKey, null)
            // Returns null whenever no account id is stored, even though the query below uses the
            // id argument rather than the stored id.
            if (accountId == null || accountId.isEmpty()) {
                return null
            }

            try {
                val accountDao = AppDatabase.getInstance(context).getDao<Dao<Account, *>, Account>(Account::class.java) as Dao<Account, String>
                return accountDao.queryForId(id)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            return null
        }

        fun getToken(context: Context): String? {
            // Not synchronized. A null or empty cached token triggers a preference read, so after
            // logout this returns null.
            if (TextUtils.isEmpty(token)) {
                val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)
                token = sharedPreference.getString(tokenKey, null)
            }
            return token
        }

        @Synchronized
        fun saveToken(context:Context, tk:String?) {
            // Null, empty and unchanged tokens are ignored, e.g. saving "abc" twice writes
            // preferences once.
            if (TextUtils.isEmpty(tk)
                || TextUtils.equals(token, tk)) {
                return
            }
            token = tk
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(tokenKey, token!!).apply()
        }
    }
}
