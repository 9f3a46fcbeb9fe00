// Stand-in for the androidhive sliding-menu tutorial's NavDrawerListAdapter: drawer rows of icon and title, the "msg" entry with the count of new messages.
package info.androidhive.slidingmenu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.androidhive.slidingmenu.model.NavDrawerItem;
import ru.brivatec.TApplication;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public NavDrawerItem getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = convertView != null ? (Row) convertView.getTag() : new Row(context);
        NavDrawerItem item = navDrawerItems.get(position);
        row.icon.setImageResource(item.getIcon());
        row.title.setText(item.getTitle());
        // The count is read on every bind, so notifyDataSetChanged after TApplication.new_msgs changes shows it.
        int count = item.getId().equals("msg") ? TApplication.new_msgs : 0;
        row.counter.setText(String.valueOf(count));
        row.counter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        return row.view;
    }

    // Row built in code: icon, title, counter.
    private static class Row {
        final LinearLayout view;
        final ImageView icon;
        final TextView title;
        final TextView counter;

        Row(Context context) {
            int pad = dp(context, 12);
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(dp(context, 16), pad, dp(context, 16), pad);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            icon = new ImageView(context);
            view.addView(icon, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));

            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setPadding(dp(context, 16), 0, 0, 0);
            view.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            counter = new TextView(context);
            counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            counter.setTextColor(Color.WHITE);
            counter.setBackgroundColor(Color.parseColor("#DE5448"));
            counter.setPadding(dp(context, 6), dp(context, 2), dp(context, 6), dp(context, 2));
            view.addView(counter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.setTag(this);
        }

        private static int dp(Context context, int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
