/*
 * Carries the update details between activities by implementing Parcelable by hand. writeToParcel
 * and Creator must use the same field order.
 */
package com.obvevik.changeapp.screens.splash.data

import android.os.Parcel
import android.os.Parcelable

data class UpdateResponse(
        val newestVersion: Boolean,
        val newVersion: String?,
        val changeText: String?,
        val breaking: Boolean) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are written as ints, 1 for true and 0 for false, and Creator reads them back
        // with != 0. The four fields must stay in this exact order on both sides.
        parcel.writeInt(if (this.newestVersion) {1} else {0})
        parcel.writeString(this.newVersion)
        parcel.writeString(this.changeText)
        parcel.writeInt(if (this.breaking) {1} else {0})
    }

    class Creator : Parcelable.Creator<UpdateResponse> {
        override fun createFromParcel(parcel: Parcel): UpdateResponse {
            return UpdateResponse(parcel.readInt() != 0, parcel.readString(), parcel.readString(), parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<UpdateResponse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UpdateResponse> = Creator()
    }
}
