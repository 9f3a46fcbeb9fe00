/*
 * Binds one section's cards into a horizontal RecyclerView, and RecyclerViewDataAdapter creates
 * one of these for each section on every bind. Each SingleItemModel3 becomes either a bare
 * separator, when its height field is zero, or a card whose panel is sized in dp from the model. A
 * card is filled with three HTML-formatted text lines and an image loaded by Glide. Tapping a card
 * passes the model's driver id to TTabNewsList.showDrv. The item list is kept as given and read by
 * position, and the adapter never changes it.
 */
package ru.brivatec.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import ru.brivatec.R;
import ru.brivatec.TApplication;
import ru.brivatec.TTabNewsList;
import ru.brivatec.ui.adapters.models.SingleItemModel3;

public class SectionListDataAdapter extends RecyclerView.Adapter<SectionListDataAdapter.SingleItemRowHolder> {

    private ArrayList<SingleItemModel3> itemsList;
    private Context mContext;

    public SectionListDataAdapter(Context context, ArrayList<SingleItemModel3> itemsList) {
        this.itemsList = itemsList;
        this.mContext = context;
    }

    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dcard_list_single2, null);
        SingleItemModel3 singleItem = itemsList.get(i);
        SingleItemRowHolder mh = new SingleItemRowHolder(v, singleItem);

        return mh;
    }

    @Override
    public void onBindViewHolder(final SingleItemRowHolder holder, int i) {
        // The item is final so the click listener made below captures the item bound here.
        final SingleItemModel3 singleItem = itemsList.get(i);

        // A height of zero marks a separator item, and such items get no size, text, image or
        // click listener.
        if(singleItem.getCh() == 0){
            holder.section_separator.setVisibility(View.VISIBLE);
            holder.item_card.setVisibility(View.GONE);
        }else {
            holder.section_separator.setVisibility(View.GONE);
            holder.item_card.setVisibility(View.VISIBLE);

            // The existing params object is changed and then set again so the panel requests a new
            // layout. A width of zero or less keeps the width the panel already has, while the
            // height always comes from the nonzero height field.
            ViewGroup.LayoutParams params = holder.cpanel.getLayoutParams();
            if(singleItem.getCw() > 0)
                params.width = (int) TApplication.dpToPx(mContext, singleItem.getCw());
            params.height = (int) TApplication.dpToPx(mContext, singleItem.getCh());
            holder.cpanel.setLayoutParams(params);

            // The two-argument Html.fromHtml exists only from API 24, so older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.tvTitle.setText(Html.fromHtml(singleItem.getCnt1(), Html.FROM_HTML_MODE_COMPACT));
                holder.tvTitle2.setText(Html.fromHtml(singleItem.getCnt2(), Html.FROM_HTML_MODE_COMPACT));
                holder.tvTitle3.setText(Html.fromHtml(singleItem.getCnt3(), Html.FROM_HTML_MODE_COMPACT));
            }else {
                holder.tvTitle.setText(Html.fromHtml(singleItem.getCnt1()));
                holder.tvTitle2.setText(Html.fromHtml(singleItem.getCnt2()));
                holder.tvTitle3.setText(Html.fromHtml(singleItem.getCnt3()));
            }

            // The menu button is hidden on every bound card.
            holder.menu_bt.setVisibility(View.GONE);

            holder.driver_id = singleItem.getDriverId();

            // If the image fails to load, the nocar drawable is shown instead; centerCrop fills
            // the view and trims any overflow.
            Glide.with(mContext)
                    .load(singleItem.getUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.nocar)
                    .centerCrop()
                    .into(holder.itemImage);

            // The listener is replaced on each bind, so a recycled card opens the driver of the
            // item it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    TTabNewsList.showDrv(singleItem.getDriverId());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero cards instead of failing.
        return (null != itemsList ? itemsList.size() : 0);
    }


    /**
     * Non-static so the popup can use the adapter's mContext.
     */
    public class SingleItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView tvTitle;
        protected TextView tvTitle2;
        protected TextView tvTitle3;
        protected ImageView itemImage;
        protected String driver_id;
        protected ImageButton menu_bt;
        protected RelativeLayout cpanel;
        protected CardView item_card;
        protected RelativeLayout section_separator;

        public SingleItemRowHolder(View view, SingleItemModel3 singleItem) {
            super(view);

            this.item_card = (CardView) view.findViewById(R.id.item_card);
            this.section_separator = (RelativeLayout) view.findViewById(R.id.section_separator);

            this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            this.tvTitle2 = (TextView) view.findViewById(R.id.tvTitle2);
            this.tvTitle3 = (TextView) view.findViewById(R.id.tvTitle3);
            this.menu_bt = (ImageButton) view.findViewById(R.id.menu_bt);
            this.itemImage = (ImageView) view.findViewById(R.id.itemImage);
            this.cpanel = (RelativeLayout) view.findViewById(R.id.cpanel);

            // Set once when the holder is created, not on each bind.
            menu_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    PopupMenu popup = new PopupMenu(mContext, view);

                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_game_manager, popup.getMenu());

                    // Menu items have no actions; every click is consumed
                    popup.setOnMenuItemClickListener(item -> true);
                    popup.show();
                }
            });

        }

    }

}
