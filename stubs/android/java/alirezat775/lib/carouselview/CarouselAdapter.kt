// Stand-in for alirezat775 carousel-view's CarouselAdapter: a RecyclerView adapter over a list of CarouselModel, with add/remove and a full-width slider mode.
package alirezat775.lib.carouselview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class CarouselAdapter : RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder>() {

    companion object {
        const val REMOVE = 1
        const val ADD = 2
    }

    val items: MutableList<CarouselModel> = ArrayList()

    // In slider mode every item is as wide as the carousel, one page at a time.
    private var slider = false

    override fun getItemCount(): Int = items.size

    fun operation(item: CarouselModel, operation: Int) {
        when (operation) {
            ADD -> {
                items.add(item)
                notifyItemInserted(items.size - 1)
            }
            REMOVE -> {
                val index = items.indexOf(item)
                if (index >= 0) {
                    items.removeAt(index)
                    notifyItemRemoved(index)
                }
            }
        }
    }

    fun enableSlider(enable: Boolean) {
        if (slider == enable) return
        slider = enable
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CarouselViewHolder, position: Int, payloads: MutableList<Any>) {
        onBindViewHolder(holder, position)
        val params = holder.itemView.layoutParams ?: return
        if (holder.layoutWidth == null) holder.layoutWidth = params.width
        val width = if (slider) ViewGroup.LayoutParams.MATCH_PARENT else holder.layoutWidth!!
        if (params.width != width) {
            params.width = width
            holder.itemView.layoutParams = params
        }
    }

    open inner class CarouselViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The item's width as inflated, restored when slider mode is turned off.
        internal var layoutWidth: Int? = null
    }
}
