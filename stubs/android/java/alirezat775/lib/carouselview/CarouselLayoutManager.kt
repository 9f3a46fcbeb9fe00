// Stand-in for alirezat775 carousel-view's layout manager: a LinearLayoutManager that can shrink items by their distance from the centre and scrolls a target item to the centre.
package alirezat775.lib.carouselview

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * After each layout and scroll step, applyScale scales every child by its centre's distance from
 * the carousel's middle when scaling is on (1 there, 0.8 at half the extent or beyond), and sets
 * it back to 1 otherwise; smooth scrolls bring the target item to the centre.
 */
class CarouselLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    private var scale = false

    /** With scale on, an item shrinks towards 80 % as it moves half the carousel away from the centre. */
    fun scaleView(enable: Boolean) {
        scale = enable
        applyScale()
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        super.onLayoutChildren(recycler, state)
        applyScale()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        applyScale()
        return scrolled
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        applyScale()
        return scrolled
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int =
                (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                100f / displayMetrics.densityDpi
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    private fun applyScale() {
        val horizontal = orientation == HORIZONTAL
        val centre = (if (horizontal) width else height) / 2f
        for (i in 0 until childCount) {
            val child: View = getChildAt(i) ?: continue
            var factor = 1f
            if (scale && centre > 0) {
                val childCentre = if (horizontal) (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                                  else (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f
                val distance = minOf(1f, Math.abs(childCentre - centre) / centre)
                factor = 1f - 0.2f * distance
            }
            child.scaleX = factor
            child.scaleY = factor
        }
    }
}
