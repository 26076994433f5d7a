/*
 * Carries one button's type, display text and title as a Parcelable value; writeToParcel and
 * createFromParcel must keep the same string order.
 */
package com.valtanix.trainer.models

import android.os.Parcel
import android.os.Parcelable

data class ButtonData(
    val type: String = "language",
    val display: String = "EN",
    val title: String = "Language"
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(display)
        parcel.writeString(title)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ButtonData> {
        /**
         * Reads type, display and title back in write order; a null string throws at the !! check.
         */
        override fun createFromParcel(parcel: Parcel): ButtonData = ButtonData(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
        )
        override fun newArray(size: Int): Array<ButtonData?> = arrayOfNulls(size)
    }
}
