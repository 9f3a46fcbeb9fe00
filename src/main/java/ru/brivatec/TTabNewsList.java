/*
 * Shows a list of drivers loaded from the server, either as one horizontal section per vehicle
 * type or as a two-column grid for a single type. A row of chips picks the type filter, and a
 * sliding panel shows one driver's details. All state lives in static fields, so the static
 * methods called from listeners and from other classes work on the views that onCreateView
 * assigns; none of them may run before it. refreshDList starts a NetFunc3 request with the current
 * ext_filter. Its onPostExecute rebuilds driversList from the JSON reply and then calls
 * DrawCardsItems when the filter is "0", or DrawGridItems otherwise.
 */
package ru.brivatec;

import alirezat775.lib.carouselview.CarouselView;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.mancj.slideup.SlideUp;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.ui.adapters.RecyclerViewDataAdapter;
import ru.brivatec.ui.adapters.SectionListDataAdapter;
import ru.brivatec.ui.adapters.models.SectionDataModel3;
import ru.brivatec.ui.adapters.models.SingleItemModel3;
import ru.brivatec.ui.cli.TClientOrders;
import ru.brivatec.ui.profile.TProfile;

public class TTabNewsList extends Fragment {

    /**
     * Context of the inflated view, assigned in onCreateView. Static methods use it for Glide,
     * messages, the loader and intents.
     */
    static Context hostContext;
    static View view;
    static LayoutInflater view_inflater;
    /**
     * One map per driver from the last reply, with every value stored as a String. It is cleared
     * and refilled in onPostExecute and read by the draw methods, showDrv and both scroll
     * listeners.
     */
    public static ArrayList<Map<String, Object>> driversList = new ArrayList<>();
    /**
     * Sections shown by my_recycler_view. When built by DrawCardsItems, the real sections sit
     * between an empty first and an empty last SectionDataModel3, each created with the flag true.
     */
    static ArrayList<SectionDataModel3> allcardsData;
    static HashMap<String, Object> driverMap;
    /**
     * Items shown by the grid. This list object is handed to mCardArrayAdapter, and this class
     * only clears and refills it, never reassigns it.
     */
    static ArrayList<SingleItemModel3> driversCards = new ArrayList<>();
    static SectionListDataAdapter mCardArrayAdapter;
    static SwipeRefreshLayout swipeLayout;
    public static ImageView posterBig;
    static CarouselView carousel_view;
    static RecyclerView my_recycler_view;
    static RecyclerView listDrivers;

    static ChipGroup chips;
    static RecyclerViewDataAdapter readapter;
    static View sliderView;
    static View rootView;
    static RelativeLayout loc_desclouse;
    static HorizontalScrollView horison_panel;
    public static SlideUp slideUp;
    /**
     * Latest list request task. A new one starts only when this is null or finished, so this class
     * runs at most one list request at a time.
     */
    static NetFunc3 NetFuncDlist;
    /**
     * Replaced in onCreateView by half of TApplication.dpW minus 15. Item sizes are derived from
     * it: with dpW 360 it becomes 165, grid items get height 220, and section items get 158 by
     * 210.
     */
    static int columnWidth = 150;
    /**
     * Shared by both scroll listeners. It is forced to 0 while driversList is empty, so the chip
     * row stays visible then.
     */
    static int scrollOffset = 0;

    public static ImageButton slide_button;
    static TextView cnt;
    static Button bt_call;
    static Button bt_msg;
    /**
     * Filled by showDrv and reset to empty before each lookup. The call and message buttons do
     * nothing while currentPhone is empty.
     */
    static String currentPhone = "";
    static String currentMsgAccount = "";

    /**
     * "0" selects all types and the sectioned view. Any other value is a vehicle type key: it is
     * sent as the sts parameter and switches to the grid.
     */
    static String ext_filter = "0";

    public static Animation myAnim;

    public static BottomNavigationView nav_view;

    /**
     * Guard against re-entry. Calling setChecked on a chip fires checkedChipListener, which
     * returns at once while this is true.
     */
    static boolean chkaction = false;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Rebuilds the grid with two empty items before the drivers and two after. With two columns,
     * each pair fills a whole row, so 3 drivers give 7 items. Each driver item gets width 0 and
     * height columnWidth + 55.
     */
    public static void DrawGridItems() {
        HashMap<String, Object> eg = new HashMap<>();

        driversCards.clear();
        driversCards.add(new SingleItemModel3(eg,0, 0));
        driversCards.add(new SingleItemModel3(eg,0, 0));

        for (Map map : driversList) {
            driversCards.add(new SingleItemModel3(map,0, columnWidth + 55));
        }

        driversCards.add(new SingleItemModel3(eg,0, 0));
        driversCards.add(new SingleItemModel3(eg,0, 0));

        mCardArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one section per entry of TApplication.auto_types that has at least one matching
     * driver, keeping the order of auto_types. With types A and B, two drivers of A and none of B,
     * the result is [empty, A(2), empty]. Every driver is scanned once per type.
     */
    public static void DrawCardsItems() {
        allcardsData.clear();
        allcardsData.add(new SectionDataModel3("", "", new ArrayList<SingleItemModel3>(), true));

        SectionDataModel3 dm3;

        ArrayList<SingleItemModel3> sectionItems;

        for (Map atype : TApplication.auto_types) {

            String _atype_id = atype.get("key").toString();
            String _atypename = atype.get("name").toString();

            // Same skip rule as ChipsInit, so the sections and the chips cover the same types.
            if (_atype_id.equals("-1") || _atype_id.equals("")) {
                continue;
            }

            dm3 = new SectionDataModel3();
            dm3.setHeaderTitle(_atypename);
            dm3.setHeaderId(_atype_id);

            sectionItems = new ArrayList<>();

            for (Map map : driversList) {
                // Every driver map must hold atype_id. Its String value is compared with the
                // type's key.
                if (!map.get("atype_id").equals(_atype_id)) {
                    continue;
                }

                sectionItems.add(new SingleItemModel3(map,  (columnWidth-7), columnWidth + 45));
            }

            dm3.setAllItemsInSection(sectionItems);
            if (sectionItems.size() > 0) {
                allcardsData.add(dm3);
            }
        }

        allcardsData.add(new SectionDataModel3("", "", new ArrayList<SingleItemModel3>(), true));
        readapter.notifyDataSetChanged();
    }

    /**
     * A state of 1 shows the detail panel and any other value hides it. The Slide transition
     * animates the change from the bottom edge inside rootView. Most listeners call this with 0 to
     * close the panel.
     */
    public static void slideUpPanel(int state) {
        //animate upwards
        Transition slide = new Slide(Gravity.BOTTOM);
        slide.addTarget(sliderView);
        TransitionManager.beginDelayedTransition((ViewGroup) rootView, slide);
        sliderView.setVisibility(state==1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the first driver whose d_id equals did. If no driver matches, the contacts stay empty
     * and the panel is left as it was.
     */
    public static void showDrv(String did)
    {
        currentPhone = "";
        currentMsgAccount = "";

        for (Map map : driversList) {
            if (!map.get("d_id").toString().equals(did)) {
                continue;
            }

            // nocar_wide is shown while the big image loads and also if loading fails. The image
            // is cached on disk.
            Glide
                    .with(hostContext)
                    .load(map.get("img_big").toString())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .placeholder(R.drawable.nocar_wide)
                    .error(R.drawable.nocar_wide)
                    .into(posterBig);

            // The two-argument Html.fromHtml exists only from API 24. Older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cnt.setText(Html.fromHtml(map.get("html").toString(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                cnt.setText(Html.fromHtml(map.get("html").toString()));
            }

            currentPhone =  map.get("phone").toString();
            currentMsgAccount =  map.get("msg").toString();

            slideUpPanel(1);

            break;
        }
    }

    /**
     * Selects the chip whose tag equals sts and reloads with that filter. scrollX adds up the measured
     * width plus 10 dp of each unchecked chip before the match. The panel then scrolls to 20 dp
     * left of that sum, so the chosen chip comes into view with a small margin.
     */
    public static void showMore(String sts) {
        // The chip row is forced visible so that the chosen chip can be scrolled into view, and
        // the detail panel is closed.
        horison_panel.setVisibility(View.VISIBLE);
        slideUpPanel(0);

        // Set before the loop, because each setChecked below fires checkedChipListener again.
        chkaction = true;
        ext_filter = sts;

        boolean beforeMatch = true;
        int scrollX = 0;
        for (int i = 0; i < chips.getChildCount(); i++) {
            Chip ch = (Chip)chips.getChildAt(i);
            if (ch == null) { continue; }

            // Tags are Integers set in ChipsInit. If no tag equals sts, every chip ends up
            // unchecked and the panel does not scroll.
            if (String.valueOf((int)ch.getTag()).equals(sts)) {
                ch.setChecked(true);
                horison_panel.smoothScrollTo(scrollX - TApplication.dpToPx(hostContext, 20), 0);
                beforeMatch=false;
            } else {
                ch.setChecked(false);

                if (beforeMatch) {
                    // With unchecked widths of 80 and 120 px before the match and 10 dp equal to
                    // 30 px, scrollX becomes 110 + 150 = 260.
                    scrollX = scrollX + ch.getMeasuredWidth()+TApplication.dpToPx(hostContext, 10);
                }
            }
        }

        Log.d("###***###", ext_filter);

        // The guard is cleared before the refresh, and the request is sent with the new
        // ext_filter.
        chkaction = false;
        refreshDList(hostContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in static fields so that the static methods can reach these views after creation.
        view_inflater = inflater;

        view = inflater.inflate(R.layout.tpage_news_list, container, false);

        hostContext = view.getContext();

        // dpW 360 gives 165. This must be set before any items are drawn, because their sizes
        // derive from it.
        columnWidth = (int)(TApplication.dpW/2)-15;

        carousel_view = view.findViewById(R.id.carousel_view);
        chips = view.findViewById(R.id.chips);
        listDrivers = view.findViewById(R.id.listDrivers);
        horison_panel = view.findViewById(R.id.horison_panel);
        horison_panel.setVisibility(View.VISIBLE);

        cnt = view.findViewById(R.id.cnt);
        bt_call = view.findViewById(R.id.bt_call);
        bt_msg = view.findViewById(R.id.bt_msg);

        // Builds a send URL with currentMsgAccount and an empty text, limited to one app package
        // by setPackage. Any exception, such as the app not being installed, is caught and
        // ignored.
        bt_msg.setOnClickListener(v -> {
            if (!currentPhone.equals("")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String url = "https://api.whatsapp.com/send?phone=" + currentMsgAccount + "&text=" + URLEncoder.encode("", "UTF-8");
                    intent.setPackage("com.whatsapp");
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        bt_call.setOnClickListener(v -> {
            if (!currentPhone.equals("")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // The first character of the stored phone is replaced by 8, so "x123" becomes
                    // "tel:8123".
                    intent.setData(Uri.parse("tel:8" + currentPhone.substring(1)));
                    // ACTION_CALL needs the CALL_PHONE permission. Without it, a message is shown
                    // and no call starts.
                    if (ActivityCompat.checkSelfPermission(hostContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        TApplication.showmessage(hostContext, "", hostContext.getString(R.string.pview_txt5));
                        return;
                    }
                    hostContext.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        posterBig = view.findViewById(R.id.posterBig);

        slide_button = view.findViewById(R.id.slide_button2);
        sliderView = view.findViewById(R.id.slideView);
        rootView = view.findViewById(R.id.rootView);
        slide_button.setOnClickListener(v -> slideUpPanel(0));

        // Fresh lists on every creation. allcardsData must exist before readapter is built on it.
        driversList = new ArrayList<>();
        allcardsData = new ArrayList<SectionDataModel3>();

        my_recycler_view = view.findViewById(R.id.cardView);

        my_recycler_view.setHasFixedSize(true);

        readapter = new RecyclerViewDataAdapter(hostContext, allcardsData);
        my_recycler_view.setLayoutManager(new LinearLayoutManager(hostContext, RecyclerView.VERTICAL, false));
        my_recycler_view.setAdapter(readapter);

        // Hides the chip row once the section list is scrolled more than 40 px from the top, and
        // closes the detail panel on any scroll.
        my_recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (driversList.size()==0) {
                    scrollOffset = 0;
                } else {
                    scrollOffset = my_recycler_view.computeVerticalScrollOffset();
                }

                if (scrollOffset <= 40) {
                    horison_panel.setVisibility(View.VISIBLE);
                } else {
                    horison_panel.setVisibility(View.GONE);
                }
                slideUpPanel(0);
            }
        });

        my_recycler_view.setOnClickListener(v -> slideUpPanel(0));
        listDrivers.setOnClickListener(v -> slideUpPanel(0));

        // Same as the section list listener, but with a 20 px threshold for the grid.
        listDrivers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (driversList.size()==0) {
                    scrollOffset = 0;
                } else {
                    scrollOffset = listDrivers.computeVerticalScrollOffset();
                }

                if (scrollOffset <= 20) {
                    horison_panel.setVisibility(View.VISIBLE);
                } else {
                    horison_panel.setVisibility(View.GONE);
                }
                slideUpPanel(0);
            }
        });

        // The anchor opens only because LinkMovementMethod makes the link in the TextView
        // clickable.
        TextView policy = view.findViewById(R.id.policy_link);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            policy.setText(Html.fromHtml("<a href=https://company.example/privacy>\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430 \u043a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438</a>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            policy.setText(Html.fromHtml("<a href=https://company.example/privacy>\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430 \u043a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438</a>"));
        }
        policy.setMovementMethod(LinkMovementMethod.getInstance());

        loc_desclouse = view.findViewById(R.id.loc_desclouse);
        // location disclosure is not needed once the permission is granted
        if (MainActivity.checkPermissionsLoc()) {
            loc_desclouse.setVisibility(View.GONE);
        }
        // Asks for the location permission if it is missing. Otherwise it just hides the notice,
        // as the other button does.
        view.findViewById(R.id.bt_loc_disc1).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!MainActivity.checkPermissionsLoc()) {
                            MainActivity.requestPermissionLoc();
                        } else {
                            loc_desclouse.setVisibility(View.GONE);
                        }
                    }
                }
        );

        view.findViewById(R.id.bt_loc_disc0).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        loc_desclouse.setVisibility(View.GONE);
                    }
                }
        );

        // load the animation
        myAnim = AnimationUtils.loadAnimation(hostContext, R.anim.bounce);
        myAnim.setInterpolator(new MyBounceInterpolator(0.3, 30));

        // Restarting in onAnimationEnd makes the bounce repeat until the menu button cancels it.
        myAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                myAnim.reset();
                myAnim.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ImageButton menu_button = view.findViewById(R.id.menu_button);
        menu_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View _view) {
                myAnim.cancel();
                MainActivity.openLeftMenu();
            }
        });

        // The bounce plays only while app_is_first is set, and the cleared flag is saved, so later
        // launches skip it.
        if (TApplication.app_is_first) {
            menu_button.startAnimation(myAnim);
            TApplication.app_is_first = false;
            TApplication.SaveBPref(hostContext, "app_is_first", TApplication.app_is_first);
        }

        Button city_button = view.findViewById(R.id.city_button);
        city_button.setText(TApplication.f_city_name);
        city_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View _view) {
                Intent intent = new Intent(hostContext, MainFilterPage.class);
                intent.putExtra("from_profile", 1);
                startActivity(intent);
            }
        });

        FloatingActionButton btnAdd = view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(hostContext, NewOrder.class);
                startActivity(intent);
            }
        });

        swipeLayout = view.findViewById(R.id.swipeRefresh);

        // refreshDList turns this spinner off at once and shows the TApplication loader instead.
        swipeLayout.setOnRefreshListener(() -> refreshDList(hostContext));
        swipeLayout.setOnClickListener(v -> slideUpPanel(0));
        view.findViewById(R.id.rootView).setOnClickListener(v -> slideUpPanel(0));
        view.findViewById(R.id.mbg_image).setOnClickListener(v -> slideUpPanel(0));

        nav_view = view.findViewById(R.id.nav_view);

        // ChipsInit resets ext_filter to "0" before initCards starts the first refresh, so the
        // first load always uses the sectioned view.
        chkaction = false;

        ChipsInit();
        CarouselInit();
        initCards();
        initBottomMenu();

        return view;
    }

    /**
     * Each handled item returns true, which marks it as selected; other ids return false. All
     * branches use MainActivity's static fields, so MainActivity must be set up first.
     */
    public static void initBottomMenu() {
        nav_view.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.orders: {
                        // Client orders open only when auth_mode is neither "driver" nor "ldr",
                        // but the drawer closes in every case.
                        if (!TApplication.auth_mode.equals("driver") && !TApplication.auth_mode.equals("ldr")) {

                            Intent it = new Intent(MainActivity.c, TClientOrders.class);
                            MainActivity.mFActivity.startActivity(it);
                        }
                        MainActivity.mDrawerLayout.closeDrawer(MainActivity.mDrawerList);
                    }
                    return true;

                    case R.id.profile: {
                        MainActivity.mDrawerLayout.closeDrawer(MainActivity.mDrawerList);
                        Intent intent = new Intent(MainActivity.c, TProfile.class);
                        MainActivity.mFActivity.startActivity(intent);
                    }
                    return true;

                    case R.id.sett: {
                        MainActivity.mDrawerLayout.closeDrawer(MainActivity.mDrawerList);
                        Intent intent = new Intent(MainActivity.c, SettingsPage.class);
                        MainActivity.mFActivity.startActivity(intent);
                    }
                    return true;

                    case R.id.backsend: {
                        MainActivity.supportCall();
                        MainActivity.mDrawerLayout.closeDrawer(MainActivity.mDrawerList);
                    }
                    return true;

                    default:
                        break;
                }

                return false;
            }
        });
    }

    /**
     * b is never read, so a change to either checked or unchecked is handled the same way. The
     * chip tagged 0 unchecks all chips, checks itself and sets the filter to "0". Any other tag
     * goes to showMore, which checks that chip, scrolls to it and refreshes.
     */
    public static void checkedChipListener(CompoundButton compoundButton, boolean b) {
        if (chkaction) {
            return;
        }

        chkaction = true;

        Chip chp = (Chip)compoundButton;
        int cTag = (int)compoundButton.getTag();

        if (cTag==0) {
            for (int i = 0; i < chips.getChildCount(); i++) {
                Chip ch = (Chip)chips.getChildAt(i);
                if (ch != null) { ch.setChecked(false); }
            }

            chp.setChecked(true);
            ext_filter = "0";
        } else {
            showMore(String.valueOf(cTag));
        }

        // A refresh follows in both branches. For a non-zero tag, showMore has already sent one,
        // and the task guard in refreshDList drops the duplicate while that request is still
        // running.
        Log.d("###***###", ext_filter);

        chkaction = false;
        refreshDList(hostContext);
    }

    /**
     * Only one of the two lists is visible at a time, matching the draw method that onPostExecute
     * picks.
     */
    public static void setDrListMode() {
        if (ext_filter.equals("0")) {
            my_recycler_view.setVisibility(View.VISIBLE);
            listDrivers.setVisibility(View.GONE);
        } else {
            my_recycler_view.setVisibility(View.GONE);
            listDrivers.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first chip has tag 0 and starts checked. Each other chip takes Integer.parseInt of its
     * type key as its tag, so the keys must be integer strings.
     */
    public static void ChipsInit() {

        ext_filter = "0";

        // Clearing first keeps repeated calls from adding duplicate chips.
        chips.removeAllViews();

        Chip p_chip = new Chip(hostContext);
        p_chip.setChipBackgroundColorResource(R.drawable.bg_chip_state_list);
        p_chip.setText("\u0412\u0441\u0435");
        p_chip.setTag(0);
        p_chip.setClickable(true);
        p_chip.setCheckable(true);
        p_chip.setChecked(true);
        p_chip.setId(ViewCompat.generateViewId());
        p_chip.setOnCheckedChangeListener(TTabNewsList::checkedChipListener);
        chips.addView(p_chip);

        for (Map atype : TApplication.auto_types) {
            String _atype_id = atype.get("key").toString();

            if (_atype_id.equals("-1") || _atype_id.equals("")) continue;

            p_chip = new Chip(hostContext);
            p_chip.setChipBackgroundColorResource(R.drawable.bg_chip_state_list);
            p_chip.setText(atype.get("name").toString());
            p_chip.setTag(Integer.parseInt(_atype_id));
            p_chip.setClickable(true);
            p_chip.setCheckable(true);
            p_chip.setId(ViewCompat.generateViewId());
            p_chip.setOnCheckedChangeListener(TTabNewsList::checkedChipListener);
            chips.addView(p_chip);
        }
    }

    /**
     * The grid has two columns over driversCards. The first refresh starts only if listDrivers was
     * found in the layout.
     */
    public static void initCards() {
        mCardArrayAdapter = new SectionListDataAdapter(hostContext, driversCards);

        if (listDrivers != null) {
            GridLayoutManager mGridLayoutManager = new GridLayoutManager(hostContext, 2);
            listDrivers.setLayoutManager(mGridLayoutManager);
            listDrivers.setAdapter(mCardArrayAdapter);

            refreshDList(hostContext);
        }
    }

    public static void CarouselInit() {
        // Carousel2 wraps carousel_view with a SampleCarouselAdapter. The orientation, auto-scroll
        // and scale settings are passed as they stand.
        SampleCarouselAdapter sampleCarouselAdapter = new SampleCarouselAdapter();
        Carousel2 carousel = new Carousel2(hostContext, carousel_view, sampleCarouselAdapter);
        carousel.setOrientation(RecyclerView.HORIZONTAL, false, true);
        carousel.autoScroll(false, 0, false);
        carousel.scaleView(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * context is used only to build the NetFunc3. The loader, messages and crouton use
     * hostContext.
     */
    public static void refreshDList(Context context) {

        swipeLayout.setRefreshing(false);
        slideUpPanel(0);

        TApplication.showLoader(hostContext);

        // While an earlier task is still running, no new request starts. That task's onPostExecute
        // hides the loader and draws using ext_filter as it stands at that moment.
        boolean f_go = (NetFuncDlist == null || NetFuncDlist.getStatus() == AsyncTask.Status.FINISHED);
        if (f_go) {
            NetFuncDlist = (NetFunc3) new NetFunc3(context) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(String jsout) {
                    TApplication.hideLoader();

                    // Both lists are emptied before parsing, so a failed or rejected reply leaves
                    // the view empty.
                    driversCards.clear();
                    driversList.clear();

                    setDrListMode();

                    // The reply is parsed only when no err_log is set and the text is non-empty.
                    if ((err_log == null) && (jsout.length() > 0)) {
                        try {
                            JSONObject jObject;
                            jObject = new JSONObject(jsout);

                            String res;
                            res = jObject.getString("res");

                            // Any res other than "OK" is shown to the user as the message text.
                            if (res.equals("OK")) {

                                JSONArray farray = jObject.getJSONArray("data");
                                JSONObject drvObj;

                                for (int i = 0; i < farray.length(); i++) {
                                    drvObj = farray.getJSONObject(i);

                                    // A new map per driver. Values go in through toString, so
                                    // numbers become strings and nested objects become JSON text.
                                    driverMap = new HashMap<>();

                                    Iterator<String> iter =
                                            drvObj.keys();

                                    while (iter.hasNext()) {
                                        Object key = iter.next();
                                        String value = drvObj.get(key.toString()).toString();
                                        driverMap.put(key.toString(), value);
                                    }

                                    driversList.add(driverMap);
                                }

                            } else {
                                TApplication.showmessage(hostContext, "", res);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An offline crouton is shown only when err_log is set. hostContext must
                        // be an Activity for this cast.
                        if (err_log!=null) {
                            LayoutInflater inflater = (LayoutInflater) hostContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View cr1 = inflater.inflate(R.layout.crouton_offline1, null);
                            Crouton.make((Activity) hostContext, cr1).show();
                        }
                    }

                    super.onPostExecute(jsout);

                    // The draw method is chosen from ext_filter as it is now, matching the list
                    // that setDrListMode made visible.
                    if (ext_filter.equals("0")) {
                        DrawCardsItems();
                    } else {
                        DrawGridItems();
                    }
                }
            }.execute(
                    "action=app/drlist",
                    "uid="+TApplication.usrInfo.uid,
                    "dw="+TApplication.pxW,
                    "sts="+ext_filter
            );
        }
    }
}
