// Stand-in for alirezat775 carousel-view's CarouselView: a RecyclerView that snaps the nearest item to its centre, and reports the centred position.
package alirezat775.lib.carouselview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class CarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
    }

    var listener: CarouselListener? = null

    /** The adapter position of the centred item, as of the last settled scroll. */
    var currentPosition = 0
        private set

    private val snapHelper = LinearSnapHelper()
    // A position asked for before any item was laid out; scrolled to after the next layout.
    private var pendingPosition = NO_POSITION

    init {
        snapHelper.attachToRecyclerView(this)
    }

    /** Scrolls smoothly until the item at position is centred. */
    fun scrollToCenter(position: Int) {
        if (position < 0 || position >= (adapter?.itemCount ?: 0)) return
        if (childCount == 0 || isLayoutRequested) {
            pendingPosition = position
            requestLayout()
        } else {
            smoothScrollToPosition(position)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val position = pendingPosition
        if (position != NO_POSITION && childCount > 0) {
            pendingPosition = NO_POSITION
            post { scrollToCenter(position) }
        }
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        listener?.onScroll(dx, dy)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != SCROLL_STATE_IDLE) return
        val manager = layoutManager ?: return
        val centred = snapHelper.findSnapView(manager) ?: return
        val position = getChildAdapterPosition(centred)
        if (position != NO_POSITION && position != currentPosition) {
            currentPosition = position
            listener?.onPositionChange(position)
        }
    }
}
