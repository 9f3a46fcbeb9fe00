/*
 * Backs a carousel list with two kinds of rows. Items that are EmptySampleModel get a holder that
 * shows only a text, and every other item is cast to SampleModel and shown with a title, two
 * descriptions, a price and an optional image loaded by Glide. getItemViewType picks the kind from
 * the item at a position, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills it in. Taps on a normal card pass that card's SampleModel to the listener held in onClick.
 */
package ru.brivatec

import alirezat775.lib.carouselview.CarouselAdapter
import android.content.res.AssetManager
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class SampleCarouselAdapter : CarouselAdapter() {

    interface OnClick {
        fun click(model: SampleModel)
    }

    /**
     * Stays null until a listener is assigned, and while it is null taps on cards do nothing.
     */
    var onClick: OnClick? = null

    fun setOnClickListener(onClick: OnClick?) {
        this.onClick = onClick
    }

    private val NORMAL_ITEM = 1
    private var EMPTY_ITEM = 0

    /**
     * Evaluated when the adapter is constructed, so MainActivity.c is read at that moment.
     */
    val assetManager: AssetManager = MainActivity.c.getAssets()
    val face: Typeface = Typeface.createFromAsset(assetManager, "fonts/rouble.otf")

    /**
     * Any item that is not an EmptySampleModel counts as normal, so it must be a SampleModel or
     * the cast in onBindViewHolder fails.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position] is EmptySampleModel) EMPTY_ITEM else NORMAL_ITEM;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)



        // Every view type other than NORMAL_ITEM gets the empty layout.
        if (viewType == NORMAL_ITEM) {
            val view = inflater.inflate(R.layout.item_carousel, parent, false)
            vh = MyViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_empty_carousel, parent, false)
            vh = EmptyMyViewHolder(view)
        }

        return vh as CarouselViewHolder
    }

    private var vh : CarouselViewHolder? = null

    override fun onBindViewHolder(holder: CarouselViewHolder, position: Int) {
        if (holder is MyViewHolder) {
            vh = holder
            val sampleModel: SampleModel = items[position] as SampleModel
            (vh as MyViewHolder).title.text = sampleModel.title
            (vh as MyViewHolder).descr.text = sampleModel.descr
            (vh as MyViewHolder).descr2.text = sampleModel.descr2
            (vh as MyViewHolder).price.text = sampleModel.price
            // An empty imageURL sets the image to GONE, so it takes no space and the card closes
            // up around it.
            if (sampleModel.imageURL.length > 0) {
                // A recycled holder may have had its image hidden
                (vh as MyViewHolder).img.setVisibility(View.VISIBLE)
                // The disk cache is skipped, so a rebind loads the image again unless Glide's
                // memory cache still holds it. A failed load shows ic_empty.
                Glide.with(MainActivity.c)
                    .load(sampleModel.imageURL)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.ic_empty)
                    .into(
                        (vh as MyViewHolder)
                            .img
                    )
            } else (vh as MyViewHolder).img.setVisibility(View.GONE)
        } else {
            // Any holder that is not a MyViewHolder is treated as an EmptyMyViewHolder, and its
            // item must be an EmptySampleModel.
            vh = holder
            val emptySampleModel: EmptySampleModel =
                items[position] as EmptySampleModel
            (vh as EmptyMyViewHolder).titleEmpty.text = emptySampleModel.text
        }
    }


    inner class MyViewHolder(itemView: View) :
        CarouselViewHolder(itemView) {
        var title: TextView
        var descr: TextView
        var descr2: TextView
        var price: TextView
        var img: ImageView
        var itemView: View
        var tvNext: Button

        init {
            title = itemView.findViewById(R.id.tvTitle)
            descr = itemView.findViewById(R.id.tvDescr)
            descr2 = itemView.findViewById(R.id.tvDescr2)
            price = itemView.findViewById(R.id.tvPrice)
            img = itemView.findViewById(R.id.tvImg)
            // This field holds the child view with id itemView. The bare itemView in this init
            // block is the constructor's root view, so the listener below is set on the whole
            // card.
            this.itemView = itemView.findViewById(R.id.itemView)
            tvNext = itemView.findViewById(R.id.tvNext)
            // Listeners are set once per holder, so the item is looked up by the holder's current
            // position at click time, not the position it was first bound at. While the list is
            // being changed the holder has no position, and the tap is ignored.
            val holder: CarouselViewHolder = this@MyViewHolder
            title.setOnClickListener { view: View? ->
                if (holder.adapterPosition != RecyclerView.NO_POSITION) onClick?.click(items[holder.adapterPosition] as SampleModel)
            }
            itemView.setOnClickListener { view:View? ->
                if (holder.adapterPosition != RecyclerView.NO_POSITION) onClick?.click(items[holder.adapterPosition] as SampleModel)
            }
            tvNext.setOnClickListener { view: View? ->
                if (holder.adapterPosition != RecyclerView.NO_POSITION) onClick?.click(items[holder.adapterPosition] as SampleModel)
            }
        }
    }

    /**
     * Holder for placeholder rows. It sets no click listener, so taps on it never reach onClick.
     */
    inner class EmptyMyViewHolder(itemView: View) :
        CarouselViewHolder(itemView) {
        var titleEmpty: TextView

        init {
            titleEmpty = itemView.findViewById(R.id.item_empty_text)
        }
    }


}
