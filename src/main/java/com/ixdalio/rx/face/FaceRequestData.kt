/*
 * Carries a face-check request between components as a Parcelable. writeToParcel writes apiType as
 * its ordinal, then five strings, playPosition and four more strings, and the Parcel constructor
 * reads them back in exactly that order. Adding, removing or reordering a field means changing
 * both together.
 */
package com.ixdalio.rx.face

import android.os.Parcel
import android.os.Parcelable

/**
 * What a face check is for and what it sends with the captured image.
 */
data class FaceRequestData(
    val apiType: FaceVerifyApiType = FaceVerifyApiType.Verify,
    val token: String = "",
    val realName: String = "",
    val idCard: String = "",
    val courseId: String = "",
    val sectionId: String = "",
    val playPosition: Int = 0,
    val packageId: String = "",
    val studyId: String = "",
    val type: String = "",
    val examId: String = ""
) : Parcelable {

    /**
     * apiType is restored by index into values(), so reordering FaceVerifyApiType changes what a
     * parcelled value means; the strings are asserted non-null, matching the non-null fields
     * written.
     */
    constructor(p: Parcel) : this(FaceVerifyApiType.values()[p.readInt()], p.readString()!!, p.readString()!!,
        p.readString()!!, p.readString()!!, p.readString()!!, p.readInt(), p.readString()!!, p.readString()!!,
        p.readString()!!, p.readString()!!)

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeInt(apiType.ordinal)
        listOf(token, realName, idCard, courseId, sectionId).forEach(p::writeString)
        p.writeInt(playPosition)
        listOf(packageId, studyId, type, examId).forEach(p::writeString)
    }

    /**
     * No file descriptors are held.
     */
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FaceRequestData> {
        override fun createFromParcel(p: Parcel) = FaceRequestData(p)

        override fun newArray(size: Int) = arrayOfNulls<FaceRequestData>(size)
    }
}
