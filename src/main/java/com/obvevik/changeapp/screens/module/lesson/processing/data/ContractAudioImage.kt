/*
 * Parcelable implementation of InterfaceAudioImage; @Parcelize generates parcel code from the
 * three constructor properties only.
 */
package com.obvevik.changeapp.screens.module.lesson.processing.data

import android.os.Parcelable
import com.obvevik.changeapp.Models.SharedModels.InterfaceAudioImage
import kotlinx.parcelize.Parcelize

@Parcelize
data class ContractAudioImage (
        override var uuid: String,
        override var timestamp: Int,
        override var image: String) : InterfaceAudioImage, Parcelable {
}
