/*
 * Backs a ListView of transactions split into titled sections, using two row layouts: header rows
 * show only a title, and item rows show a name, a second name, a signed amount and a logo loaded
 * by Glide. Callers build the list by appending through addSectionHeaderItem and addItem in
 * display order. A header's position is recorded in sectionHeader when it is appended, and
 * getItemViewType looks positions up there to choose the layout. Clear empties the rows and the
 * header positions together. Every append or clear calls notifyDataSetChanged, so building n rows
 * one by one triggers n refreshes.
 */
package ru.brivatec.ui.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.TreeSet;

import ru.brivatec.R;
import ru.brivatec.ui.adapters.models.TransactionObject3;

public class SectionCustomAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    private ArrayList<TransactionObject3> mData = new ArrayList<TransactionObject3>();
    /**
     * Positions in mData of header rows; they stay correct because rows are only appended, and
     * Clear resets both collections at once.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
    /**
     * Each adapter keeps its own context, font and prefix, so a newer adapter changes none of an
     * earlier one's.
     */
    private Context context;
    private Typeface face;
    private AssetManager assetManager;
    private String prefix = "";

    private LayoutInflater mInflater;

    public SectionCustomAdapter(Context _context, String _prefix) {
        context = _context;
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefix = _prefix;
        assetManager = context.getAssets();
        // The font is read from the app's assets once per adapter and reused for every amount row
        // that needs it.
        face = Typeface.createFromAsset(assetManager, "fonts/rouble2.ttf");

    }


    public void Clear(){
        mData.clear();
        sectionHeader.clear();
        notifyDataSetChanged();
    }

    public void addItem(final TransactionObject3 item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final TransactionObject3 item) {
        mData.add(item);
        // The new row's index is recorded. For example, appending a header, two items, then a
        // header gives sectionHeader {0, 3}.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Declaring two types makes ListView reuse a convertView only for a row of the same type,
        // which the casted tag holder below relies on.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public TransactionObject3 getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a row across Clear and rebuilding.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int rowType = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();

            switch (rowType) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.row_item2, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.uh_txt1);
                    holder.txt2 = (TextView) convertView.findViewById(R.id.uh_txt2);
                    holder.logo = (ImageView) convertView.findViewById(R.id.uh_img1);
                    holder.txtValue = (TextView) convertView.findViewById(R.id.uh_txt3);
                    break;
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.header_item, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.textSeparator);
                    break;
            }
            // The holder is stored on the view so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        switch (rowType) {
            case TYPE_ITEM:

                holder.textView.setText(mData.get(position).gettName());

                String mPrefix = prefix;

                // For this one escaped prefix, a different escaped symbol is shown after the
                // amount; any other prefix is used unchanged.
                if(prefix.equals("\u0420.")) mPrefix = "\u20bd";

                final double amount  = mData.get(position).getAmount();
                // Only amounts above zero get a plus sign and the colour; with prefix "$", 150.0
                // shows "+150.0$", while -20.5 shows "-20.5$" and 0.0 shows "0.0$" in black.
                if(amount > 0){
                    holder.txtValue.setText("+" + amount + mPrefix);
                    holder.txtValue.setTextColor(Color.parseColor("#499C54"));
                }else {
                    holder.txtValue.setText(amount + mPrefix);
                    holder.txtValue.setTextColor(Color.parseColor("#000000"));
                }

                // The asset font is applied only in the same prefix case in which the symbol is
                // swapped.
                if(prefix.equals("\u0420.")) holder.txtValue.setTypeface(face);

                holder.txt2.setText(mData.get(position).getoName());

                // The logo is loaded on each bind, and DiskCacheStrategy.ALL keeps both the source
                // and the resized image on disk so later binds load faster.
                Glide.with(context)
                        .load(mData.get(position).getLogo())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .into(holder.logo);

                break;

            case TYPE_HEADER:
                // Header rows use the same name getter as item rows for their title.
                holder.textView.setText(mData.get(position).gettName());
                break;

        }

        return convertView;
    }


    /**
     * Header rows fill only textView, and the other fields stay null for them.
     */
    public static class ViewHolder {
        public TextView textView;
        public ImageView logo;
        public TextView txt2;
        public TextView txtValue;
    }

}
