/*
 * Works like PassportPhotoLoadingListener and writes the same TAppRegmode.passport_photo field.
 * Whichever listener's load completes last sets the stored URI.
 */
package ru.brivatec.ui.modes

import android.graphics.Bitmap
import android.util.Log
import android.view.View

import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

class PassportPhotoLoadingListenerSecond : SimpleImageLoadingListener() {
    override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
        TAppRegmode.passport_photo = imageUri
    }
    override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
        // A failure leaves passport_photo as it was.
        super.onLoadingFailed(imageUri, view, failReason)
        Log.d("*** ImageLoader ***", failReason.toString())
    }
}
