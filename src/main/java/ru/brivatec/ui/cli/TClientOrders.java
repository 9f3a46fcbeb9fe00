/*
 * Shows a client's orders in three swipeable tabs and refreshes all three lists every 10 seconds.
 * It also keeps a reusable "driver is waiting" notification that opens the order screen. The
 * ViewPager and TabHost are kept in step by TabsAdapter: a swipe selects and recolors the matching
 * tab, and a tap on a tab moves the pager. onCreate fills static fields (c, actv, mTabHost,
 * ad_notify) that the static helpers use, so ShowTab, setTabBadge, driverHere, closeForm, GoCall
 * and ShowOK need an onCreate to have run first. The timer is started in onCreate and cancelled in
 * onDestroy.
 */
package ru.brivatec.ui.cli;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import ru.brivatec.MainActivity;
import ru.brivatec.MyAlertDialog;
import ru.brivatec.R;
import ru.brivatec.TApplication;
import ru.brivatec.ui.order.TOrder;

public class TClientOrders extends FragmentActivity {
    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    private Timer timer;

    /**
     * Static, so values persist across activity instances and are shared with any class in the
     * package.
     */
    static HashMap<String, String> card = new HashMap<String, String>();
    public static Context c;
    public static FragmentActivity actv;
    public static View v;
    public static AlertDialog dlg;
    static MyAlertDialog ad_notify;
    /**
     * A nonzero value stops the next cancel of the notification from reopening it; onCancel resets
     * it to 0, so it suppresses only one reopen.
     */
    public static int ad_notify_close;
    // static parameters
    static double coord_lat, coord_lon;
    /**
     * Phone number used by GoCall; zero or negative means no number, and GoCall then only shows a
     * toast.
     */
    static long tel;
    static String p_id = "0";
    public static TabHost mTabHost;

    /**
     * Finishes whichever activity last ran onCreate, because c is overwritten each time.
     */
    public static void closeForm(){
        ((Activity) c).finish();
    }

    /**
     * Tab indexes follow the order of addTab calls in onCreate: 0 active, 1 offers, 2 archive.
     */
    public static void  ShowTab(Integer tabIndex)
    {
        mTabHost.getTabWidget().getChildAt(tabIndex).setVisibility(View.VISIBLE);
    }

    public static void  HideTab(Integer tabIndex)
    {
        mTabHost.getTabWidget().getChildAt(tabIndex).setVisibility(View.GONE);
    }

    /**
     * A count of 0 or less hides the badge; a count of 3 shows "3". A null count throws
     * NullPointerException when it is unboxed for the comparison.
     */
    public static void setTabBadge(Integer tabIndex, Integer tabCount){
        TextView badge = (TextView) mTabHost.getTabWidget().getChildAt(tabIndex).findViewById(R.id.badgeText);
        if (tabCount<=0){
            badge.setVisibility(View.GONE);
        }else{
            badge.setVisibility(View.VISIBLE);
            badge.setText(String.valueOf(tabCount));
        }
    }

    @Override
    public void onBackPressed() {
        mViewPager.setOffscreenPageLimit( 0);
        finish();   //если нажимаем кнопку Назад - удаляем форму, чтобы на нее вернулись с помощью Intent
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any auth_mode other than "client" gets the alternative layout; both layouts must contain
        // the tabhost, the pager and the badge and tab-text views that later code looks up.
        if (!TApplication.auth_mode.equals("client")) {
            setContentView(R.layout.fragment_main2);
        }else{
            setContentView(R.layout.fragment_main);
        }
        c = this;
        actv =this;
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.setOffscreenPageLimit(2);

        // The adapter registers itself as the tab-change and page-change listener, so tabs must be
        // added through it and not straight to mTabHost.
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
        View tabActive = createTabView(c, "Активные");
        View tabOffers = createTabView(c, "Предложения");
        View tabArchive = createTabView(c, "Архив");

        // The order of these calls fixes both the tab index and the pager position of each list,
        // which ShowTab, HideTab and setTabBadge rely on.
        mTabsAdapter.addTab(mTabHost.newTabSpec("one").setIndicator(tabActive), TCliOrder1.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("two").setIndicator(tabOffers), TCliOrder3.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec("two").setIndicator(tabArchive), TCliOrder2.class, null);

        // These three lines assume exactly three tabs exist; getChildAt returns null for a missing
        // index and the height lookup would then throw.
        mTabHost.getTabWidget().getChildAt(0).getLayoutParams().height = TApplication.dpToPx(c, 40);
        mTabHost.getTabWidget().getChildAt(1).getLayoutParams().height = TApplication.dpToPx(c, 40);
        mTabHost.getTabWidget().getChildAt(2).getLayoutParams().height = TApplication.dpToPx(c, 40);
        TextView archiveTabText = (TextView) mTabHost.getTabWidget().getChildAt(2).findViewById(R.id.tabsText);
        archiveTabText.setTextSize(13);

        // Colors the tabs once before any page change, so the first tab starts out white and the
        // others yellow.
        this.setTabColor(mTabHost);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
/*
        Для обновления данных запускаем таймер, который периодически обновляет списки во всех вкладках
*/
        TimerTask t = new TimerTask() {
            // handler создаётся в основном потоке, чтобы обновлять интерфейс из таймера
            Handler h = new Handler();

            @Override
            public void run() {
                h.post(doUpdateGUI);
            }

            private Runnable doUpdateGUI = new Runnable() {
                public void run() {
                    // Each list is refreshed only once its view field is set, which happens after
                    // that page's view has been built.
                    if (TCliOrder1.v != null) TCliOrder1.refreshList();
                    if (TCliOrder2.view != null) TCliOrder2.refreshPList(c);
                    if (TCliOrder3.view != null) TCliOrder3.refreshPList(c);
                    // если защитимся, что значение != null, приложение не будет падать,
                    // когда view еще не создана
                }
            };
        };
        // будет вызывать run каждые 10 секунд
        timer = new Timer();
        // No initial delay and a 10 000 ms period, so the first refresh is posted right after
        // onCreate.
        timer.schedule(t, 0, 10000);
        // One builder is reused for every notification; driverHere changes only its tag, so all
        // the dialogs it shows share these buttons and listeners.
        ad_notify = new MyAlertDialog(c);
        ad_notify.setTag("");
        ad_notify.setMessage("Водитель ожидает на адресе!");
        ad_notify
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the order screen for the tagged order with "ost" set to "4".
                        String _id = (String) ad_notify.getTag();
                        dialog.dismiss();
                        Intent intent = new Intent(c, TOrder.class);
                        intent.putExtra("oid", _id);
                        intent.putExtra("ost", "4");
                        c.startActivity(intent);
                    }
                });
        ad_notify
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //After cancel:
                        String _id = (String) ad_notify.getTag();
                        dialog.dismiss();
                        // With a nonempty tag and the flag at 0, a cancel (for example the Back
                        // key) shows the same notification again, so the user has to press OK to
                        // get rid of it.
                        if ((_id.length() > 0)&&(ad_notify_close==0)){ //если 1, значит мы были внутри формы и спокойно себе закрыли TOrder: для закрытия формы программным методом обязательно используем метод ad_notify_close
                            driverHere(_id);
                        }
                        ad_notify_close=0;
                    }
                });
        // Another screen can start this activity with "_id4" set to an order id to show the
        // notification at once.
        if ((getIntent().hasExtra("_id4"))&&(ad_notify_close==0)) { //если 1, значит мы были внутри формы и спокойно себе закрыли TOrder: для закрытия формы программным методом обязательно используем метод ad_notify_close
            driverHere(getIntent().getStringExtra("_id4"));
        }
    }

    @Override
    protected void onDestroy() {
        // Without this the timer thread would keep posting refreshes after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * The context argument is not used; inflation goes through MainActivity.inflater, which must
     * already be set.
     */
    private static View createTabView(Context context, String tabText) {
        View view = MainActivity.inflater.inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(tabText);
        return view;
    }

    public static void driverHere(String orderId){
        // The order id is kept as the dialog tag and read back by both listeners.
        ad_notify.setTag(orderId);
        // create() builds a new dialog on each call; dlg keeps only the most recent one.
        dlg = ad_notify.create();
        dlg.setTitle("Уведомление");
        dlg.setIcon(R.drawable.truck32);
        dlg.show();
    }

    /**
     * The pager holds the fragments; the TabHost supplies only the tab strip, and each tab's
     * content is an empty view.
     */
    public static class TabsAdapter extends FragmentPagerAdapter  implements TabHost.OnTabChangeListener,
            ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        /**
         * Position i in this list matches tab index i in mTabHost because addTab appends to both
         * in the same call.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }

        }

        /**
         * Gives the TabHost a zero-size view for each tab, since the real content is shown by the
         * pager.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            // Tells the pager that the page count has grown, so the new page can be shown.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // Builds a new fragment from the stored class name and arguments; the tabs in onCreate
            // pass null arguments.
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            // Blocks focus for the tab widget's children while the tab switches, so the tab strip
            // does not pull focus away from the page the user has swiped to; the previous setting
            // is then restored.
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
            setTabColor(mTabHost);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabChanged(String tabId) {
            int position = mTabHost.getCurrentTab();
            // A tap on a tab moves the pager; that in turn calls onPageSelected, which recolors
            // the tabs.
            mViewPager.setCurrentItem(position);
        }
    }

    /**
     * Scales by horizontal dpi against the 160 baseline: with xdpi 320 the factor is 2, so 90 px
     * gives 45.
     */
    public  int pxToDp(int px) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    /**
     * Takes seconds since the epoch, or 0 for the current time, and returns {year, zero-based
     * month, day of month} in the default time zone. For example, 86400 becomes 86 400 000 ms,
     * which in UTC gives {1970, 0, 2}.
     */
    public static int[] LongToDate(long usdate){
        int[] rdate = {0, 0, 0};
        Calendar calendar = Calendar.getInstance();

        long unitTimestamp=0;
        if (usdate==0) {
            unitTimestamp = System.currentTimeMillis();
        }else{
            unitTimestamp = usdate * 1000;
        }
        try {
            calendar.setTimeInMillis(unitTimestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        rdate[0]= calendar.get(calendar.YEAR);
        rdate[1]= calendar.get(calendar.MONTH);
        rdate[2]= calendar.get(calendar.DATE);
        return rdate;
    }

    /**
     * Paints every tab pale yellow and then the current one white; it runs on each page change, so
     * only one tab is ever white.
     */
    public static void setTabColor(TabHost tabhost) {
        for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
            tabhost.getTabWidget().getChildAt(i)
                    .setBackgroundColor
                            (Color.parseColor("#FFfae9af")); //unselected
        }
        tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab())
                .setBackgroundColor(Color.parseColor("#FFFFFFFF")); // selected
    }

    public void postClose(View view) { //если Отмена
        finish();   //если нажимаем кнопку Назад - удаляем форму, чтобы на нее вернулись с помощью Intent
    }

    /**
     * With tel 12345 the call URI is "tel:+12345". Without the CALL_PHONE permission the method
     * returns without any message, and a missing dialer app shows the pview_txt5 toast.
     */
    public static void GoCall(View v) {
        if (tel > 0) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:+" + tel));
                if ( ActivityCompat.checkSelfPermission(c,  Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                c.startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(c, c.getString(R.string.pview_txt5), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(c, c.getString(R.string.pview_txt6), Toast.LENGTH_SHORT).show();
        }
    }

    public void KillPost(View v) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_client_index, menu);
        // The late-timer item is shown only when _atimer is non-empty and not exactly "-".
        if ((MainActivity._atimer.length() > 0)&&(!MainActivity._atimer.equals("-"))) {
            TextView counter = (TextView) menu.findItem(R.id.atimer).getActionView().findViewById(R.id.atime);
            counter.setText(MainActivity._atimer);
            // "00:00" or any minus sign in the value counts as late: the counter turns red and its
            // text becomes "Опоздание" in place of the time.
            if ((MainActivity._atimer.equals("00:00")) || (MainActivity._atimer.indexOf("-") > -1)) {
                counter.setTextColor(Color.RED);
                counter.setText("Опоздание");
            }else{
                counter.setTextColor(Color.BLACK);
            }
            counter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click opens the order named by _atimer_id with "ost" set to "1", and does
                    // nothing when that id is empty.
                    if (MainActivity._atimer_id.length()>0) {
                        Context context = getApplicationContext();
                        Intent form = new Intent(context, TOrder.class);
                        form.putExtra("oid", MainActivity._atimer_id);
                        form.putExtra("ost","1");
                        startActivity(form);
                    }
                }
            });
            menu.findItem(R.id.atimer).setVisible(true);
        }else{
            menu.findItem(R.id.atimer).setVisible(false);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action-bar home button behaves the same as the Back key.
            case android.R.id.home:
                mViewPager.setOffscreenPageLimit( 0);
                finish();   //если нажимаем кнопку Назад - удаляем форму, чтобы на нее вернулись с помощью Intent
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the green confirmation layout as a Crouton on the activity held in c, so c must still
     * be a live Activity.
     */
    public static void ShowOK (){
        LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v1 = li.inflate(R.layout.crouton_green, null);
        Crouton
                .make((Activity) c, v1)
                .show();
    }
}
