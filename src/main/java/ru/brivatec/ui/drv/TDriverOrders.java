package ru.brivatec.ui.drv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ru.brivatec.R;
import ru.brivatec.TApplication;
import ru.brivatec.areg.RegAuth;

/**
 * Driver start page: the balance line and three tabs. The indices are the ones the lists use for
 * ShowTab, HideTab and setTabBadge: 0 new orders (TDrvOrder1), 1 offers (TDrvOrder3, shown only
 * while it holds cards), 2 the driver's own orders (TDrvOrder2).
 */
public class TDriverOrders extends Fragment {

    public static TabHost mTabHost;
    public static TextView acc_balance;

    public static void ShowTab(int tabIndex) {
        mTabHost.getTabWidget().getChildAt(tabIndex).setVisibility(View.VISIBLE);
    }

    public static void HideTab(int tabIndex) {
        mTabHost.getTabWidget().getChildAt(tabIndex).setVisibility(View.GONE);
    }

    /**
     * A count of zero or below hides the badge.
     */
    public static void setTabBadge(int tabIndex, int tabCount) {
        TextView badge = (TextView) mTabHost.getTabWidget().getChildAt(tabIndex).findViewById(R.id.badgeText);
        if (tabCount <= 0) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setVisibility(View.VISIBLE);
            badge.setText(String.valueOf(tabCount));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tdriver_orders, container, false);

        // MainActivity rewrites the line from every app/news reply.
        acc_balance = (TextView) v.findViewById(R.id.acc_balance);
        acc_balance.setText("Баланс: " + TApplication.usrInfo.balance);

        mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        ViewPager pager = (ViewPager) v.findViewById(R.id.drv_pager);
        // All three lists stay created: TDrvOrder1 fills TDrvOrder3's list too.
        pager.setOffscreenPageLimit(2);

        RegAuth.TabsAdapter tabs = new RegAuth.TabsAdapter(getContext(), getChildFragmentManager(), mTabHost, pager);
        tabs.addTab(mTabHost.newTabSpec("orders").setIndicator(createTabView(inflater, "Заказы")), TDrvOrder1.class);
        tabs.addTab(mTabHost.newTabSpec("offers").setIndicator(createTabView(inflater, "Предложения")), TDrvOrder3.class);
        tabs.addTab(mTabHost.newTabSpec("my").setIndicator(createTabView(inflater, "Мои заказы")), TDrvOrder2.class);
        HideTab(1);
        return v;
    }

    @Override
    public void onDestroyView() {
        acc_balance = null;
        super.onDestroyView();
    }

    private static View createTabView(LayoutInflater inflater, String tabText) {
        View view = inflater.inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(tabText);
        return view;
    }
}
