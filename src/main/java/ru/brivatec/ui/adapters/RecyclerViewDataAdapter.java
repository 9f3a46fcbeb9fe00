/*
 * Shows a vertical list of sections, each drawn either as a bare separator or as a header with a
 * title and a "more" button above a horizontal row of cards. For each non-empty section,
 * onBindViewHolder builds a new SectionListDataAdapter over that section's items and attaches it
 * to the row's inner RecyclerView, so the cards in every row are drawn by that adapter. The "more"
 * button passes the section's header id to TTabNewsList.showMore. The section list is kept as
 * given, and this adapter has no method that changes it.
 */
package ru.brivatec.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.brivatec.R;
import ru.brivatec.TTabNewsList;
import ru.brivatec.ui.adapters.models.SectionDataModel3;
import ru.brivatec.ui.adapters.models.SingleItemModel3;

public class RecyclerViewDataAdapter extends RecyclerView.Adapter<RecyclerViewDataAdapter.ItemRowHolder> {

    /**
     * Sections in display order, held by reference from the constructor; a null list makes
     * getItemCount report zero rows.
     */
    private ArrayList<SectionDataModel3> dataList;
    private Context mContext;

    public RecyclerViewDataAdapter(Context context, ArrayList<SectionDataModel3> dataList) {
        this.dataList = dataList;
        this.mContext = context;
    }


    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false, so the row gets the parent's layout params while RecyclerView
        // attaches the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dcard_list_item2, viewGroup, false);
        ItemRowHolder mh = new ItemRowHolder(v, dataList.get(i));
        return mh;
    }

    @Override
    public void onBindViewHolder(ItemRowHolder itemRowHolder, int i) {
        // An empty section shows only its separator, and no inner adapter or click listener is set
        // for it.
        if(dataList.get(i).getIsEmpty()) {
            itemRowHolder.section_separator.setVisibility(View.VISIBLE);
            itemRowHolder.section_header.setVisibility(View.GONE);
            itemRowHolder.recycler_view_list.setVisibility(View.GONE);
        }else {
            itemRowHolder.section_separator.setVisibility(View.GONE);
            itemRowHolder.section_header.setVisibility(View.VISIBLE);
            itemRowHolder.recycler_view_list.setVisibility(View.VISIBLE);

            final String sectionName = dataList.get(i).getHeaderTitle();
            final String cat_id = dataList.get(i).getHeaderId();

            ArrayList<SingleItemModel3> singleSectionItems = dataList.get(i).getAllItemsInSection();

            itemRowHolder.cat_id = cat_id;
            itemRowHolder.itemTitle.setText(sectionName);


            // A new inner adapter is built on every bind, so a recycled row shows the items of the
            // section now at position i rather than those it held before.
            SectionListDataAdapter itemListDataAdapter = new SectionListDataAdapter(mContext, singleSectionItems);

            itemRowHolder.recycler_view_list.setHasFixedSize(true);
            // Lays the cards out left to right, not reversed.
            itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
            // Scrolls of the inner list are not passed on to an enclosing scrolling parent.
            itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);

            // The listener is replaced on each bind and captures this bind's final cat_id, so a
            // recycled row opens the right section.
            itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    TTabNewsList.showMore(cat_id);

                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return (null != dataList ? dataList.size() : 0);
    }

    /**
     * Inner class that caches the row's child views found once at creation; onBindViewHolder sets
     * their contents and visibility.
     */
    public class ItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView itemTitle;
        protected RecyclerView recycler_view_list;
        protected TextView btnMore;
        protected RelativeLayout section_separator;
        protected RelativeLayout section_header;
        protected String cat_id;

        public ItemRowHolder(View view, SectionDataModel3 dataObj) {
            super(view);

            this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
            this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
            this.section_separator = (RelativeLayout) view.findViewById(R.id.section_separator);
            this.section_header = (RelativeLayout) view.findViewById(R.id.section_header);
            this.btnMore = (TextView) view.findViewById(R.id.btnMore);


        }

    }

}
