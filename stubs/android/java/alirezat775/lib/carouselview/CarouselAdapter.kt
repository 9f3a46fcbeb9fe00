// Stand-in for alirezat775 carousel-view's CarouselAdapter: a RecyclerView adapter over a list of CarouselModel that items are added to.
package alirezat775.lib.carouselview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class CarouselAdapter : RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder>() {

    companion object {
        const val ADD = 2
    }

    val items: MutableList<CarouselModel> = ArrayList()

    override fun getItemCount(): Int = items.size

    fun operation(item: CarouselModel, operation: Int) {
        if (operation == ADD) {
            items.add(item)
            notifyItemInserted(items.size - 1)
        }
    }

    open inner class CarouselViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
