/*
 * Lists three sheet kinds, each with a page URL and a title, and parcels an entry by its name.
 */
package com.valtanix.trainer.models

import android.os.Parcel
import android.os.Parcelable

enum class SheetType : Parcelable {
    WORKOUT,
    NUTRITION,
    THIRD; //MENU

    /**
     * Every entry points to a page on the same host with platform=android in the query.
     */
    val url: String
        get() = when (this) {
            WORKOUT -> "https://fitness-site.example/uno.php?platform=android"
            NUTRITION -> "https://fitness-site.example/dos.php?platform=android"
            THIRD -> "https://fitness-site.example/tres.php?platform=android"
        }

    val title: String
        get() = when (this) {
            WORKOUT -> "Workout"
            NUTRITION -> "Nutrition"
            THIRD -> "Menu"
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SheetType> {
        /**
         * Looks the entry up by the written name; a name that matches no entry makes valueOf
         * throw.
         */
        override fun createFromParcel(parcel: Parcel): SheetType = valueOf(parcel.readString()!!)
        override fun newArray(size: Int): Array<SheetType?> = arrayOfNulls(size)
    }
}
