package ru.brivatec.ui.modes

import android.graphics.Bitmap
import android.util.Log
import android.view.View

import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

class UdpImageLoadingListener : SimpleImageLoadingListener() {
    override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
        // The key is udp_img_idx as read when loading finishes, not when it started, so each index
        // keeps only its latest URI.
        TAppRegmode.regform_flds_links.remove(TAppRegmode.udp_img_idx.toString())
        TAppRegmode.regform_flds_links[TAppRegmode.udp_img_idx.toString()] = imageUri
    }
    override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
        super.onLoadingFailed(imageUri, view, failReason)
        Log.d("*** ImageLoader ***", failReason.toString())
    }
}
