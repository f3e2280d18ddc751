/*
 * Account is an ORMLite table row keyed by accountId, holding a user's profile and login
 * credentials, and Serializable so it can be passed whole. The secondary constructor builds an
 * email login, and clone gives a field-by-field shallow copy.
 */
package com.brirotro.cardiacscout.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable(tableName = "Account")
class Account(): Serializable, Cloneable {
    companion object {
        var GENDER_MALE = "Male"
        var GENDER_FEMALE = "Female"
        var GENDER_NA = "N/A"
    }

    enum class LoginType {
        Email, Mobile, Orgranization;
    }

    @DatabaseField(id = true)
    var accountId: String? = null

    @DatabaseField
    var dob: Long? = null

    @DatabaseField
    var firstName: String? = null

    @DatabaseField
    var gender: String? = null

    @DatabaseField
    var height: Float? = null

    @DatabaseField
    var lastName: String? = null

    @DatabaseField
    var organizationName: String? = null

    @DatabaseField
    var phone: String? = null

    @DatabaseField
    var userName: String? = null

    @DatabaseField
    var weight: Float? = null

    /**
     * Unlike every other field here, age starts at 30 rather than null.
     */
    @DatabaseField
    var age: Int? = 30

    @DatabaseField
    var email: String? = null

    @DatabaseField
    var password: String? = null

    @DatabaseField
    var loginType: LoginType? = null

    /**
     * Only email, password and loginType Email are set, and accountId stays null; all other fields
     * keep their defaults.
     */
    constructor(email: String, password: String) : this() {
        this.email = email
        this.password = password
        this.loginType = LoginType.Email
    }

    /**
     * True when either name part is null or empty, e.g. firstName "Ann" with lastName "" gives
     * true.
     */
    fun isEmptyName(): Boolean {
        return firstName.isNullOrEmpty() || lastName.isNullOrEmpty()
    }

    public override fun clone(): Account {
        var clone: Account
        // Object.clone copies each field's value or reference into a new Account. In the catch
        // branch, a fresh Account with default fields is returned instead of a copy.
        try {
            clone = super.clone() as Account
        } catch (e: CloneNotSupportedException) {
            clone = Account()
        }
        return clone
    }
}
