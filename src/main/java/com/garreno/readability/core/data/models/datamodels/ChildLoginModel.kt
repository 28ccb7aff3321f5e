/*
 * Carries a child login id and a child-only-mode flag between Android components through a Parcel.
 * It packs the two fields into the parcel and rebuilds the object from it.
 */
package com.garreno.readability.core.data.models.datamodels

import android.os.Parcel
import android.os.Parcelable

data class ChildLoginModel(val childloginid : Long,val childonlymode : Boolean) : Parcelable {
    /**
     * Reads in the same order that writeToParcel writes, the long first and then the byte. Any
     * nonzero byte becomes true, so the 1 or 0 written below survives the round trip.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(childloginid)
        parcel.writeByte(if (childonlymode) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChildLoginModel> {
        override fun createFromParcel(parcel: Parcel): ChildLoginModel {
            return ChildLoginModel(parcel)
        }

        override fun newArray(size: Int): Array<ChildLoginModel?> {
            return arrayOfNulls(size)
        }
    }

}
