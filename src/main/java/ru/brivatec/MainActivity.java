/*
 * Runs the app's main screen and builds its navigation drawer from auth_mode: an empty value means
 * client, while "driver" and "ldr" enable the job switch and the order lists. A Timer polls the
 * server every 15 seconds through getNews. Each poll updates shared static fields such as _atimer
 * and _atimer_id, rebuilds the action bar menu and may post a notification with sound. Location
 * comes from a GPS LocationListener, Play services (GoogleApiClient and the fused client) and a
 * bound LocationUpdatesService whose fixes arrive as local broadcasts; every source writes into
 * mLastLocation and passes it to TApplication.LocationToStr. Most state is static so other screens
 * can call helpers such as getNews, GoCall and setAppMode, and those helpers rely on onCreate
 * having already set c and mFActivity.
 */
package ru.brivatec;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import info.androidhive.slidingmenu.adapter.NavDrawerListAdapter;
import info.androidhive.slidingmenu.model.NavDrawerItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.main_pages.PlaceMarket;
import ru.brivatec.ui.cli.TClientOrders;
import ru.brivatec.ui.drv.TDriverOrders;
import ru.brivatec.ui.drv.TDrvOrder1;
import ru.brivatec.ui.modes.TAppMode;
import ru.brivatec.ui.order.TOrder;
import ru.brivatec.ui.profile.TProfile;

public class MainActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Bounce animation for bt_app_mode in client mode; its listener restarts it when it ends, so
     * it loops until a tap on the button cancels it.
     */
    public static Animation myAnim;
    /**
     * Avatar view in the drawer header, filled by setUserMenuInfo through ImageLoader.
     */
    public static ImageView profile_ava;

    private static final int PERMISSION_REQUEST = 1;
    /**
     * Set to false by setAppMode, MainRestart and LocationTask; LocationTask calls geoDialog only
     * while this is false.
     */
    static boolean main_ready;
    /**
     * Set to true when the activity is started with the extra in_line "1" in driver or loader
     * mode.
     */
    public static boolean need_in_line;

    private MyReceiver myReceiver;

    /**
     * Epoch seconds of the last late-arrival notification; getNews compares against it so that
     * warning fires at most once per 300 seconds.
     */
    static long _atimer_warning_last;

    /**
     * Arrival countdown text from the server field "atime". An empty value or "-" hides the timer
     * item, and "00:00" or any text containing "-" counts as late.
     */
    public static String _atimer = "";
    /**
     * Order id that the countdown belongs to; tapping the timer opens this order, and the late
     * warning carries it as oid.
     */
    public static String _atimer_id = "";
    public static String _c_bonus = "";
    static String _drv_live = "";
    /**
     * Application context, assigned in onCreate. The static helpers use it, so calling them before
     * any MainActivity is created throws a NullPointerException.
     */
    public static Context c;
    /**
     * Latest created MainActivity. onDestroy compares it with this to tell whether a newer main
     * screen has taken over.
     */
    public static AppCompatActivity mFActivity;

    /**
     * Filled by getFManager with the support FragmentManager.
     */
    public static FragmentManager fm;


    /**
     * Request code passed to the Play services error dialog in checkGooglePlayServices.
     */
    private static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 200;

    /**
     * Poll in progress. getNews starts a new one only when this is null or FINISHED, so two polls
     * never overlap.
     */
    static NetFunc3 NewsTask;
    static NetFunc3 VoxTask;

    /**
     * Pre-request id shown in the last notification; it is sent back as pre_id_app on the next
     * poll, then cleared when the server answers "OK".
     */
    static String pre_id_app = "";

    // Declare Variables
    public static ListView list_slidermenu;
    /**
     * Image options for the avatar: the same blank picture appears while loading, for an empty URI
     * and on failure, and results are cached in memory and on disk.
     */
    public static DisplayImageOptions options;

    /**
     * Drives the 15-second poll; cancelled in onDestroy.
     */
    Timer CurrentLocation_timer;
    Timer upd_home_timer;
    /**
     * Last LocationTask started by checkGpsEnabled.
     */
    static LocationTask mt;

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Play services client, built and connected in onCreate; geoDialog uses it for the settings
     * check.
     */
    static GoogleApiClient mGoogleApiClient;
    /**
     * Shared latest fix. The receiver and the GPS listener keep the first Location they store and
     * copy later fixes into it with set(), while the fused callbacks replace the reference.
     */
    static Location mLastLocation;

    /**
     * Drawer and its panel view; openLeftMenu and closeLeftMenu act on this pair, as do most item
     * handlers.
     */
    static DrawerLayout mDrawerLayout;
    static RelativeLayout mDrawerList;
    /**
     * Drawer list adapter; getNews calls notifyDataSetChanged when the unread message count
     * changes.
     */
    public static NavDrawerListAdapter adapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Dialog most recently shown by closeDlg or by the "disp" drawer item.
     */
    static AlertDialog dlg;
    static MyAlertDialog ad;
    /**
     * Exit confirmation whose positive button ends the process; closeDlg shows it.
     */
    static MyAlertDialog ad_close;
    /**
     * Dispatcher confirmation whose positive button calls callDisp.
     */
    static MyAlertDialog ad_disp;
    static AlertDialog alert;
    static AlertDialog.Builder alertDialog;
    static ProgressDialog pdialog;
    static View filter_view;
    /**
     * Menu passed to the last onCreateOptionsMenu call; the timer and job-switch items are looked
     * up in it.
     */
    static Menu page_menu;
    /**
     * Job switch in the action bar, created only in driver or loader mode and null in client mode;
     * each poll's onPreExecute sets it from gv_injob.
     */
    static Switch switch_injob;
    public static RelativeLayout slider_title;
    public static TextView slider_title_text;
    static ImageButton header_button;

    /**
     * The button's current label decides what a tap does, so the labels set in onCreate and the
     * check in its click listener must stay in sync.
     */
    static Button bt_app_mode;
    static TextView slider_card_title;
    static TextView slider_card_subtitle;
    private long lastBackPressTime;
    public static LayoutInflater inflater;


    /**
     * Back never reaches super. While the news slider panel is visible it is slid up, and in every
     * other case the exit confirmation opens.
     */
    @Override
    public void onBackPressed() {
        if (TTabNewsList.sliderView != null) {
            if (TTabNewsList.sliderView.getVisibility() == View.VISIBLE) {
                TTabNewsList.slideUpPanel(0);
            } else {
                closeDlg();
            }
        } else {
            closeDlg();
        }
    }

    /**
     * Caches the support FragmentManager in the static fm and returns it.
     */
    public FragmentManager getFManager() {
        return fm = getSupportFragmentManager();
    }

    /**
     * Replaces the stored intent so that the following onResume reads the extras of a notification
     * that reused this activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Undoes onStart: unbinds the location service, removes the preference listener and drops
     * keep-screen-on.
     */
    @Override
    protected void onStop() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    /**
     * Runs after onNewIntent as well, so a tapped notification that reuses this activity is also
     * handled here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The receiver gets location fixes from the service; it is removed in onPause, so fixes
        // sent while paused are not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter("ru.brivatec.broadcast"));

        TApplication.app_visible = true;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A tapped notification (showNotify) carries the order: open it once. A message's oid is "0", no order.
        if (extras != null && extras.containsKey("oid") && !"0".equals(extras.getString("oid"))) {
            startActivity(new Intent(this, TOrder.class).putExtras(extras));
            // Removing oid makes a later resume with the same intent skip opening the order again.
            intent.removeExtra("oid");
        }
    }

    /**
     * Mirrors onResume: stops the broadcast receiver and marks the app as not visible.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        TApplication.app_visible = false;
        super.onPause();
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; mServiceConnection stores the binder's
     * service in mService when the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        // The screen stays on for as long as the activity is started; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Static so header views and other screens can open the profile; closes the drawer first.
     */
    public static void openProfile() {
        closeLeftMenu();
        Intent intent = new Intent(c, TProfile.class);
        // Needed because c is the application context, and starting an activity from a
        // non-activity context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    public static void openLeftMenu() {
        mDrawerLayout.openDrawer(mDrawerList);
    }

    public static void closeLeftMenu() {
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Builds the drawer, the mode button and the menu dialogs, then starts the 15-second poll,
     * location tracking and the notify service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These fields must be set before anything below, since the static helpers called later
        // read c and mFActivity.
        mFActivity = this;
        TApplication.app_running = true;
        c = getApplicationContext();

        // Цветное приложение
        Utils.darkenStatusBar(this, getResources().getColor(R.color.colorDarkBg), false);
        // Цвет кнопок навигации
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorDarkBg));
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorDarkBg));

        // Custom data is removed before it is put, so crash reports carry the current user's phone
        // and uid.
        ACRA.getErrorReporter().removeCustomData("userName");
        ACRA.getErrorReporter().removeCustomData("userToken");
        ACRA.getErrorReporter().putCustomData("userName", TApplication.usrInfo.phone);
        ACRA.getErrorReporter().putCustomData("userToken", TApplication.usrInfo.uid);

        // The platform requires requestFeature before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_main);
        // Reset so that displayView(-1) places the main fragment again for this instance.
        tab_1_visible = false;

        mTitle = TApplication.f_city_name;

        inflater = getLayoutInflater();

        slider_title = (RelativeLayout) findViewById(R.id.slider_title);
        slider_title_text = (TextView) findViewById(R.id.slider_title_text);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (RelativeLayout) findViewById(R.id.lay_slidermenu);
        list_slidermenu = (ListView) findViewById(R.id.list_slidermenu);

        navDrawerItems = new ArrayList<>();

        RelativeLayout mDrawerPL = (RelativeLayout) findViewById(R.id.slider_header);

        bt_app_mode = (Button) findViewById(R.id.bt_app_mode);
        // "Стать клиентом" is the label in driver or loader mode: it clears auth_mode, saves it
        // and restarts in client mode. Otherwise, a user with both roles goes through setAppMode
        // (which picks "driver"), and anyone else gets the TAppMode chooser.
        bt_app_mode.setOnClickListener(v -> {
            if (bt_app_mode.getText().toString().equals("Стать клиентом")) {
                TApplication.auth_mode = "";
                TApplication.SaveSPref(c, "auth_mode", TApplication.auth_mode);
                MainRestart();
            } else {
                myAnim.cancel();
                if (TApplication.usrInfo.mode_drv && TApplication.usrInfo.mode_ldr) {
                    setAppMode(1);
                } else {
                    Intent va = new Intent(c, TAppMode.class);
                    startActivity(va);
                }
            }
            mDrawerLayout.closeDrawer(mDrawerList);
        });

        // The interpolator is set on the loaded animation before the looping listener is attached.
        myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);

        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.1, 1);
        myAnim.setInterpolator(interpolator);
        myAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Перезапускаем анимацию по кругу
                myAnim.reset();
                myAnim.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        // Shows the home icon that ActionBarDrawerToggle turns into the drawer button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(TApplication.f_city_name);

        // Client mode (empty auth_mode) hides the action bar and shows a red, bouncing button.
        // Driver or loader mode uses the round style and hides the slider title.
        if (TApplication.auth_mode.length() == 0) {
            getSupportActionBar().hide();
            bt_app_mode.setText("Выполнять заказы");
            bt_app_mode.setBackgroundResource(R.drawable.main_button_red);
            bt_app_mode.startAnimation(myAnim);
        } else {
            bt_app_mode.setBackgroundResource(R.drawable.main_button_round);
            bt_app_mode.setText("Стать клиентом");
            slider_title.setVisibility(View.GONE);
        }

        // The header panel and header_button both open the profile.
        mDrawerPL.setOnClickListener(v -> openProfile());

        header_button = (ImageButton) findViewById(R.id.header_button);
        header_button.setOnClickListener(v -> openProfile());
        slider_card_title = (TextView) findViewById(R.id.slider_card_title);
        slider_card_subtitle = (TextView) findViewById(R.id.slider_card_subtitle);
        profile_ava = (ImageView) findViewById(R.id.profile_ava);


        // Adding Nav Drawer Items to array
        if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
            // Every mode gets id "orders" and only the label differs; displayView dispatches on
            // the id, not on the position.
            navDrawerItems.add(new NavDrawerItem("orders", "Заказы", R.drawable.menu_map));
        } else {
            navDrawerItems.add(new NavDrawerItem("orders", "Мои заказы", R.drawable.menu_map));
        }
        navDrawerItems.add(new NavDrawerItem("msg", "Сообщения", R.drawable.chat_public));
        navDrawerItems.add(new NavDrawerItem("supp", "Обратная связь", R.drawable.whatsapp_icon));
        navDrawerItems.add(new NavDrawerItem("disp", "Диспетчер", R.drawable.chat_support));
        navDrawerItems.add(new NavDrawerItem("market", "Маркет", R.drawable.menu_mode));

        // добавляем страницы ссылки
        for (Map<String, Object> i : TApplication.apages) {
            // Each page map needs "id", "name" and a non-null "mode" holding a comma-separated
            // list of modes.
            String id = (String) i.get("id");
            String title = (String) i.get("name");
            String mode = i.get("mode").toString();
            String[] modes = mode.split(",");
            String bmode = TApplication.auth_mode;
            // An empty auth_mode is matched as "cli". Example: mode "cli,driver" with auth_mode ""
            // gives bmode "cli", which is in the list, so the item "link#<id>" is added.
            if (bmode.length() == 0) bmode = "cli";
            if (ArrayUtils.contains(modes, bmode)) {
                navDrawerItems.add(new NavDrawerItem("link#" + id, title, R.drawable.menu_mode));
            }
        }

        // системные страницы
        navDrawerItems.add(new NavDrawerItem("sett", getString(R.string.txt_settings), R.drawable.menu_sett));
        // Settings and exit are always appended last, after the page links.
        navDrawerItems.add(new NavDrawerItem("exit", getString(R.string.txt_exit), R.drawable.menu_exit));

        // Shared by setUserMenuInfo for every avatar load.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.profile_picture_blank_square)
                .showImageForEmptyUri(R.drawable.profile_picture_blank_square)
                .showImageOnFail(R.drawable.profile_picture_blank_square)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Установка слушателя слайдера нажатия на элемента в списке
        list_slidermenu.setOnItemClickListener(new SlideMenuClickListener());

        // Настраиваем список слайдера
        adapter = new NavDrawerListAdapter(c, navDrawerItems);
        list_slidermenu.setAdapter(adapter);

        // Passing null for the toolbar ties the toggle to the action bar; both callbacks reset the
        // titles to the city name and rebuild the menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                null,
                R.string.app_name, // nav drawer open - description for accessibility
                R.string.app_name // nav drawer close - description for accessibility
        ) {
            public void onDrawerClosed(View view) {
                slider_title_text.setText(TApplication.f_city_name);
                getSupportActionBar().setTitle(TApplication.f_city_name);
                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                slider_title_text.setText(TApplication.f_city_name);
                getSupportActionBar().setTitle(TApplication.f_city_name);
                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();
            }
        };
        mDrawerToggle.getDrawerArrowDrawable().setColor(Color.parseColor("#000000"));
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Only on a fresh start; after recreation the fragment manager restores the fragment it
        // already had.
        if (savedInstanceState == null) {
            // on first time display vie for first nav item
            displayView(-1);
        }

        // Shows the Play services error dialog when the services are unavailable; the boolean
        // result is ignored.
        checkGooglePlayServices();

        // First run is immediate, then every 15000 ms until onDestroy. Each tick polls news; in
        // driver or loader mode it also checks whether GPS is enabled.
        CurrentLocation_timer = new Timer();
        CurrentLocation_timer.schedule(new TimerTask() {
            // This Handler is created in onCreate on the main thread, so posting to it moves the
            // timer's work from the Timer thread onto the main thread.
            Handler handler = new Handler();

            @Override
            public void run() {
                // Timer threads must not touch views, and getNews updates the switch and the menu.
                handler.post(doUpdateGUI);
            }

            private Runnable doUpdateGUI = new Runnable() {
                @Override
                public void run() {
                    getNews();
                    if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
                        checkGpsEnabled();
                    }
                }
            };
        }, 0, 15000);

        // Инитим адаптер прослушки сервиса координат
        myReceiver = new MyReceiver();

        // Запрашиваем недостающие разрешения
        if (Build.VERSION.SDK_INT >= 23) {
            // Asks at startup for RECORD_AUDIO and CALL_PHONE if they are missing.
            checkPermissions();
        }

        // GPS fixes go to the listener with minTime 0 and minDistance 0, so it receives every fix
        // the provider produces.
        locMgr = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        locLstnr = new MyLocationListener();
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and higher, updates start only if a location permission is already
            // granted; onRequestPermissionsResult starts them later when a grant arrives.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locLstnr);
            }
        } else {
            // Below API 23 permissions are granted at install, so no check is made.
            locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locLstnr);
        }
        // onConnected reads the last location once the connection is up.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // The fused client's last known fix, when not null, fills mLastLocation early, before any
        // update arrives.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            mLastLocation = location;
                            Log.d("*** getLastLocation ***", location.toString());
                        }
                    }
                });

        // Диалог-подтверждалка выхода из приложения
        ad_close = new MyAlertDialog(this);
        // Built once here and shown by closeDlg.
        ad_close.setMessage("Вы действительно хотите выйти из приложения?");
        // Кнопка ОК
        ad_close.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Ends the whole process, not just this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
                finish();
                System.exit(0);
            }
        });
        ad_close.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Действий не нужно, диалог сам себя закроет
            }
        });

        // Диалог связи с Диспетчером
        ad_disp = new MyAlertDialog(this);
        // The "disp" drawer item shows this; "Да" calls callDisp.
        ad_disp.setMessage("Связаться с Диспетчером?");
        ad_disp.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                callDisp();
            }
        });
        ad_disp.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Действий не нужно, диалог сам себя закроет
            }
        });

        // ===================================

        String in_line = "0";
        // Defaults to "0" when the extra is absent.
        if (getIntent().hasExtra("in_line")) in_line = getIntent().getStringExtra("in_line");
        // A launch with in_line "1" in driver or loader mode turns the job state on and polls at
        // once instead of waiting for the timer.
        if (in_line.equals("1") && (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr"))) {
            need_in_line = true;
            TApplication.gv_injob = 1;
            getNews();
        }

        getFManager();

        // Starts TaxiNotifyService only when isMyServiceRunning does not find it.
        if (!isMyServiceRunning(TaxiNotifyService.class)) startService(new Intent(this, TaxiNotifyService.class));

        setUserMenuInfo();

        initVox();
    }

    /**
     * Static and working on static views, so it only works after onCreate has found them. Shows
     * the name, or the phone when the name is empty, plus a role label from auth_mode and the role
     * flags.
     */
    public static void setUserMenuInfo() {
        if (TApplication.usrInfo.name.length() > 0) {
            slider_card_title.setText(TApplication.usrInfo.name);
        } else {
            slider_card_title.setText(TApplication.usrInfo.phone);
        }
        // Example: auth_mode "driver" with mode_drv false and mode_ldr true first gives "Клиент",
        // then "Грузчик". With both flags true the result is always "Водитель/Грузчик".
        String atext = "Водитель/Грузчик";
        if (TApplication.auth_mode.equals("ldr")) {
            atext = (TApplication.usrInfo.mode_ldr ? "Грузчик" : "Клиент");
            if (TApplication.usrInfo.mode_drv && TApplication.usrInfo.mode_ldr) {
                atext = "Водитель/Грузчик";
            }
        } else if (TApplication.auth_mode.equals("driver")) {
            atext = (TApplication.usrInfo.mode_drv ? "Водитель" : "Клиент");
            atext = (TApplication.usrInfo.mode_ldr ? "Грузчик" : atext);
            if (TApplication.usrInfo.mode_drv && TApplication.usrInfo.mode_ldr) {
                atext = "Водитель/Грузчик";
            }
        } else {
            // Клиент
            atext = "Клиент";
        }
        slider_card_subtitle.setText(atext);

        // The car photo is preferred and the driver photo is the fallback.
        String f_url = "";
        if (TApplication.usrInfo.drvdata.car_photo.length() > 0) f_url = TApplication.usrInfo.drvdata.car_photo;
        else f_url = TApplication.usrInfo.drvdata.d_photo;

        // An empty URL makes ImageLoader show the showImageForEmptyUri placeholder from options.
        if (f_url.length() > 0) ImageLoader.getInstance().displayImage(f_url + "&wh=", profile_ava, options);
        else ImageLoader.getInstance().displayImage("", profile_ava, options);
    }

    /**
     * Matches by class name against the running-service list. On newer platforms that list holds
     * only the caller's own services, which is enough for a service of this app.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false");
        return false;
    }

    public void initVox() {
    }

    /**
     * Play services callback. It returns without reading when neither location permission is
     * granted; otherwise it passes the last known fix, if any, to LocationToStr.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
            return;

        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            TApplication.LocationToStr(mLastLocation);
        }
    }

    public void reConnectVox() {
    }

    public void connectToVoximplant() {
    }


    /**
     * Records the wanted state in geoService even when the service is not bound yet, so
     * onServiceConnected can start updates later. Starting also needs fine location permission.
     */
    public static void GeoLocStatus(Boolean status) {
        if (status) {
            if (checkPermissionsLoc() && mService != null) {
                mService.requestLocationUpdates();
            }
        } else {
            if (mService != null) {
                mService.removeLocationUpdates();
            }
        }
        geoService = status;
    }

    /**
     * Expects exactly 11 characters and replaces the first with "8": "79001234567" becomes
     * "tel:89001234567". Any other length shows pview_txt6.
     */
    public static void GoCall(String tpnum) {
        // The request is asynchronous, so a call goes through only if CALL_PHONE was already
        // granted when the check below runs.
        checkPermissions();
        try {
            if ((tpnum != null) && (tpnum.length() == 11)) {
                String number = "tel:8" + tpnum.substring(1);
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(number));

                // ACTION_CALL dials directly and needs CALL_PHONE; without it only a toast
                // appears.
                if (ActivityCompat.checkSelfPermission(c, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(c, "Отсутвуют права телефонных вызовов.", Toast.LENGTH_SHORT).show();
                    return;
                }
                mFActivity.startActivity(callIntent);

            } else {
                Toast.makeText(c, c.getString(R.string.pview_txt6), Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(c, c.getString(R.string.pview_txt5), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts from the global "disp_phone" in sys_params. The first city whose c_id matches
     * f_city_id and whose trimmed number has at least 11 characters overrides it, and GoCall then
     * accepts only exactly 11.
     */
    public static void callDisp() {
        String nphone = TApplication.sys_params.get("disp_phone").toString();
        String c_id, p1;
        for (Map<String, Object> m1 : TApplication.gcities) {
            c_id = m1.get("c_id").toString();
            p1 = m1.get("disp_phone").toString().trim();
            if ((c_id.equals(TApplication.f_city_id)) && (p1.length() >= 11)) {
                nphone = p1;
                break;
            }
        }
        GoCall(nphone);
    }

    /**
     * position -1 picks the start fragment; any other value indexes navDrawerItems and runs the
     * action for that item's id. Only -1 creates a fragment, so for clicked items the else branch
     * at the end logs instead.
     */
    private void displayView(int position) {
        Fragment fragment = null;

        if (position == -1) {
            if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
                fragment = new TDriverOrders();
            } else {
                fragment = new MyFragment();
            }
        } else {
            // Link items open TInetBrowser with the page's link and name; every page whose "link#"
            // id matches is started.
            String item_id = navDrawerItems.get(position).getId();
            for (Map<String, Object> m1 : TApplication.apages) {
                String a_id = (String) m1.get("id");
                String a_name = (String) m1.get("name");
                String a_link = (String) m1.get("link");
                if (item_id.equals("link#" + a_id)) {
                    Intent inetPage = new Intent(getApplicationContext(), TInetBrowser.class);
                    inetPage.putExtra("url", a_link);
                    inetPage.putExtra("title", a_name);
                    startActivity(inetPage);
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            }

            // Clients get their order history screen. In driver or loader mode the orders list is
            // already the main fragment, so only the drawer closes.
            if (item_id.equals("orders")) {
                if (!TApplication.auth_mode.equals("driver") && !TApplication.auth_mode.equals("ldr")) {
                    Intent oHistory = new Intent(getApplicationContext(), TClientOrders.class);
                    startActivity(oHistory);
                }
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            if (item_id.equals("login")) {
            }

            if (item_id.equals("cab")) {
                mDrawerLayout.closeDrawer(mDrawerList);
                Intent oprofile = new Intent(getApplicationContext(), TProfile.class);
                startActivity(oprofile);
            }
            if (item_id.equals("logout")) {
            }
            // The dialog is kept in dlg, the same field closeDlg uses.
            if (item_id.equals("disp")) {
                ad_disp.setMessage("Связаться с Диспетчером?");
                dlg = ad_disp.create();
                dlg.setTitle("Подтверждение действия");
                dlg.show();
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            if (item_id.equals("market")) {
                Intent mf = new Intent(getApplicationContext(), PlaceMarket.class);
                startActivity(mf);
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            if (item_id.equals("msg")) {
                mDrawerLayout.closeDrawer(mDrawerList);
                Intent msgpage = new Intent(getApplicationContext(), TMessenger.class);
                startActivity(msgpage);
            }
            if (item_id.equals("sett")) {
                Intent setpage = new Intent(getApplicationContext(), SettingsPage.class);
                startActivity(setpage);
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            // Opens a chat with the dispatcher number through supportCall.
            if (item_id.equals("supp")) {
                supportCall();
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            // Exit only asks for confirmation; the process ends in the dialog's positive button.
            if (item_id.equals("exit")) {
                closeDlg();
            }
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The container is replaced only while tab_1_visible is false, and the flag is then
            // set, so the start fragment is placed once per onCreate.
            if (!tab_1_visible) ft.replace(R.id.frame_container, fragment);
            ft.addToBackStack(null);
            ft.commit();
            tab_1_visible = true;
            // Marks drawer item 1 as checked.
            list_slidermenu.setItemChecked(1, true);
            list_slidermenu.setSelection(1);

            // update selected item and title, then close the drawer
            setTitle(TApplication.f_city_name);
            // setTitle is overridden to store mTitle only, so the action bar title is not changed
            // here.
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    /**
     * Picks the number the same way callDisp does, then opens a WhatsApp chat through
     * api.whatsapp.com with empty text. If WhatsApp is not installed, startActivity throws and the
     * catch only logs it.
     */
    public static void supportCall() {
        String nphone = TApplication.sys_params.get("disp_phone").toString();
        String c_id, p1;
        for (Map<String, Object> m1 : TApplication.gcities) {
            c_id = m1.get("c_id").toString();
            p1 = m1.get("disp_phone").toString().trim();
            if ((c_id.equals(TApplication.f_city_id)) && (p1.length() >= 11)) {
                nphone = p1;
                break;
            }
        }

        try {
            String text = "";

            String toNumber = nphone;

            // The MAIN action is replaced by ACTION_VIEW on the next call.
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setAction(Intent.ACTION_VIEW);

            // The number goes into the URL unchanged; the empty text encodes to an empty string.
            text = "https://api.whatsapp.com/send?phone=" + toNumber + "&text=" + URLEncoder.encode(text, "UTF-8");
            // Limiting the intent to the com.whatsapp package stops it from opening in a browser.
            sendIntent.setPackage("com.whatsapp");
            sendIntent.setData(Uri.parse(text));
            mFActivity.startActivity(sendIntent);
        } catch (Exception e) {
            Log.e("ERROR WHATSAPP", e.toString());
        }
    }

    /**
     * Resets the action bar title to the current city name.
     */
    public static void reTitles() {
        setTitle2(TApplication.f_city_name);
    }

    /**
     * Stores the title without touching the action bar; setTitle2 is what changes the visible
     * title.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    /**
     * Uses mFActivity, so it acts on the latest main screen.
     */
    public static void setTitle2(CharSequence title) {
        mFActivity.getSupportActionBar().setTitle(title);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs again on every invalidateOptionsMenu, and each successful poll calls that, so the timer
     * item always shows the latest _atimer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The driver menu must contain injob0, and both menus must contain atimer with an action
        // view that has atime.
        page_menu = menu;
        // Switch in specific Menu item
        if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
            getMenuInflater().inflate(R.menu.main, page_menu);
            MenuItem menuItemChoice = menu.findItem(R.id.injob0);

            View switchAsView = menuItemChoice.getActionView();
            switch_injob = (Switch) switchAsView.findViewById(R.id.switchForActionBar);
            // The switch is checked before the listener is attached, so setting the first state
            // does not call GeoLocStatus or start a poll.
            if (TApplication.gv_injob == 1) switch_injob.setChecked(true);
            switch_injob.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling changes gv_injob and starts or stops service location updates.
                    // Polling right away sends the new injob value, and the TDrvOrder1 list is
                    // refreshed when its view exists.
                    if (isChecked) {
                        TApplication.gv_injob = 1;
                        GeoLocStatus(true);
                    } else {
                        TApplication.gv_injob = 0;
                        GeoLocStatus(false);
                    }
                    getNews();
                    if (TDrvOrder1.view != null) {
                        TDrvOrder1.refreshPList(c);
                    }
                }
            });
        } else {

            getMenuInflater().inflate(R.menu.menu_client_index, page_menu);
        }

        // The timer shows when _atimer is set and is not "-"; in driver or loader mode it takes
        // the place of the job switch.
        if ((_atimer.length() > 0) && (!_atimer.equals("-"))) {
            if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
                page_menu.findItem(R.id.injob0).setVisible(false);
            }

            MenuItem menuItemChoice = page_menu.findItem(R.id.atimer);
            View switchAsView = menuItemChoice.getActionView();
            TextView atime = (TextView) switchAsView.findViewById(R.id.atime);
            atime.setText(_atimer);

            // Example: "00:00" or "-03:10" shows "Опоздание" in red; "12:30" stays black and shows
            // the time.
            if ((_atimer.equals("00:00")) || (_atimer.indexOf("-") != -1)) {
                atime.setTextColor(Color.RED);
                atime.setText("Опоздание");
            } else {
                atime.setTextColor(Color.BLACK);
            }

            atime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the order only when the server gave an order id, passing ost "1".
                    if (_atimer_id.length() > 0) {
                        Intent orderPage = new Intent(getApplicationContext(), TOrder.class);
                        orderPage.putExtra("oid", _atimer_id);
                        orderPage.putExtra("ost", "1");
                        startActivity(orderPage);
                    }
                }
            });
            page_menu.findItem(R.id.atimer).setVisible(true);
        } else {
            if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
                page_menu.findItem(R.id.injob0).setVisible(true);
            }
            page_menu.findItem(R.id.atimer).setVisible(false);
        }

        return true;
    }

    /**
     * The toggle consumes taps on the home icon and opens or closes the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle nav drawer on selecting action bar app icon/title
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements
            AdapterView.OnItemClickListener {
        /**
         * position indexes navDrawerItems in the order onCreate built them.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // display view for selected nav drawer item
            displayView(position);
        }
    }

    /**
     * Returns false and shows the platform dialog, with request code 200, when Play services are
     * missing or out of date.
     */
    private boolean checkGooglePlayServices() {
        int checkResult = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(c);
        if (checkResult != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(checkResult, this,
                    REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            return false;
        }
        return true;
    }

    /**
     * A loader-only user becomes "ldr", any user with the driver flag becomes "driver", and with
     * neither flag auth_mode stays as it was. The mode is saved, the splash screen restarts the
     * app, and this activity finishes.
     */
    public static void setAppMode(int num) {
        if (!TApplication.usrInfo.mode_drv && TApplication.usrInfo.mode_ldr) {
            TApplication.auth_mode = "ldr";
        } else if (TApplication.usrInfo.mode_drv) {
            TApplication.auth_mode = "driver";
        }

        TApplication.SaveSPref(c, "auth_mode", TApplication.auth_mode);
        Intent s = new Intent(mFActivity, TSplashScreen.class);
        mFActivity.startActivity(s);
        // main_ready is cleared so LocationTask may again show geoDialog.
        main_ready = false;
        mFActivity.finish();
    }

    /**
     * Restarts through the splash screen without changing the mode.
     */
    public static void MainRestart() {
        Intent s = new Intent(mFActivity, TSplashScreen.class);
        mFActivity.startActivity(s);
        main_ready = false;
        mFActivity.finish();
    }

    /**
     * An AsyncTask can execute only once, so every check creates a new task.
     */
    public static void checkGpsEnabled() {
        mt = (LocationTask) new LocationTask().execute();
    }

    /**
     * Called by the timer, by the switch and from onCreate. It starts a poll only when none is
     * running and sends the city, the pending pre-request id, injob, location, uid and mode.
     */
    public static void getNews() {
        boolean run_new = true;
        if (NewsTask != null) {
            if (NewsTask.getStatus() != NetFunc3.Status.FINISHED) run_new = false;
        }

        if (run_new) {
            NewsTask = (NetFunc3) new NetFunc3(c) {

                @Override
                protected void onPreExecute() {
                    // Brings the switch in line with gv_injob before each request.
                    if (switch_injob != null) {
                        if (TApplication.gv_injob == 1) switch_injob.setChecked(true);
                        else switch_injob.setChecked(false);
                    }
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(String result) {
                    String notify_dpl = "";
                    String notify_client = "";

                    int update_zyavki = 0;
                    String update_id = "";
                    int new_msgs = 0;

                    // Parses only when the request reported no error and returned text. A missing
                    // field throws JSONException: values already assigned keep their new contents,
                    // and the pending notifications are cleared.
                    if (err_log == null) {
                        if (result.length() > 0) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.getString("res").equals("OK")) {
                                    // Cleared here and set again below only if this answer carries
                                    // a new pre-request.
                                    pre_id_app = "";
                                    _atimer_id = "";
                                    String notify_oid = json.getString("id");
                                    notify_dpl = json.getString("pre_id");
                                    String o_status = json.getString("status");

                                    String accb = json.getString("acc_blc");
                                    _drv_live = json.getString("drv_live");
                                    _atimer_id = json.getString("atime_id");
                                    _atimer = json.getString("atime");
                                    _c_bonus = json.getString("c_bonus");
                                    new_msgs = json.getInt("new_msgs");
                                    // The drawer is redrawn only when the unread count differs
                                    // from the stored one; the new count is saved either way.
                                    if (new_msgs != TApplication.new_msgs) update_zyavki = 1;
                                    TApplication.new_msgs = new_msgs;
                                    TApplication.SaveIPref(c, "new_msgs", TApplication.new_msgs);

                                    // Redraws the drawer list when the unread count changed.
                                    if (update_zyavki == 1) adapter.notifyDataSetChanged();

                                    // Обновить обе верхние напоминалки времени
                                    mFActivity.invalidateOptionsMenu();
                                    // Перепишем обновление заголовка, с кол-вом Заявок - клиенту
                                    if (TClientOrders.c != null) ActivityCompat.invalidateOptionsMenu((Activity) TClientOrders.c);

                                    // На главном экране водителя
                                    if (TDriverOrders.acc_balance != null) {
                                        // Updates the balance label on the driver's main screen
                                        // when that view exists.
                                        TDriverOrders.acc_balance.setText("Баланс: " + accb);
                                    }

                                    // Уведомляем водилу или клиента
                                    if (notify_oid.length() > 0) {
                                        // Client status "1" queues a status-change notification
                                        // and status "5" queues the driver-waiting one.
                                        if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
                                            long n_dpl = Integer.parseInt(notify_oid);
                                        } else {
                                            if (o_status.equals("1")) {
                                                notify_client = notify_oid;
                                            }
                                            if (o_status.equals("5")) {
                                                update_id = notify_oid;
                                            }
                                        }
                                    }

                                    // Предварительные запросы только водителю или грузчику
                                    if ((notify_dpl.length() > 0)) {
                                        // Clients never get pre-requests, even if the server sends
                                        // one.
                                        if (!TApplication.auth_mode.equals("driver") && !TApplication.auth_mode.equals("ldr")) {
                                            notify_dpl = "";
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                notify_dpl = "";
                                notify_client = "";
                                update_id = "";
                                e.printStackTrace();
                            }
                        }
                    }

                    // Таймер заказа для водилы и уведомления
                    if ((_atimer.equals("00:00")) || (_atimer.indexOf("-") != -1)) {
                        // Runs after every poll, even a failed one, using the last stored _atimer.
                        // Example: a last warning at 1000 s and now 1200 s gives 200 < 300, so it
                        // is skipped; at 1300 s it fires.
                        long timestamp = System.currentTimeMillis() / 1000L;
                        if (_atimer_id.length() > 0) {
                            if ((timestamp - _atimer_warning_last) >= 5*60) {
                                showNotify("Уведомление заказа",
                                        "Уведомление заказа",
                                        "Время подачи машины истекло!",
                                        MainActivity.class,
                                        _atimer_id,
                                        "1",
                                        true,
                                        R.raw.driver_here
                                );
                                _atimer_warning_last = timestamp;
                            }
                        }
                    }

                    // Если пришел предварительный запрос
                    if (notify_dpl.length() > 0) {
                        // Pre-request with ost "0"; its id is remembered and sent on the next
                        // poll.
                        showNotify("Запрос на заказ",
                                "Обновление заявок",
                                "Вам поступил запрос на заказ!",
                                MainActivity.class,
                                notify_dpl,
                                "0",
                                true,
                                R.raw.inaddr
                        );
                        pre_id_app = notify_dpl;
                    }
                    // Изменился статус заказа клиента
                    if (notify_client.length() > 0) {
                        // Client status change, opened with ost "1".
                        showNotify("Изменение статуса заказов",
                                "Обновление заказов",
                                "Изменение статуса ваших заказов!",
                                MainActivity.class,
                                notify_client,
                                "1",
                                true,
                                R.raw.status_change
                        );
                    }
                    // Водитель ожидает на адресе
                    if (update_id.length() > 0) {
                        // Driver waiting at the address: besides the notification, the client's
                        // order list opens at once with the order id under "_id4".
                        showNotify("Изменение статуса заказов",
                                "Обновление заказов",
                                "Водитель ожидает на адресе!",
                                MainActivity.class,
                                update_id,
                                "4",
                                true,
                                R.raw.status_change
                        );
                        Intent oHistory = new Intent(mFActivity.getApplicationContext(), TClientOrders.class);
                        oHistory.putExtra("_id4", update_id);
                        mFActivity.startActivity(oHistory);
                    }
                    super.onPostExecute(result);
                }
            }.execute(
                    "action=app/news",
                    "ci_id=" + TApplication.f_city_id,
                    "pre_id_app=" + pre_id_app,
                    "injob=" + TApplication.gv_injob,
                    "loc=" + TApplication.gv_location,
                    "uid=" + TApplication.usrInfo.uid,
                    "auth_mode=" + TApplication.auth_mode
            );
        }
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service puts fixes under "ru.brivatec.location"; intents without one are
            // ignored.
            Location location = intent.getParcelableExtra("ru.brivatec.location");
            if (location != null) {
                if (mLastLocation == null) {
                    mLastLocation = location;
                }
                // Copies the fix into the stored object rather than replacing the reference.
                mLastLocation.set(location);
                TApplication.LocationToStr(mLastLocation);
            }
        }
    }


    /**
     * Checks whether the GPS provider is enabled off the main thread. When it is off, reconnects
     * Play services and, in driver or loader mode before main_ready is set, asks to turn location
     * on.
     */
    static class LocationTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays false when the check throws, so an error counts as GPS off.
         */
        boolean gps_enabled = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final Void... args) {
            try {
                // LOCATION_SERVICE is the Context constant that the enclosing activity inherits.
                LocationManager locationService = (LocationManager) c.getSystemService(LOCATION_SERVICE);
                gps_enabled = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With GPS off it reconnects Play services and, in driver or loader mode, asks to turn
            // location on. Since main_ready is then set to false, each 15-second tick with GPS
            // still off asks again.
            if (!gps_enabled) {
                // Видим что ГЕО отключено
                if (mGoogleApiClient != null) mGoogleApiClient.connect();

                // Проверим первый запуск без гугла и если водитель то диалог гео
                if (!main_ready) {
                    if ((TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr"))) {
                        // Первый запуск и геолокация отключена - отбиваемся и включаем режим уведомления
                        geoDialog();
                        first_nogps_notify = true;
                    }
                }
                main_ready = false;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Every notification uses id 0, so a new notification replaces the one on screen; its
     * PendingIntent's request code is the order's id. An empty oid or ost leaves that extra out of
     * the intent.
     */
    public static void showNotify(String ticker, String title, String message, Class<?> prntClass, String oid, String ost, boolean vibrate, int sound) {
        // Targets prntClass; the notifications from getNews pass MainActivity, whose onResume
        // opens the order.
        Intent intent = new Intent(c, prntClass);
        if (oid.length() > 0) {
            intent.putExtra("oid", oid);
        }
        if (ost.length() > 0) {
            intent.putExtra("ost", ost);
        }

        // When oid is not empty it must parse as an int, because it becomes the request code.
        // FLAG_UPDATE_CURRENT refreshes extras for the same code, FLAG_ONE_SHOT allows one use,
        // and FLAG_IMMUTABLE is required on newer platforms.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, oid.length() > 0 ? Integer.parseInt(oid) : 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = c.getResources();
        Notification.Builder builder;

        // Channels exist from API 26. Creating a channel that already exists with the same id does
        // not reset its settings, so calling this on every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = "Name";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("ID", name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            nm.createNotificationChannel(channel);
            // Posted on the channel with id "ID"; below API 26 no channel is involved.
            builder = new Notification.Builder(c, channel.getId()).setContentIntent(pendingIntent);
        } else {
            builder = new Notification.Builder(c)
                    .setContentIntent(pendingIntent);
        }

        // Auto-cancel removes the notification once it is tapped.
        builder
                .setSmallIcon(R.drawable.notify_small) // маленькая картинка
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher)) // большая картинка
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message); // Текст уведомления
        Notification notification = builder.build();
        nm.notify(0, notification);
        // Vibrates for 500 ms.
        if (vibrate) {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
        // воспроизведение звука
        MediaPlayer mp = MediaPlayer.create(c, sound);
        // A new MediaPlayer is created on every call, so sound must be a valid raw resource id.
        // Each one is released once its sound has played.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    /**
     * Every call builds a new dialog from ad_close and starts its own one-shot Timer that
     * dismisses dlg after 10 seconds.
     */
    public void closeDlg() {
        dlg = ad_close.create();
        dlg.setTitle("Подтверждение действия");
        dlg.show();

        // Через 10 секунд закрываем диалог
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                // Cancelling the Timer after its single run ends its thread.
                t.cancel();
                dlg.dismiss();
            }
        }, 10000);
    }

    /**
     * GeoLocStatus(false) stops service updates and clears geoService for the whole app; the poll
     * timer is cancelled for this instance only.
     */
    @Override
    public void onDestroy () {
        super.onDestroy();
        // A newer main screen may already be running, and then app_running must stay true.
        if (mFActivity == this) TApplication.app_running = false;
        GeoLocStatus(false);
        CurrentLocation_timer.cancel();
        // A main screen created meanwhile has put its own listener in locLstnr: that one stays.
        if (mFActivity == this) locMgr.removeUpdates(locLstnr);
    }

    // ================================= Сервис локации ===========================================

    // A reference to the service used to get location updates.
    static LocationUpdatesService mService = null;

    // Tracks the bound state of the service.
    private boolean mBound = false;

    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // The binder is a LocalBinder, so the service runs in this process; if geoService was set
        // before the bind completed, updates start now.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            if (geoService) mService.requestLocationUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost; updates are removed before the
            // reference is dropped.
            if (geoService) mService.removeLocationUpdates();
            mService = null;
            mBound = false;
        }
    };


    // ======================================== РАЗРЕШЕНИЯ ========================================

    // Разрешения, запрашиваемые при старте
    static String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE
    };

    // Флаги
    static boolean tab_1_visible, geoService, first_nogps_notify;
    /**
     * Static location manager and listener; onCreate replaces the listener on every creation.
     */
    static LocationManager locMgr;
    static MyLocationListener locLstnr;

    /**
     * Handles GPS fixes and provider changes. In driver or loader mode, turning the provider off
     * shows a toast and geoDialog, and turning it on shows a toast.
     */
    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // The first fix becomes the stored object; later fixes are copied into it.
            if (mLastLocation == null) {
                mLastLocation = loc;
            }
            mLastLocation.set(loc);
            TApplication.LocationToStr(mLastLocation);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if ((TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr"))) {
                Toast.makeText(c, "Геолокация отключена!", Toast.LENGTH_SHORT).show();
                geoDialog();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if ((TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr"))) {
                Toast.makeText(c, "Геолокация OK!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Checks fine location only; GeoLocStatus needs it before starting service updates.
     */
    static boolean checkPermissionsLoc() {
        return ActivityCompat.checkSelfPermission(mFActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Returns true when RECORD_AUDIO and CALL_PHONE are both granted. Otherwise it requests the
     * missing ones with code 99 and returns false at once, because the answer arrives later in
     * onRequestPermissionsResult.
     */
    static boolean checkPermissions() {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mFActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(mFActivity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 99);
            return false;
        }
        return true;
    }

    /**
     * Requests fine location with code 34; onRequestPermissionsResult handles the answer.
     */
    static void requestPermissionLoc() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(mFActivity, Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {

            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            ActivityCompat.requestPermissions(mFActivity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    34);

        } else {
            Log.i("TAG", "Requesting permission");
            ActivityCompat.requestPermissions(mFActivity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    34);
        }
    }

    // Обработка запроса разрешения
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 99 from checkPermissions falls into the else branch and is only logged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For code 100 or 34, a grant of the first permission starts GPS updates on the listener
        // and reconnects Play services.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mGoogleApiClient != null) mGoogleApiClient.reconnect();
                locMgr.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locLstnr);
            }
        } else {
            Log.i("TAG", "onRequestPermissionResult");
            if (requestCode == 34) {
                // An empty result means the user dismissed the request.
                if (grantResults.length <= 0) {
                    // If user interaction was interrupted, the permission request is cancelled and you
                    // receive empty arrays.
                    Log.i("TAG", "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    locMgr.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locLstnr);
                    if (mGoogleApiClient != null) mGoogleApiClient.reconnect();
                    // When that view exists, it is hidden and the location settings check runs.
                    if (TTabNewsList.loc_desclouse != null) {
                        TTabNewsList.loc_desclouse.setVisibility(View.GONE);
                        MainActivity.geoDialog();
                    }
                }
            }
        }
    }

    // =============================================================================================
    // Enable GPS request code is 199
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 199 is the request code geoDialog uses; Play services reconnect whatever the user chose.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 199) {
            if (mGoogleApiClient != null) mGoogleApiClient.reconnect();
        }
    }

    /**
     * Checks location settings for a high-accuracy request with a 30 s interval and a 5 s fastest
     * interval. When settings need changing, the system dialog is shown from mFActivity; it
     * returns at once if the client was never built.
     */
    public static void geoDialog() {
        if (mGoogleApiClient == null) return;

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Always shows the dialog, without the option to stop future prompts.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final com.google.android.gms.common.api.Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    // Only RESOLUTION_REQUIRED is handled; any other status code does nothing, and
                    // a failure to launch the resolution is swallowed.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog and check the result in onActivityResult().
                            mFActivity.startIntentSenderForResult(status.getResolution().getIntentSender(),
                                    199, new Intent(), 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });
    }

    /**
     * Keeps at most one "geo" dialog in TApplication.dlgs: a new one is built only when none is
     * stored or the stored one is no longer showing.
     */
    public static void geoDialog2() {
        boolean d1 = false;
        AlertDialog d0 = (AlertDialog) TApplication.dlgs.get("geo");
        if (d0 != null) {
            if (!d0.isShowing()) {
                TApplication.dlgs.remove("geo");
                d1 = true;
            }
        } else {
            d1 = true;
        }

        if (d1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFActivity);
            builder
                    .setMessage("Чтобы продолжить, необходимо включить на устройстве геолокацию, " +
                            "для корректной работы с заказами и улучшения сервиса.")
                    .setIcon(R.drawable.ic_gps)
                    .setTitle("Необходимые действия");
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            // The later call wins, so the dialog cannot be cancelled with back or an outside tap.
            builder.setCancelable(false);
            // Replaces the earlier OK button and opens the system location settings.
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mFActivity.startActivity(myIntent);
                        }
                    }
            );
            builder.setNegativeButton("Нет, спасибо",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }
            );
            AlertDialog al = builder.create();
            al.show();
            // Stored under "geo" so the next call can see whether it is still on screen.
            TApplication.dlgs.put("geo", al);
        }
    }
    // ===================================

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The listener is registered in onStart and removed in onStop; this comparison changes no
        // state.
        key.equals("requesting_location_updates");
    }

}
