/*
 * Each section row is bound in two steps: the outer adapter fills the header and then gives the
 * row's nested list its own horizontal adapter over that section's entries. The inner adapter
 * fills each entry's name and loads its logo from a URL. Both holders look their views up once,
 * when the row view is inflated. The context passed to the constructor is used for the horizontal
 * layout managers and for image loading.
 */
package ru.brivatec.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import ru.brivatec.R;
import ru.brivatec.models.SectionDataModel;
import ru.brivatec.models.SingleItemModel;

/**
 * Vertical list of market sections: each row is the section title over a horizontal list of its
 * entries (logo and name). The list is held by reference, so callers refill it and notify.
 */
public class RecyclerViewDataAdapter extends RecyclerView.Adapter<RecyclerViewDataAdapter.ItemRowHolder> {

    /**
     * Not copied, so changes the caller makes show up only after the adapter is notified; a null
     * list is shown as zero rows.
     */
    private ArrayList<SectionDataModel> dataList;
    private Context mContext;

    public RecyclerViewDataAdapter(Context context, ArrayList<SectionDataModel> dataList) {
        this.dataList = dataList;
        this.mContext = context;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dcard_list_item2, viewGroup, false);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder holder, int i) {
        SectionDataModel section = dataList.get(i);
        // Set on every bind, so each row shows the header and never the separator or the "more"
        // button, whatever the inflated layout holds.
        holder.section_separator.setVisibility(View.GONE);
        holder.section_header.setVisibility(View.VISIBLE);
        holder.btnMore.setVisibility(View.GONE);
        holder.itemTitle.setText(section.getHeaderTitle());

        holder.recycler_view_list.setHasFixedSize(true);
        // A fresh layout manager and adapter are built on each bind, so a recycled row shows only
        // the entries of section i.
        holder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        holder.recycler_view_list.setAdapter(new ItemListAdapter(section.getAllItemsInSection()));
        // Keeps the horizontal inner list out of nested scrolling with the outer vertical list.
        holder.recycler_view_list.setNestedScrollingEnabled(false);
    }

    @Override
    public int getItemCount() {
        return (null != dataList ? dataList.size() : 0);
    }

    public class ItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView itemTitle;
        protected RecyclerView recycler_view_list;
        protected TextView btnMore;
        protected View section_separator;
        protected View section_header;

        public ItemRowHolder(View view) {
            super(view);
            this.itemTitle = view.findViewById(R.id.itemTitle);
            this.recycler_view_list = view.findViewById(R.id.recycler_view_list);
            this.section_separator = view.findViewById(R.id.section_separator);
            this.section_header = view.findViewById(R.id.section_header);
            this.btnMore = view.findViewById(R.id.btnMore);
        }
    }

    /** Horizontal list of one section's entries. */
    class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemHolder> {

        /**
         * The section's own list, held by reference like dataList.
         */
        private ArrayList<SingleItemModel> itemsList;

        ItemListAdapter(ArrayList<SingleItemModel> itemsList) {
            this.itemsList = itemsList;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dcard_list_single2, viewGroup, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int i) {
            SingleItemModel item = itemsList.get(i);
            holder.section_separator.setVisibility(View.GONE);
            // Entries never show their menu button or separator here.
            holder.menu_bt.setVisibility(View.GONE);
            holder.tvTitle.setText(item.getName());
            // DiskCacheStrategy.ALL keeps both the downloaded and the cropped image on disk. A
            // failed or missing logo URL shows the nocar drawable instead.
            Glide.with(mContext)
                    .load(item.getLogo())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.nocar)
                    .centerCrop()
                    .into(holder.itemImage);
        }

        @Override
        public int getItemCount() {
            // A null entry list counts as an empty section.
            return (null != itemsList ? itemsList.size() : 0);
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            TextView tvTitle;
            ImageView itemImage;
            View menu_bt;
            View section_separator;

            ItemHolder(View view) {
                super(view);
                this.tvTitle = view.findViewById(R.id.tvTitle);
                this.itemImage = view.findViewById(R.id.itemImage);
                this.menu_bt = view.findViewById(R.id.menu_bt);
                this.section_separator = view.findViewById(R.id.section_separator);
            }
        }
    }
}
