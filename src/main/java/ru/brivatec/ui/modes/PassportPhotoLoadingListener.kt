/*
 * Stores the URI of a passport photo that loaded successfully in TAppRegmode.passport_photo. A
 * failed load is only logged.
 */
package ru.brivatec.ui.modes

import android.graphics.Bitmap
import android.util.Log
import android.view.View

import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

class PassportPhotoLoadingListener : SimpleImageLoadingListener() {
    override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
        // PassportPhotoLoadingListenerSecond writes this same field, so the load that finishes
        // last wins.
        TAppRegmode.passport_photo = imageUri
    }
    override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
        super.onLoadingFailed(imageUri, view, failReason)
        Log.d("*** ImageLoader ***", failReason.toString())
    }
}
