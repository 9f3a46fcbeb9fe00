/*
 * Serves as the app's launch screen. It colors the system bars, builds three dialogs (retry,
 * service error and update), and requests a Firebase messaging token. Once that request completes,
 * it loads the app's reference data from the server. get_catalogs sends the preload request on a
 * background thread, then on the UI thread clears and refills the shared lists and user data held
 * in TApplication, and either shows one of the dialogs or moves on. continue_open picks the next
 * screen and closes the splash. The dialogs, flags and helper methods are static and reach the
 * activity through form, so onCreate must have run before any of them is used.
 */
package ru.brivatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.areg.RegAuth;
import ru.brivatec.utils.NetClient;

public class TSplashScreen extends Activity {

    /**
     * Holds the most recently created splash instance. The static helpers use it as the context
     * for starting activities, for running code on the UI thread and for finishing the screen.
     */
    private static Activity form;
    static ProgressDialog pdialog;

    /**
     * Shown when the preload reply is exactly "ERR", offering to retry the connection or quit.
     */
    static MyAlertDialog ad;
    /**
     * Shown for an empty reply, a reply whose res is not "OK", or a reply that fails to parse.
     */
    static MyAlertDialog ad2;
    /**
     * Update prompt whose tag marks the kind of update: 1 for a forced update and 0 for an
     * optional one. The tag is set each time just before the dialog is created.
     */
    static MyAlertDialog adupd;
    /**
     * Holds the dialog most recently created from ad, ad2 or adupd.
     */
    static AlertDialog dlg;
    static NetFunc3 NetFuncTask;
    /**
     * True while a preload request is in flight. get_catalogs returns at once while it is set, so
     * repeated retries cannot run two requests together.
     */
    static boolean preloadTask = false;
    /**
     * Written by the worker thread and read afterwards inside runOnUiThread, which is queued only
     * after the write.
     */
    static String preloadTaskres;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        form = this;
        Utils.darkenStatusBar(this, this.getResources().getColor(R.color.main_orange), false);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.main_orange));
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_orange));

        // Both the Yes button and cancelling the dialog retry the preload. A retry that arrives
        // while a request is still running is dropped by the preloadTask guard.
        ad = new MyAlertDialog(this);
        ad.setMessage("Возможно отсутствует интернет!\nПовторить подключение?");
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                get_catalogs();
            }
        });
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                get_catalogs();
            }
        });
        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Declining ends the whole app process, not just this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                finish();
            }
        });

        ad2 = new MyAlertDialog(this);
        ad2.setMessage("Сервис временно не доступен!\nПовторить подключение?");
        ad2.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                get_catalogs();
            }
        });
        ad2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                get_catalogs();
            }
        });
        ad2.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                finish();
            }
        });

        adupd = new MyAlertDialog(this);
        adupd.setMessage("Доступно обновление приложения!\nУстановить обновление?");
        adupd.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Yes opens a list of update sources built from update_links. Each row's "name" is
                // bound to item_title, and CustomListAdapterDialog adds the row's "img" picture.
                String adp_key[] = new String[]{"name"};
                int adp_lids[] = new int[]{R.id.item_title};
                LayoutInflater factory = getLayoutInflater();
                final View view = factory.inflate(R.layout.dialog_update, null);
                ListView lvUpdateLinks = (ListView)view.findViewById(R.id.custom_list);
                SimpleAdapter adapter = new CustomListAdapterDialog(form, TApplication.update_links, R.layout.update_links_dialog_item, adp_key, adp_lids);
                lvUpdateLinks.setAdapter(adapter);
                // Tapping a row opens that entry's "url" through ACTION_VIEW, so any app that
                // handles the link can take it.
                lvUpdateLinks.setOnItemClickListener((parent, itemClicked, position, id) -> {
                    String link = TApplication.update_links.get(position).get("url").toString();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                });
                new AlertDialog.Builder(form)
                        .setTitle("Источник обновления")
                        .setView(view)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the source list after a forced update restarts the
                                // preload. While the server still reports a newer version, that
                                // brings the forced prompt back. After an optional update,
                                // cancelling just continues into the app.
                                if (adupd.getTag().toString().equals("1"))
                                    get_catalogs();
                                else
                                    continue_open();
                            }
                        })
                        .show();
            }
        });
        adupd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // setTag(1) stores an Integer whose toString is "1", and setTag(0) gives "0".
                // Declining or cancelling a forced update therefore ends the process, while an
                // optional one proceeds through continue_open.
                if (adupd.getTag().toString().equals("1")) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    finish();
                } else {
                    continue_open();
                }
            }
        });
        adupd.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (adupd.getTag().toString().equals("1")) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    finish();
                } else {
                    continue_open();
                }
            }
        });

        // get_catalogs is started from this listener, so preloading waits for the token request.
        // A failed request or a null token still proceeds, just without subscriptions or saving.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this, task -> {
            String newToken = task.isSuccessful() ? task.getResult() : null;
            if (newToken != null) {
                Log.e("newToken", "token received");

                // An empty auth_mode subscribes to the cli_ topics; any other value subscribes to
                // the drv_ topics. The per-city topic is added only when f_city_id is neither
                // empty nor "0". For example, city 15 in client mode gives "cli_all" and "cli_15".
                if (TApplication.auth_mode.length() == 0) {
                    FirebaseMessaging.getInstance().subscribeToTopic("cli_all");
                    if (!TApplication.f_city_id.equals("0") && TApplication.f_city_id.length() > 0)
                        FirebaseMessaging.getInstance().subscribeToTopic("cli_" + TApplication.f_city_id);
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("drv_all");
                    if (!TApplication.f_city_id.equals("0") && TApplication.f_city_id.length() > 0)
                        FirebaseMessaging.getInstance().subscribeToTopic("drv_" + TApplication.f_city_id);
                }

                // The token is stored and saved to preferences only when Google Play services
                // report SUCCESS. Otherwise fb_token keeps its earlier value, and that value is
                // what the preload request sends.
                int googlePlayServicesCheck = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this);
                if (googlePlayServicesCheck == ConnectionResult.SUCCESS) {
                    TApplication.fb_token = newToken;
                    TApplication.SaveSPref(TSplashScreen.this, "fb_token", TApplication.fb_token);
                }
            }
            get_catalogs();
        });
    }

    public static void formclose() {
        form.finish();
    }

    public static void get_catalogs() {
        if (TSplashScreen.preloadTask) return;
        TSplashScreen.preloadTask = true;

        new Thread(() -> {
            // netRequest is called off the UI thread. It sends the current city, auth mode and
            // stored token as request parameters.
            preloadTaskres = new NetClient().netRequest("action=app/preload", "ci_id=" + TApplication.f_city_id,
                    "auth_mode=" + TApplication.auth_mode, "fb_token=" + TApplication.fb_token);
            form.runOnUiThread(() -> {
                // The flag is cleared before any dialog can appear, so a retry pressed in that
                // dialog is not ignored.
                preloadTask = false;

                // Every shared list is emptied before the reply is checked. After any failure they
                // stay empty until a later successful preload refills them.
                TApplication.auto_types.clear();
                TApplication.auto_params.clear();
                TApplication.sys_params.clear();
                TApplication.gcities.clear();
                TApplication.auto_types_for_drv.clear();
                TApplication.regforms.clear();
                TApplication.cancel_reasons.clear();
                TApplication.update_links.clear();
                TApplication.apages.clear();

                // "ERR" shows the no-internet dialog (ad). An empty reply, a "res" other than "OK"
                // or a reply that does not parse shows the service-unavailable dialog (ad2).
                if (!preloadTaskres.equals("ERR") && preloadTaskres.length() > 0) {
                    // Any missing key or wrong type read through the get methods throws
                    // JSONException. The catch below then shows ad2, and values assigned before
                    // the throw keep their new contents.
                    try {
                        JSONObject json = new JSONObject(preloadTaskres);
                        if (json.getString("res").equals("OK")) {
                            String cid = json.getString("cid");
                            String cin = json.getString("cin");

                            // The server's city id and name are adopted, and saved to preferences,
                            // only when no city is chosen yet, meaning the id is "0" or empty. An
                            // existing choice is never overwritten here.
                            if (TApplication.f_city_id.equals("0") || TApplication.f_city_id.equals("")) {
                                TApplication.f_city_id = cid;
                                TApplication.SaveSPref(form, "f_city_id", TApplication.f_city_id);
                                TApplication.f_city_name = cin;
                                TApplication.SaveSPref(form, "f_city_name", TApplication.f_city_name);
                            }

                            //user info
                            if (json.optJSONObject("usrinfo") != null) {
                                // When usrinfo is present, every field is copied into usrInfo and
                                // then saved with SaveAuth. When it is absent, KillAuth is called
                                // instead. Each field is required, so one missing key aborts the
                                // whole preload into the ad2 dialog.
                                JSONObject jou = json.getJSONObject("usrinfo");
                                TApplication.usrInfo.uid = jou.getString("uid");
                                TApplication.usrInfo.phone = jou.getString("phone");
                                TApplication.usrInfo.name = jou.getString("name");
                                TApplication.usrInfo.mode_drv = jou.getBoolean("m_drv");
                                TApplication.usrInfo.mode_ldr = jou.getBoolean("m_ldr");
                                TApplication.usrInfo.mode_ul = jou.getBoolean("m_ul");
                                TApplication.usrInfo.urfdata.orgname = jou.getString("orgname");
                                TApplication.usrInfo.urfdata.inn = jou.getString("inn");
                                TApplication.usrInfo.urfdata.bik = jou.getString("bik");
                                TApplication.usrInfo.urfdata.kpp = jou.getString("kpp");
                                TApplication.usrInfo.urfdata.racc = jou.getString("racc");
                                TApplication.usrInfo.urfdata.uaddr = jou.getString("uaddr");
                                TApplication.usrInfo.email = jou.getString("email");
                                TApplication.usrInfo.drvdata.rate = jou.getString("d_rate");
                                TApplication.usrInfo.drvdata.tax = jou.getString("d_tax");
                                TApplication.usrInfo.drvdata.car_photo = jou.getString("car_photo");
                                TApplication.usrInfo.drvdata.d_photo = jou.getString("d_photo");
                                TApplication.SaveAuth(form);
                            } else {
                                TApplication.KillAuth(form);
                            }

                            // sys params
                            int app_ver_max = TApplication.app_ver;
                            // Each sysp entry is stored in sys_params under its name. app_ver_max
                            // holds the installed version for the update comparison further down.
                            JSONArray jaa = json.getJSONArray("sysp");
                            for (int i = 0; i < jaa.length(); i++) {
                                JSONObject JO = jaa.getJSONObject(i);
                                String spn = JO.getString("name");
                                String spv = JO.getString("value");
                                TApplication.sys_params.put(spn, spv);

                                // An empty payment_url value leaves gv_payment_url unchanged.
                                if (spn.equals("payment_url") && spv.length() > 0) {
                                    TApplication.gv_payment_url = spv;
                                }
                            }
                            Utils.getAArray(TApplication.gcities, json, "cities");
                            Utils.getAArray(TApplication.cancel_reasons, json, "creasons");
                            Utils.getAArray(TApplication.update_links, json, "updlinks");
                            Utils.getAArray(TApplication.regforms, json, "regforms");

                            // Takes usegrid from the first city whose c_id equals the current city
                            // id. This runs after f_city_id may have been filled from cid above,
                            // so a city assigned on first launch is matched too. With no match,
                            // city_usegrid keeps its previous value.
                            for (Map sgc : TApplication.gcities) {
                                if (sgc.get("c_id").toString().equals(TApplication.f_city_id)) {
                                    TApplication.city_usegrid = sgc.get("usegrid").toString();
                                    break;
                                }
                            }

                            JSONArray jsa = json.getJSONArray("atypes");
                            // Each server type becomes a map in auto_types. Types with for_drv "1"
                            // are also added to auto_types_for_drv as the same map object, so a
                            // change made through one list is visible through the other.
                            for (int i = 0; i < jsa.length(); i++) {
                                JSONObject JO = jsa.getJSONObject(i);
                                String tt_name = JO.getString("id");
                                String tt_value = JO.getString("name");
                                String fd_value = JO.getString("for_drv");
                                String dc_value = JO.getString("descr");
                                String dc2_value = JO.getString("descr2");
                                String img_have = JO.getString("img");
                                String ap_value = JO.getString("price");

                                Map<String, Object> m = new HashMap<String, Object>();
                                m.put("key", tt_name);
                                m.put("name", tt_value);
                                m.put("descr", dc_value);
                                m.put("descr2", dc2_value);
                                m.put("img", img_have);
                                m.put("price", ap_value);
                                TApplication.auto_types.add(m);

                                if (fd_value.equals("1"))
                                    TApplication.auto_types_for_drv.add(m);
                            }
                            // This placeholder with key "-1" is appended after the server types,
                            // making it the last entry of auto_types.
                            Map<String, Object> m0 = new HashMap<String, Object>();
                            m0.put("key", "-1");
                            m0.put("name", "Тип машины");
                            m0.put("descr", "");
                            m0.put("descr2", "");
                            m0.put("img", "");
                            m0.put("price", "");
                            TApplication.auto_types.add(m0);

                            // auto_params begins with key "0" and ends with key "-1", with the
                            // server's parameters between them. For example, three parameters from
                            // the server give five entries.
                            Map<String, Object> m2 = new HashMap<String, Object>();
                            m2.put("key", "0");
                            m2.put("name", "Не указано");
                            TApplication.auto_params.add(m2);

                            jsa = json.getJSONArray("aparams");
                            for (int i = 0; i < jsa.length(); i++) {
                                JSONObject JO = jsa.getJSONObject(i);
                                String pp_name = JO.getString("id");
                                String pp_value = JO.getString("name");

                                m2 = new HashMap<String, Object>();
                                m2.put("key", pp_name);
                                m2.put("name", pp_value);
                                TApplication.auto_params.add(m2);
                            }
                            Map<String, Object> m3 = new HashMap<String, Object>();
                            m3.put("key", "-1");
                            m3.put("name", "Дополнительно");
                            TApplication.auto_params.add(m3);

                            int needupdate = 0;
                            int needupdate_force = 0;
                            // The update check runs only when sysp produced entries. Example: an
                            // installed app_ver of 11 and a server app_ver of "12" set needupdate
                            // to 1, and an app_ver_req of "1" makes the update forced. A server
                            // version of 11 or lower skips the prompt.
                            if (TApplication.sys_params.size() > 0) {
                                if (Integer.parseInt(TApplication.sys_params.get("app_ver").toString()) > app_ver_max) {
                                    needupdate = 1;
                                    if (TApplication.sys_params.get("app_ver_req").toString().equals("1"))
                                        needupdate_force = 1;
                                }
                            }

                            // apages
                            jsa = json.getJSONArray("apages");
                            // Each apages entry becomes a map with id, name, link and mode, in the
                            // server's order.
                            for (int i = 0; i < jsa.length(); i++) {
                                JSONObject JO = jsa.getJSONObject(i);
                                String id = JO.getString("apId");
                                String name = JO.getString("apName");
                                String link = JO.getString("apLink");
                                String mode = JO.getString("apMode");

                                m2 = new HashMap<String, Object>();
                                m2.put("id", id);
                                m2.put("name", name);
                                m2.put("link", link);
                                m2.put("mode", mode);
                                TApplication.apages.add(m2);
                            }

                            // A def_ci_id of -1 opens MainFilterPage with from_splash set to 1.
                            // This skips both the update prompt and continue_open, so the splash
                            // is not finished on this path.
                            if (TApplication.def_ci_id == -1) {
                                Intent i0 = new Intent(form, MainFilterPage.class);
                                i0.putExtra("from_splash", 1);
                                form.startActivity(i0);
                            } else {
                                if (needupdate == 1) {
                                    if (needupdate_force != 0) {
                                        // A forced update gets the stronger message and tag 1,
                                        // which turns declining into quitting the app.
                                        adupd.setMessage("Необходимо установить важное обновление приложения!\nУстановить сейчас?");
                                        adupd.setTag(1);
                                    } else {
                                        adupd.setMessage("Доступно обновление приложения!\nУстановить обновление?");
                                        adupd.setTag(0);
                                    }

                                    // The message view exists only after the dialog is shown, so
                                    // centering its text has to follow show().
                                    dlg = adupd.create();
                                    dlg.setTitle("");
                                    dlg.show();
                                    TextView textView = (TextView) dlg.findViewById(android.R.id.message);
                                    textView.setGravity(Gravity.CENTER);
                                } else {
                                    continue_open();
                                }
                            }
                        } else {
                            // A parsed reply whose res is anything but "OK" is handled as a
                            // service failure.
                            dlg = ad2.create();
                            dlg.setTitle("Подтверждение действия");
                            dlg.show();
                        }
                    } catch (JSONException e) {
                        dlg = ad2.create();
                        dlg.setTitle("Подтверждение действия");
                        dlg.show();
                    }
                } else if (preloadTaskres.equals("ERR")) {
                    dlg = ad.create();
                    dlg.setTitle("Подтверждение действия");
                    dlg.show();
                } else {
                    dlg = ad2.create();
                    dlg.setTitle("Подтверждение действия");
                    dlg.show();
                }
            });
        }).start();
    }

    public static void continue_open() {
        // A user id of length 0 or 1, such as "" or "0", counts as not signed in and leads to
        // RegAuth.
        if (TApplication.usrInfo.uid.length() <= 1) {
            Intent i0 = new Intent(form, RegAuth.class);
            form.startActivity(i0);
            form.finish();
        } else {
            // main_ready keeps a second MainActivity from being started. If it is already up, only
            // its titles are refreshed.
            if (!MainActivity.main_ready) {
                // The extras from the intent that launched the splash are passed on to
                // MainActivity.
                Intent i0 = new Intent(form, MainActivity.class).putExtras(form.getIntent());
                form.startActivity(i0);
                MainActivity.main_ready = true;
            } else {
                MainActivity.reTitles();
            }
            form.finish();
        }
    }

    /**
     * List adapter for the update-source dialog. It adds a loaded image to each row on top of
     * SimpleAdapter's text binding.
     */
    public class CustomListAdapterDialog extends SimpleAdapter {
        int dcount = 0;
        ArrayList<Map<String, Object>> mdata;
        /**
         * Keeps the same list instance so getView can read row fields beyond the ones bound
         * through from and to.
         */
        public CustomListAdapterDialog(Context context, ArrayList<Map<String, Object>> data,  int res, String[] from, int[] to) {
            super(context, data, res, from, to);
            dcount = data.size();
            mdata = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Each row loads the URL in its "img" value. Glide ties the request to form's
            // lifecycle, caches both the source and the resized image on disk, and shows a stock
            // menu icon when loading fails.
            String img = mdata.get(position).get("img").toString();
            ImageView imgv = (ImageView) view.findViewById(R.id.item_img);
            Glide.with(form).load(img).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().error(android.R.drawable.ic_menu_manage).into(imgv);
            return view;
        }
    }
}
