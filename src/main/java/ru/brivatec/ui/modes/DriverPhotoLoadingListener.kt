/*
 * Stores the URI of a driver photo that loaded successfully in TAppRegmode.drv_photo. A failed
 * load is only logged, so drv_photo keeps its previous value.
 */
package ru.brivatec.ui.modes

import android.graphics.Bitmap
import android.util.Log
import android.view.View

import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

class DriverPhotoLoadingListener : SimpleImageLoadingListener() {
    override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
        TAppRegmode.drv_photo = imageUri
    }
    override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
        // The base handler runs first, then the failure reason is logged.
        super.onLoadingFailed(imageUri, view, failReason)
        Log.d("*** ImageLoader ***", failReason.toString())
    }
}
