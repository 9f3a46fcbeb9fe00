package ru.brivatec.ui.modes

import android.graphics.Bitmap
import android.util.Log
import android.view.View

import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

class UdpImageLoadingListener : SimpleImageLoadingListener() {
    // The field that asked for the load, kept even when another field is picked before it finishes
    private val idx = TAppRegmode.udp_img_idx.toString()

    override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
        // The key is udp_img_idx as read when the load was asked for, so each index keeps only
        // its latest URI.
        TAppRegmode.regform_flds_links.remove(idx)
        TAppRegmode.regform_flds_links[idx] = imageUri
    }
    override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
        super.onLoadingFailed(imageUri, view, failReason)
        Log.d("*** ImageLoader ***", failReason.toString())
    }
}
