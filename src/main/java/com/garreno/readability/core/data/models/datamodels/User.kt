package com.garreno.readability.core.data.models.datamodels

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A data class representing a User.
 * Contains user-related information and Parcelable implementation for passing between components.
 *
 * @property userId The unique identifier of the user
 * @property email The user's email address
 * @property parentId The ID of the parent account
 * @property firstName The user's first name (optional)
 * @property lastName The user's last name (optional)
 * @property legalParent The user's legal parent (optional)
 * @property token The authentication token
 * @property showReader Flag indicating if reader should be shown (default: 0)
 * @property phoneNumber The user's contact phone number (default: empty string)
 * @property childLogin Optional child login information
 */
@Entity(
    tableName = "user",
    indices = [Index(value = ["parent_id", "email", "token"], unique = true, name = "index_user_parent_id_email_token_new")]
)
data class User(
    /**
     * The unique identifier of the user.
     * Serialized as "agentid" in JSON.
     */
    @SerializedName("agentid")
    @Expose
    @PrimaryKey
    @ColumnInfo(name = "id")
    val userId: Long,

    /**
     * The user's email address.
     * Serialized as "emailaddress" in JSON.
     */
    @SerializedName("emailaddress")
    @Expose
    @ColumnInfo(name = "email")
    val email: String,

    /**
     * The ID of the parent account.
     * Serialized as "parentId" in JSON.
     */
    @SerializedName("parentId")
    @Expose
    @ColumnInfo(name = "parent_id")
    val parentId: Long,

    /**
     * The user's first name.
     * Serialized as "firstname" in JSON.
     */
    @SerializedName("firstname")
    @Expose
    @ColumnInfo(name = "first_name")
    val firstName: String? = null,

    /**
     * The user's last name.
     * Serialized as "lastname" in JSON.
     */
    @SerializedName("lastname")
    @Expose
    @ColumnInfo(name = "last_name")
    val lastName: String? = null,

    /**
     * The user's legal parent.
     * Serialized as "legalparent" in JSON.
     */
    @SerializedName("legalparent")
    @Expose
    @ColumnInfo(name = "legal_parent")
    val legalParent: String? = null,

    /**
     * The authentication token.
     * Serialized as "token" in JSON.
     */
    @SerializedName("token")
    @Expose
    @ColumnInfo(name = "token")
    val token: String,

    /**
     * Flag indicating if reader should be shown before paywall.
     * Serialized as "addreaderbeforepaywall" in JSON.
     */
    @SerializedName("addreaderbeforepaywall")
    @Expose
    @ColumnInfo(name = "add_reader_before_paywall")
    val showReader: Int = 0,

    /**
     * The user's contact phone number.
     * Serialized as "contactphoneno" in JSON.
     */
    @SerializedName("contactphoneno")
    @Expose
    @ColumnInfo(name = "phone_number")
    val phoneNumber: String = "",

    /**
     * Optional child login information.
     * Serialized as "childlogin" in JSON.
     */
    @SerializedName("childlogin")
    @ColumnInfo(name = "child_login")
    val childLogin: ChildLoginModel? = null
) : Parcelable {
    /**
     * Creates a User instance from a Parcel.
     *
     * @param parcel The parcel containing the user data
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as Long,
        parcel.readString()!!,
        parcel.readValue(Long::class.java.classLoader) as Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readString()!!,
        parcel.readValue(ChildLoginModel::class.java.classLoader) as ChildLoginModel?
    )

    /**
     * Writes the user data to a Parcel.
     *
     * @param parcel The parcel to write to
     * @param flags Additional flags about how the object should be written
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fields are written in exactly the order the Parcel constructor reads them. Moving,
        // adding or removing a write without the matching read shifts every later field and breaks
        // unparcelling.
        parcel.writeValue(userId)
        // email, token and phoneNumber are non-null here and are read back with !!, so they must
        // stay non-null to unparcel.
        parcel.writeString(email)
        parcel.writeValue(parentId)
        // The three names may be null; writeString keeps the null and readString returns it.
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(legalParent)
        parcel.writeString(token)
        // This is written with writeValue, which adds a type tag, so the read side must use
        // readValue and cast to Int, not readInt.
        parcel.writeValue(showReader)
        parcel.writeString(phoneNumber)
        // childLogin may be null; writeValue records the null, and the constructor's nullable cast
        // accepts it back.
        parcel.writeValue(childLogin)
    }

    /**
     * Describes the kinds of special objects contained in this Parcelable's marshaled representation.
     *
     * @return Always returns 0
     */
    override fun describeContents(): Int {
        // Zero because no field written here is a file descriptor.
        return 0
    }

    /**
     * Companion object implementing Parcelable.Creator for User.
     * Required for Parcelable implementation.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        /**
         * Create a new instance of the User class from a Parcel.
         *
         * @param parcel The Parcel in which the object is written
         * @return A new User instance
         */
        override fun createFromParcel(parcel: Parcel): User {
            // This delegates to the Parcel constructor, so the read order is kept in one place.
            return User(parcel)
        }

        /**
         * Create a new array of User.
         *
         * @param size The size of the array
         * @return An array of User
         */
        override fun newArray(size: Int): Array<User?> {
            // Every slot starts as null and is filled as the elements are read.
            return arrayOfNulls(size)
        }
    }
}
