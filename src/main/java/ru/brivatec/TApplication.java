/*
 * Holds the app's process-wide state in static fields, plus static helpers that any screen calls
 * directly. Before onCreate, attachBaseContext sets up crash reporting. onCreate then reads the
 * app version and a device id, restores saved settings, the address history and the user from one
 * SharedPreferences file, sets up the image cache and the local database, and measures the screen.
 * Later changes go back to that same file through the Save*Pref, SaveAuth and SetLast* helpers, so
 * the keys written there must match the keys read in onCreate. The other helpers format dates,
 * durations, phone numbers and digits, convert between a Location and its "lat,lon" text, and open
 * dialogs, a loading overlay and other screens.
 */
package ru.brivatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

import ru.brivatec.utils.Suggestion;
import ru.brivatec.utils.TUinfo;

/**
 * Everything apart from the lifecycle overrides is static, so the state lasts for the process and
 * any screen can read or change it without a reference to this object.
 */
public class TApplication extends MultiDexApplication {

    public static boolean app_is_test=false; // режим тестирования/разработки

    // пути к серверным скриптам
    public static String gv_url_path="https://transport.example"; // адрес сервера
    public static String gv_payment_url="https://payments.example/mobile/app_payment_add.php"; // адрес страницы оплаты
    public static String gv_url_api="https://api.transport.example"; // адрес api

    public static int use_service_news=1; // показывать новости

    // данные пользователя
    public static TSess_data sess=new TSess_data();
    /**
     * onCreate replaces this object wholesale when a stored JSON copy exists, so a reference taken
     * before that points at the old instance.
     */
    public static TUinfo usrInfo=new TUinfo();
    /**
     * SetLastDrvId keeps this field and its stored key in step; assigning the field directly does
     * not persist it.
     */
    public static long last_drv_id=0; // id последней заявки на Drv
    public static long last_drv_pre_id=0; // id последней заявки на DrvPre
    public static String last_addr=""; // последний адрес

     // данные локации
    public static boolean gv_visited=false; // посещал основную страницу
    /**
     * In the shown code only LocationToStr sets this; it stays null until then.
     */
    public static Location gv_location_xy;
    public static String f_country_id="0"; // id-страны
    public static String f_city_id=""; // id-города
    public static String f_city_name=""; // имя
    public static String f_sale_id=""; // id-скидки
    public static String f_type_id=""; // id-автомобиля
    public static String city_usegrid="0"; // использовать настраиваемый прайслист
    public static int atype_filter=0; // фильтрация по типам авто
    
    /**
     * -1 is the value read when nothing has been stored.
     */
    public static int def_ci_id=-1; // id-города из сохранений.

    // данные по заказу
    public static int gv_in_order=0; // у нас в работе заявка
    /**
     * onCreate sets it to 1 when the stored gv_in_order is 1; otherwise it keeps its starting 0.
     */
    public static int gv_injob=0; // у нас в работе заявка
    public static String gv_in_order_did="0"; // id-водителя из заказа
    public static String gv_in_order_id="0"; // id-заказа
    public static String gv_in_order_status="0"; // статус

    /**
     * Maps a caller-chosen key to the AlertDialog that showmessage last created for it;
     * showmessage uses it to avoid a second copy.
     */
    public static Map<String,Object> dlgs = new HashMap<>(); // диалоги/модалки на форме, не дублировать

    // данные из бек-енда /* не типизированные */
    public static ArrayList<Map<String, Object>> auto_types_for_drv = new ArrayList<>();   // список автомобилей для водителей
    public static ArrayList<Map<String, Object>> auto_types = new ArrayList<>(); // список автомобилей для клиентов
    public static ArrayList<Map<String, Object>> auto_params = new ArrayList<>(); // список параметров автомобиля
    public static Map<String,Object> sys_params = new HashMap<>(); // системные параметры
    public static ArrayList<Map<String, Object>> regforms = new ArrayList<>(); // поля формы регистрации
    /**
     * getCityName and getCCity read each entry by its "c_id" and "c_name" keys.
     */
    public static ArrayList<Map<String, Object>> gcities = new ArrayList<>();   // список городов
    public static ArrayList<Map<String, Object>> cancel_reasons = new ArrayList<>(); // список причин отмены
    /**
     * onCreate restores this list from JSON, and setAddrHist saves the whole list again on each
     * addition. Entries use the keys "full", "addr", "point", "region", "city", "place", "ish" and
     * "istarget".
     */
    public static ArrayList<Map<String, Object>> addr_history = new ArrayList<>(); // история ввода адресов
    public static ArrayList<Map<String, Object>> cpns = new ArrayList<>(); // список скидочных акций
    public static ArrayList<Map<String, Object>> ctgrs = new ArrayList<>(); // список категорий
    public static ArrayList<Map<String, Object>> update_links = new ArrayList<>(); // ссылки для обновления
    public static ArrayList<Map<String, Object>> apages = new ArrayList<>();
    public static String clist_hash="0";

    public static String auth_mode="";   // метод авторизации
    /**
     * KillAuth puts this back to "0" in memory.
     */
    public static String app_token="0";   // токен приложения

    public static String devId="";   // id- устройства

    /**
     * onCreate overwrites both version fields from the package info; 1 and "1.0" remain only if
     * that lookup fails.
     */
    public static int app_ver=1;   // версия приложения,цифры
    public static String app_ver_name="1.0";   // версия приложения, имя

    public static boolean app_visible=true;   // активно ли приложени
    public static boolean app_running=false;   // приложение запущено
    public static boolean app_is_first=true;   // приложение используется впервые

    public static String fb_token=""; // токен для firebase

    public static String gv_location=""; // координаты строкой "широта,долгота"

    public static boolean gv_use_sounds=false;   // использовать звуковые уведомления
    public static boolean gv_use_autoupd=false;   // автообновление

    // мета данные
    public static int new_msgs=0;   // активных сообшений
    public static int last_n_id=0;   // последняя новость
    public static int last_m_id=0;   // последнее сообшение

    /**
     * The one progress overlay that showLoader and hideLoader share.
     */
    static ProgressDialog _loader;

    /**
     * ReMetric sets these four; the dp values are the pixel values divided by the display density.
     */
    public static int pxH = 0;   // габариты экрана
    public static int pxW = 0;   // габариты экрана
    public static float dpH = 0;   // габариты экрана
    public static float dpW = 0;   // габариты экрана

    private static String PACKAGE_NAME;
    private static String app_prefix;

    /**
     * Assigned near the end of onCreate. ReMetric dereferences it, so ReMetric must not run before
     * that assignment.
     */
    private static TApplication singleton;
    /**
     * An instance method that returns the static singleton, so the caller already needs a
     * TApplication to reach it.
     */
    public TApplication getInstance(){
        return singleton;
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig){
        super.onConfigurationChanged(newconfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so crash reporting is active for the rest of start-up.
        super.attachBaseContext(base);

        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
        // Reports go out as JSON, posted to crashrep.php under gv_url_path with a 10 s connection
        // timeout.
        builder.setBuildConfigClass(org.acra.BuildConfig.class)
                .setReportFormat(StringFormat.JSON);

        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setUri(TApplication.gv_url_path+"/crashrep.php")
                .setHttpMethod(HttpSender.Method.POST)
                .setConnectionTimeout(10000)
                .setEnabled(true);

        ACRA.init(this, builder);

        // вставить индивидуальные данные для отладчика
        ACRA.getErrorReporter().putCustomData("userName", usrInfo.phone);
        ACRA.getErrorReporter().putCustomData("userToken", usrInfo.uid);
        ACRA.getErrorReporter().putCustomData("devId", devId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);

        try {
            // If the package lookup throws, the stack trace is printed and app_ver and
            // app_ver_name keep their defaults.
            app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            app_ver_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The device id is the system ANDROID_ID passed through Utils.md5.
        devId=Utils.md5(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        PACKAGE_NAME =getApplicationContext().getPackageName();
        final Pattern pattern = Pattern.compile("com[.](.*)[.]");
        final Matcher matcher = pattern.matcher(PACKAGE_NAME);
        while (matcher.find()) {
            app_prefix= matcher.group(1);
        }
        // The preference file name is fixed as "brivatec_sett" whatever the package name is.
        // Every Save*Pref helper, SaveAuth and the loading below build the name from app_prefix,
        // so changing it leaves all stored settings behind.
        app_prefix = "brivatec";


        // инициализация хранилища в приложении
        final SharedPreferences prefs = getSharedPreferences(app_prefix + "_sett", Context.MODE_PRIVATE);

        // Each key below is read with a default that applies when it has never been saved; key
        // names and types must match what the save helpers write.
        gv_visited=prefs.getBoolean("gv_visited", false);
        app_is_first=prefs.getBoolean("app_is_first", true);
        gv_use_autoupd=prefs.getBoolean("gv_use_autoupd", false);
        gv_use_sounds=prefs.getBoolean("gv_use_sounds", false);
        app_token=prefs.getString("app_token", "0");
        last_drv_id=prefs.getLong("last_drv_id", 0);
        last_drv_pre_id=prefs.getLong("last_drv_pre_id", 0);
        last_addr=prefs.getString("last_addr", "");
        atype_filter=prefs.getInt("atype_filter", 0);
        use_service_news=prefs.getInt("use_service_news", 1);

        def_ci_id=prefs.getInt("def_ci_id", -1);

        gv_in_order=prefs.getInt("gv_in_order", 0);
        if (gv_in_order==1) gv_injob=1;

        new_msgs=prefs.getInt("new_msgs", 0);
        last_n_id=prefs.getInt("last_n_id", 0);
        last_m_id=prefs.getInt("last_m_id", 0);
        gv_in_order_id=prefs.getString("gv_in_order_id", "0");
        gv_in_order_status=prefs.getString("gv_in_order_status", "0");
        gv_in_order_did=prefs.getString("gv_in_order_did", "0");

        f_city_id=prefs.getString("f_city_id", "0");
        f_city_name=prefs.getString("f_city_name", "");
        // An empty stored city id becomes "0", the same value used when none is stored.
        if (f_city_id.length()==0) f_city_id="0";
        if (f_city_name.length()==0) f_city_name="";

        f_country_id=prefs.getString("f_country_id", "");
        f_sale_id=prefs.getString("f_sale_id", "");
        f_type_id=prefs.getString("f_type_id", "");

        // The default "0,0" is what StrToLocation turns into latitude 0, longitude 0.
        gv_location=prefs.getString("gv_location", "0,0");
        auth_mode=prefs.getString("auth_mode", "");

        fb_token=prefs.getString("fb_token", "");

        // история адресов
        Gson gson_addr = new Gson();
        // The string "0" marks that no history is stored. Deserialising into the raw ArrayList
        // class makes Gson build plain maps, with numbers coming back as Double.
        String addr_hist_str=prefs.getString("addr_history", "0");
        if (!addr_hist_str.equals("0")) {
            addr_history = gson_addr.fromJson(addr_hist_str, addr_history.getClass());
        }

        // данные пользователя
        Gson gUsr = new Gson();
        // Same "0" sentinel. When a value is present, the JSON written by SaveAuth replaces the
        // whole usrInfo object.
        String usr_str=prefs.getString("usrInfo", "0");
        if (!usr_str.equals("0")) {
            usrInfo = gUsr.fromJson(usr_str, usrInfo.getClass());
        }

        // Only a stored "0" triggers the lookup of the ISO-3 country code from the current locale.
        // When nothing was stored, the default read above is the empty string, and that is kept.
        if (f_country_id.equals("0")) { f_country_id=getResources().getConfiguration().locale.getISO3Country(); }

        // настраиваем кэш для картинок
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // The loader is initialised once here, before any screen asks it to show an image. Its
        // config serves the newest request first (LIFO), keeps one decoded size per image in
        // memory, and caps the disk cache at 50 MiB with MD5-named files.
        ImageLoader.getInstance().init(config);

        // Opens a writable database through TDBH and closes it at once, so that opening happens
        // during start-up rather than on first use.
        TDBH dbh = new TDBH(this);
        dbh.getWritableDatabase();
        dbh.close();

        // Must come before ReMetric, which reads singleton.
        singleton = this;

        ReMetric();

    }

    /**
     * Parses "latitude,longitude" text: "55.75,37.61" gives latitude 55.75 and longitude 37.61. An
     * empty string, or one without a comma, returns a Location at 0,0 rather than null. Parts
     * after the second are ignored, and a non-numeric part throws NumberFormatException.
     */
    public static Location StrToLocation(String str) {
        Location mLoc=new Location("city");
        mLoc.setLatitude(0);
        mLoc.setLongitude(0);
        String[] m_loc;
        if (str.length()>0) {
            m_loc=str.split(",");
            if (m_loc.length>1) {
                mLoc.setLatitude(Double.parseDouble(m_loc[0]));
                mLoc.setLongitude(Double.parseDouble(m_loc[1]));
            }
        }
        return mLoc;
    }
    /**
     * Updates two shared fields: the Location itself and its "lat,lon" text, the format
     * StrToLocation reads back. It does not write gv_location to preferences.
     */
    public static void LocationToStr(Location mLoc) {
        gv_location_xy=mLoc;
        gv_location=String.valueOf(mLoc.getLatitude())+","+String.valueOf(mLoc.getLongitude());
    }

    /* пересчитываем габариты экрана */
    public static void ReMetric() {
        // Example: 1080 px at density 2.75 gives about 392.7 dp.
        DisplayMetrics metrics = TApplication.singleton.getApplicationContext().getResources().getDisplayMetrics();
        pxH = metrics.heightPixels;
        pxW = metrics.widthPixels;
        dpH = (pxH / metrics.density);
        dpW = (pxW / metrics.density);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Sets the field and its stored key together so the value survives a restart; onCreate reads
     * it back under the same key.
     */
    public static void SetLastDrvId(Context context,long id) {
        last_drv_id=id;
        SaveLPref(context, "last_drv_id", id);
    }

    /**
     * Same pattern as SetLastDrvId, for last_drv_pre_id.
     */
    public static void SetLastDrvPreId(Context context,long id) {
        last_drv_pre_id=id;
        SaveLPref(context, "last_drv_pre_id", id);
    }


    /**
     * Adds a suggestion to addr_history only when three things hold: its istarget is "0", its
     * lower-cased, trimmed full text is non-empty, and that text contains no stored entry's
     * non-empty full text. The check is containment, not equality: with "main st 1" stored, "main
     * st 12" counts as known and is skipped.
     */
    public static void setAddrHist(Context context,Suggestion sg) {
        // если адрес есть в списке :)
        boolean adfound=false;
        String full_addr="";

        if (sg.getIstarget().equals("0")) {

            full_addr = sg.getFull().trim().toLowerCase();
            for (Map<String, Object> addr : TApplication.addr_history) {
                if (full_addr.contains(addr.get("full").toString().trim().toLowerCase()) && addr.get("full").toString().trim().toLowerCase().length() > 0 && full_addr.length() > 0) {
                    adfound = true;
                    break;
                }
            }

            if (!adfound && full_addr.length() > 0) {
                Map<String, Object> cell_addr = new HashMap<>();
                cell_addr.put("full", sg.getFull());
                cell_addr.put("addr", sg.getAddr());
                cell_addr.put("point", sg.getPoint());
                cell_addr.put("region", sg.getRegion());
                cell_addr.put("city", sg.getCity());
                cell_addr.put("place",sg.getPlace());
                cell_addr.put("ish", "1");
                cell_addr.put("istarget", sg.getIstarget());
                addr_history.add(cell_addr);
                // The whole list is serialised and committed on every addition, so the stored copy
                // matches memory after this call.
                SaveAPref(context, "addr_history", TApplication.addr_history);
            }

        }
    }

    /**
     * Passes on only suggestions whose addr and point are both non-empty; setAddrHist then applies
     * its own istarget and duplicate checks.
     */
    public static void setAddrsHist(Context context,ArrayList<Suggestion> sgs) {
        for(Suggestion sg : sgs) {
            if (sg.getAddr().length()>0 && sg.getPoint().length()>0) {
                setAddrHist(context,sg);
            }
        }
    }

    /**
     * Compares each entry's c_id as text with the decimal form of id, so 12 matches "12". Returns
     * the empty string when no city matches.
     */
    public static String getCityName(int id) {
        for (Map<String, Object> city : gcities)
            if (city.get("c_id").toString().equals(String.valueOf(id))) return city.get("c_name").toString();
        return "";
    }

    /**
     * Stores the list as one JSON string under pkey, the form onCreate reads back for
     * addr_history. Every save helper writes to the same app_prefix + "_sett" file that onCreate
     * reads, using commit(), which writes synchronously before returning.
     */
    public static void SaveAPref(Context context,String pkey, ArrayList<Map<String, Object>> obj) {

        /* сохраняем массив в пкрефы. но сначала в строку */
        Gson gson = new Gson();
        String obj_str = gson.toJson(obj, obj.getClass());

        final SharedPreferences prefs = context.getSharedPreferences(app_prefix + "_sett", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(pkey, obj_str);
        ed.commit();
    }
    public static void SaveSPref(Context context,String pkey,String pval) {
        final SharedPreferences prefs = context.getSharedPreferences(app_prefix + "_sett", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(pkey, pval);
        ed.commit();
    }
    public static void SaveLPref(Context context,String pkey,long pval) {
        final SharedPreferences prefs = context.getSharedPreferences(app_prefix + "_sett", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(pkey, pval);
        ed.commit();
    }
    public static void SaveIPref(Context context,String pkey,int pval) {
        final SharedPreferences prefs = context.getSharedPreferences(app_prefix + "_sett", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(pkey, pval);
        ed.commit();
    }
    public static void SaveBPref(Context context,String pkey,boolean pval) {
        final SharedPreferences prefs = context.getSharedPreferences(app_prefix + "_sett", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(pkey, pval);
        ed.commit();
    }

    /**
     * Writes all of usrInfo as JSON under "usrInfo", the key onCreate restores from.
     */
    public static void SaveAuth(Context context) {
        Gson gson = new Gson();
        String ustr=gson.toJson(usrInfo, usrInfo.getClass());

        final SharedPreferences prefs = context.getSharedPreferences(app_prefix + "_sett", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("usrInfo", ustr);
        ed.commit();
    }
    /**
     * Clears the in-memory token, user auth data and auth mode first, then persists them, so
     * SaveAuth writes the already-cleared usrInfo.
     */
    public static void KillAuth(Context context) {

        app_token="0";
        usrInfo.clearAuth();
        auth_mode="";

        SaveSPref(context,"auth_mode","");
        SaveSPref(context,"app_token","");
        SaveAuth(context);

    }

    /* получаем текущую дату */
    public static String GetCDate(String pt) {
        //platform php/win
        Date date = new Date();
        SimpleDateFormat dateFormat;
        String cdate = "";

        // Only the exact value "win" selects day.month.year. Any other pt, including an empty one,
        // gives year-month-day. Formatting uses the default time zone.
        if (pt.equals("win")) { dateFormat = new SimpleDateFormat("dd.MM.yyyy"); }
        else { dateFormat = new SimpleDateFormat("yyyy-MM-dd"); }

        cdate = dateFormat.format(date);
        return cdate;
    }

    public static String GetCDateTime() {
        Date date = new Date();
        SimpleDateFormat dateFormat;
        String cdate = "";
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        cdate = dateFormat.format(date);
        return cdate;
    }

    /*отображение диалога*/
    public static void showmessage(final Context context,String title,String xmsg,String dlg_key) {

        // A non-empty dlg_key makes the dialog unique per key. If the dialog stored under that key
        // is still showing, nothing new appears; if it was closed, the old entry is removed and a
        // fresh dialog is shown and stored. An empty key always shows a dialog and never records
        // it.
        boolean dis=true;

        if (dlg_key.length()>0) {
            AlertDialog robj = (AlertDialog) dlgs.get(dlg_key);
            if (robj != null) {
                if (robj.isShowing()) { dis=false; }
                else { dlgs.remove(dlg_key); }
            }
        }

        if (dis) {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setMessage(xmsg);
            adb.setTitle(title);
            adb.setPositiveButton("OK", null);
            adb.setCancelable(true);
            AlertDialog ad = adb.create();
            ad.show();
            if (dlg_key.length()>0) { dlgs.put(dlg_key,ad); }
        }
    }

    public static void showmessage(Context context,String title,String xmsg) {
        showmessage(context,title,xmsg,"");
    }

    /**
     * Returns the gcities entry whose c_id text equals f_city_id, the same map object rather than
     * a copy. When none matches it returns a new empty map, so callers never get null.
     */
    public static Map<String,Object> getCCity() {
        Map<String,Object> fcity=new HashMap<>();
        Map<String, Object> cmp;
        for (int i = 0; i < gcities.size(); i++) {
            cmp = gcities.get(i);
            if (f_city_id.equals(cmp.get("c_id").toString())) {
                fcity=cmp;
                break;
            }
        }
        return fcity;
    }
    /*диалог с напоминанием ввода телефона*/
    public static void phoneDialog(final Context context) {

        // Back or outside taps cannot dismiss it; the only button opens SettingsPage.
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setMessage("Необходимо заполнить номер вашего телефона!");
        adb.setTitle("Контактый телефон");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent=new Intent(context, SettingsPage.class);
                context.startActivity(intent);
            }
        });
        adb.setCancelable(false);
        AlertDialog ad = adb.create();
        ad.show();


    }

    /**
     * Passes msg and itn to TMInfo as extras; ShowInfo2 also adds close_form.
     */
    public static void ShowInfo(Context context,String msg,String itn) {
        Intent intent=new Intent(context, TMInfo.class);
        intent.putExtra("msg",msg);
        intent.putExtra("itn",itn);
        context.startActivity(intent);
    }

    public static void ShowInfo2(Context context, String msg, String itn, int close_form) {
        Intent intent=new Intent(context, TMInfo.class);
        intent.putExtra("msg",msg);
        intent.putExtra("itn",itn);
        intent.putExtra("close_form",close_form);
        context.startActivity(intent);
    }

    /**
     * Parses dd.MM.yyyy text and returns its epoch milliseconds as text. A parse failure is caught
     * here: the stack trace is printed and the current time is returned instead.
     */
    public static String StrToTime(String strDate) throws ParseException {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        try
        {
            date = format.parse(strDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        strDate = String.valueOf(date.getTime());
        return strDate;
    }

    /**
     * Uses the same pattern choice as GetCDate, applied to the given date.
     */
    public static String Dformat(Date pdate, String pt)
    {

        //platform php/win
        Date date = pdate;
        SimpleDateFormat dateFormat;
        String cdate = "";

        if (pt.equals("win")) { dateFormat = new SimpleDateFormat("dd.MM.yyyy"); }
        else { dateFormat = new SimpleDateFormat("yyyy-MM-dd"); }

        cdate = dateFormat.format(date);
        return cdate;
    }

    /**
     * Turns a Unix time in seconds into a Russian "time ago" phrase relative to now; 0 or less
     * yields an empty string. Examples: 90 000 s ago gives hours 25 and days 1, so "вчера"; 7 200
     * s gives "2ч назад"; 60 s gives minutes 1, so "минуту назад".
     */
    public static String IntToSDate(long idate) {

        long ts = System.currentTimeMillis()/1000;
        long dt = 0;
        String rstr = "";
        if (idate>0) {
            dt=ts-idate;
            long hours = dt / 3600;
            long minutes = (dt - (hours * 3600)) / 60;
            long days = hours / 24;
            String end_str;
            String days_str;
            if (days > 0) {
                days_str=Long.toString(Math.abs(days));
                char unit = days_str.charAt(days_str.length()-1);
                char unit2 = (days_str.length()>1) ? (char)days_str.charAt(days_str.length()-2) : 0;
                // Chooses the Russian plural from the last digit, and forces the "дней" form when
                // the second-to-last digit is 1: 21 gives "день", 23 gives "дня", 12 and 25 give
                // "дней". A single day is then replaced by "вчера".
                if (days_str.length()<2 || unit2!='1') {
                    if (unit=='1') { end_str="день назад"; } else if ( (unit=='2') || (unit=='3') || (unit=='4') ) { end_str = "дня назад"; } else { end_str = "дней назад"; }
                } else { end_str = "дней назад"; }
                rstr = days + " "+end_str;
                if (days == 1) { rstr = "вчера"; }
            }
            if (days == 0 && hours > 0) {
                String g_str;
                end_str = "ч назад"; g_str = hours + end_str;
                if (hours == 1) { g_str =  "час назад"; }
                rstr= g_str;
            }
            if (days == 0 && hours == 0) {
                end_str = "мин назад";
                rstr = minutes + end_str;
                if (minutes == 1) {
                    rstr = "минуту назад";
                }
            }
        }
        return rstr;
    }

    /**
     * Formats a remaining duration in seconds by the same rules as IntToSDate, but without "назад"
     * and without the special wordings for one day or one minute. Examples: 172 800 s gives "2
     * дня", 3 700 s gives "час", 59 s gives "0мин", and 0 or less gives an empty string.
     */
    public static String IntToTimeOstatok(long ost)
    {
        long dt = 0;
        dt = ost;
        String rstr = "";

        if (ost>0)
        {
            long hours = dt / 3600;
            // Minutes are what is left after whole hours, and they appear only when the total is
            // under an hour.
            long minutes = (dt - (hours * 3600)) / 60;
            long days = hours / 24;
            String end_str;
            String days_str;
            if (days > 0)
            {
                days_str = Long.toString(Math.abs(days));
                char unit = days_str.charAt(days_str.length()-1);
                char unit2 = (days_str.length() > 1) ? (char)days_str.charAt(days_str.length()-2) : 0;
                if (days_str.length() < 2 || unit2 != '1')
                {
                    if (unit == '1')
                    {
                        end_str = "день";
                    }
                    else if ((unit == '2') || (unit == '3') || (unit == '4'))
                    {
                        end_str = "дня";
                    }
                    else
                    {
                        end_str = "дней";
                    }
                }
                else
                {
                    end_str = "дней";
                }
                rstr = days + " " + end_str;
            }
            if (days == 0 && hours > 0)
            {
                String g_str;
                end_str = "ч";
                g_str = hours + end_str;
                if (hours == 1)
                {
                    g_str = "час";
                }
                rstr = g_str;
            }
            if (days == 0 && hours == 0)
            {
                end_str = "мин";
                rstr = minutes + end_str;
            }
        }
        return rstr;

    }

    /**
     * Example: 16 dp at density 3.0 gives 48 px. pxToDp goes the other way with rounding, so 100
     * px at 2.75 gives 36.
     */
    public static int dpToPx(Context context,int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    public static int pxToDp(Context context,int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }

    /**
     * Reads the current width on each call, unlike pxW, which holds the value from the last
     * ReMetric.
     */
    public static int getScreenW(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Each call creates a new player for the status_change sound; the completion listener releases
     * it once playback ends.
     */
    public static void playStatusSound(Context context) {
        MediaPlayer m_peff;
        m_peff = MediaPlayer.create(context,R.raw.status_change);
        m_peff.setOnCompletionListener(MediaPlayer::release);
        m_peff.start();
    }

    /**
     * Uses the window token of the decor's root view, so the keyboard is hidden whichever view in
     * the activity has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);

    }

    /**
     * Inserts separators counting from the end: "-" before the last 4 chars, ")" before the last
     * 8, "(" before the last 12. "+71234567890" becomes "+7123456-7890", then "+7123)456-7890",
     * then "+7(123)456-7890". Input needs at least 10 characters, or substring throws
     * StringIndexOutOfBoundsException; with exactly 10 the "(" lands at the very start.
     */
    public static String formatPhoneNumber(String phone) {
        String mphone=phone;
        mphone=mphone.substring(0,mphone.length()-4)+"-"+mphone.substring(mphone.length()-4,mphone.length());
        mphone=mphone.substring(0,mphone.length()-8)+")"+mphone.substring(mphone.length()-8,mphone.length());
        mphone=mphone.substring(0,mphone.length()-12)+"("+mphone.substring(mphone.length()-12,mphone.length());
        return mphone;
    }

    /**
     * Keeps only ASCII digits, so "a-12b3" gives 123 (the sign is dropped) and text with no digits
     * gives 0. More digits than an int can hold make parseInt throw NumberFormatException.
     */
    public static int returnint(String intval) {
        String digits = intval.replaceAll("[^0-9]","").trim();
        if (digits.length()==0) {digits="0";}
        digits=digits.replaceAll("[^0-9]","");
        int cval = Integer.parseInt(digits);
        return cval;
    }

    //возвращает строку а не инт
    public static String returnsint(String intval) {
        String digits = intval.replaceAll("[^0-9]","").trim();
        if (digits.length()==0) {digits="0";}
        digits=digits.replaceAll("[^0-9]","");
        return digits;
    }

    public static void showForm(Context context,Class<?> clz_form) {
        Intent intent=new Intent(context, clz_form);
        context.startActivity(intent);
    }

    /**
     * Works only for resources that load as BitmapDrawable, since the drawable is cast. Height
     * comes before width in this method's parameters, while createScaledBitmap takes width first.
     * Scaling is unfiltered.
     */
    public static BitmapDescriptor getMapMarker(Context context,int id,int height,int width) {
        Bitmap imageBitmap = ((BitmapDrawable) context.getResources().getDrawable(id)).getBitmap();
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        if (resizedBitmap!=null)
            return BitmapDescriptorFactory.fromBitmap(resizedBitmap);
        else
            return null;
    }

    /**
     * Dismisses any loader still showing before creating a new one, so _loader tracks just one.
     * The new dialog gets a transparent background, and its content is replaced with the
     * progress_overlay layout.
     */
    public static void showLoader(Context context) {

       if(_loader!=null && _loader.isShowing())
       {
           _loader.dismiss();
       }
        _loader = android.app.ProgressDialog.show(context, "", "", true);
       _loader.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
       _loader.setContentView(R.layout.progress_overlay);
    }
    /**
     * Dismisses the last loader created. It relies on showLoader having run at least once, since
     * _loader starts as null.
     */
    public static void hideLoader() {
        _loader.dismiss();
    }

    public static boolean checkAddr(String fulladdr) {
        return true;
    }

}
