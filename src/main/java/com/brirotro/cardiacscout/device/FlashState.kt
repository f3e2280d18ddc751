/*
 * Holds a mutable upload progress: a total, an uploaded count and a stage. It can be Parcelable
 * because of @Parcelize.
 */
package com.brirotro.cardiacscout.device

import android.os.Parcelable
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

@Parcelize
class FlashState(var totalCount: Int, var uploadedCount: Int, var uploadState: UploadState) : Parcelable {

    /**
     * Clears both counts and returns to the Querying stage.
     */
    fun reset() {
        totalCount = 0;
        uploadedCount = 0;
        uploadState = UploadState.Querying;
    }

    fun markCompleted() {
        uploadState = UploadState.Compledted
    }

    /**
     * Only the uploaded count changes here. totalCount keeps whatever it had before.
     */
    fun startUploading(uploadedCount: Int) {
        this.uploadedCount = uploadedCount
        uploadState = UploadState.Uploading
    }

    enum class UploadState : Serializable {

        Querying,
        Uploading,
        Compledted

    }

}
