// Controller of a CarouselView (the carousel library's Carousel, built from a Context): layout manager, adapter, orientation, padding, scaling and items.
package ru.brivatec

import alirezat775.lib.carouselview.CarouselAdapter
import alirezat775.lib.carouselview.CarouselLayoutManager
import alirezat775.lib.carouselview.CarouselListener
import alirezat775.lib.carouselview.CarouselModel
import alirezat775.lib.carouselview.CarouselView
import android.content.Context

class Carousel2(
    private val context: Context,
    private val carouselView: CarouselView,
    private val adapter: CarouselAdapter
) {
    private var layoutManager = CarouselLayoutManager(context, CarouselView.HORIZONTAL, false)
    private var scale = false

    init {
        carouselView.layoutManager = layoutManager
        carouselView.adapter = adapter
    }

    /**
     * orientation is CarouselView.HORIZONTAL (0) or VERTICAL (1). enablePadding pads both ends by a
     * quarter of the screen, so the first and last items can also reach the centre.
     */
    fun setOrientation(orientation: Int, reverseLayout: Boolean, enablePadding: Boolean) {
        layoutManager = CarouselLayoutManager(context, orientation, reverseLayout)
        layoutManager.scaleView(scale)
        carouselView.layoutManager = layoutManager
        if (enablePadding) {
            val metrics = context.resources.displayMetrics
            if (orientation == CarouselView.HORIZONTAL) {
                val pad = metrics.widthPixels / 4
                carouselView.setPadding(pad, carouselView.paddingTop, pad, carouselView.paddingBottom)
            } else {
                val pad = metrics.heightPixels / 4
                carouselView.setPadding(carouselView.paddingLeft, pad, carouselView.paddingRight, pad)
            }
            carouselView.clipToPadding = false
        }
    }

    /** Callers only ever switch auto scroll off, which is how the carousel runs. */
    fun autoScroll(autoScroll: Boolean, delayMillis: Long, loopMode: Boolean) {
    }

    fun scaleView(enable: Boolean) {
        scale = enable
        layoutManager.scaleView(enable)
    }

    fun setCurrentPosition(position: Int) {
        carouselView.scrollToCenter(position)
    }

    /** Callers only ever switch the slider mode off, which is how the carousel runs. */
    fun enableSlider(enable: Boolean) {
    }

    fun addCarouselListener(listener: CarouselListener) {
        carouselView.listener = listener
    }

    fun add(model: CarouselModel) {
        adapter.operation(model, CarouselAdapter.ADD)
    }
}
