package ru.brivatec;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TabHost;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import ru.brivatec.ui.cli.TClientOrders;

/**
 * Chat: tab 0 lists the dialogs (TMsg_tab1_inet), tab 1 shows the messages of the dialog picked
 * there (TMsg_tab2_inet), with the partner's name as the tab title.
 */
public class TMessenger extends FragmentActivity {

    public static TabHost mTabHost;
    public static Activity form;
    /**
     * True until the first dialog-list load, which alone shows a progress dialog.
     */
    public static boolean first_progress = true;
    /**
     * 1 opens the first listed dialog (the dispatcher's) as soon as the list arrives.
     */
    public static int show_dialog_disp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main);
        form = this;
        first_progress = true;
        // A client talks only to the dispatcher, so his chat opens straight away.
        show_dialog_disp = (TApplication.auth_mode.equals("") || TApplication.auth_mode.equals("client")) ? 1 : 0;

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setOffscreenPageLimit(1);

        TClientOrders.TabsAdapter mTabsAdapter = new TClientOrders.TabsAdapter(this, mTabHost, mViewPager);
        mTabsAdapter.addTab(mTabHost.newTabSpec("dlgs").setIndicator("Диалоги"), TMsg_tab1_inet.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("msgs").setIndicator("Сообщения"), TMsg_tab2_inet.class, null);
        TClientOrders.setTabColor(mTabHost);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // From the messages, Back returns to the dialog list first.
        if (mTabHost.getCurrentTab() == 1) {
            mTabHost.setCurrentTab(0);
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
