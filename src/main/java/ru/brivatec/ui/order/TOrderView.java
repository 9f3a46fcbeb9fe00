/*
 * Shows one order to either a driver or a client: its addresses and markers on a map, the route
 * line, price and status, and the action buttons the status allows. onCreateView binds every view
 * into static fields, copies the order id and status from TOrder, builds the confirmation dialogs
 * and requests the map. onMapReady stores the map and calls getOrder, which fetches the order on a
 * worker thread and fills the whole screen on the UI thread before setUpMap fits the camera. Each
 * action (take, arrive, start, finish, cancel, delete, offer, bonus pay) posts one request with
 * uid and oid behind its own busy flag. On success an action either reloads through getOrder or
 * closes the form through finishForm.
 */
package ru.brivatec.ui.order;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.DBFunc;
import ru.brivatec.DirectionsJSONParser;
import ru.brivatec.MainActivity;
import ru.brivatec.MyAlertDialog;
import ru.brivatec.NetGet;
import ru.brivatec.OCancelDialog;
import ru.brivatec.R;
import ru.brivatec.RewPage;
import ru.brivatec.TApplication;
import ru.brivatec.TInetBrowser;
import ru.brivatec.mySwipeRefreshLayout;
import ru.brivatec.ui.cli.TCliOrder1;
import ru.brivatec.ui.cli.TCliOrder2;
import ru.brivatec.ui.cli.TClientOrders;
import ru.brivatec.ui.drv.TDriverOrders;
import ru.brivatec.ui.drv.TDrvOrder1;
import ru.brivatec.ui.drv.TDrvOrder2;
import ru.brivatec.ui.drv.TDrvOrder3;
import ru.brivatec.utils.NetClient;

/**
 * Implements both map callbacks so that onCreateView can hand this instance to
 * MapsInitializer.initialize and getMapAsync. Nearly every field is static, so the static action
 * methods below can be called from other screens without an instance. They always act on the views
 * and order of the most recently created view, because each onCreateView overwrites those statics.
 */
public class TOrderView extends Fragment  implements OnMapReadyCallback, OnMapsSdkInitializedCallback {
    private GoogleApiClient mGoogleApiClient;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Bound in onCreateView and written only by getOrder on the UI thread. A newer instance of
     * this fragment replaces them, so older instances stop receiving updates.
     */
    static TextView o_dt,o_status,
            addr_1,addr_2,addr_3,addr_4,addr_5,addr_6,
            a_type,a_time,a_param,d_phone,a_info,o_summ;
    /**
     * Separator views for the optional stops 3 to 6. They are set to GONE at the start of every
     * getOrder call, before the reply arrives.
     */
    static View addr_3_line,addr_4_line,addr_5_line,addr_6_line;
    /**
     * Raw values from the last successful getOrder. addr1Loc and addr2Loc are "lat,lon" strings
     * built by concatenating doubles, so a pickup at 48.5 and 135.1 becomes "48.5,135.1".
     */
    protected static String addr1,addr2,addr1Loc,addr2Loc,addr3,addr4,addr5,addr6,atype,aparam,what;
    static String atypeint;
    static ImageButton bt_driver_info;
    static Button bt_dr1,bt_dr2,bt_dr3,bt_dr4,bt_pay;
    /**
     * Set from the reply field "ciu": true only when it is exactly "1". When true, pressing
     * "Взять" first asks through ad_apply_chk instead of going to the start-info dialog or
     * straight to ApplyOrder.
     */
    static boolean ciu;
    Typeface face;
    static mySwipeRefreshLayout swipeLayout;
    /**
     * bt_mn also stores the panel state in its Integer tag. 0 means the order panel is expanded
     * and 1 means it is collapsed; TogglePanel flips the tag and setMapHeight reads it.
     */
    static ImageButton callbt,bt_mn;
    static LinearLayout
            order_cnt,
            driver_panel1,new_order_panel3_1,
            what_pn,
            client_panel1,pn_top_cnt;
    static ArrayList<Map<String, Object>> pp_types,pp_autos;
    static RelativeLayout order_panel1;
    static Context context;
    static SimpleAdapter adapter;
    static NumberFormat formatter;
    static int ext_filter,order_accept;
    static AlertDialog dialog;
    static DisplayImageOptions options;
    static String cli_id,cli_phone;
    static NetGet vox_Task;

    /**
     * Text of the current price as received. It is "0" from onCreateView until getOrder succeeds,
     * and it pre-fills the input of the price-offer dialog.
     */
    static String order_price_s;
    /**
     * Dialog builders, rebuilt in every onCreateView against the new context. Click handlers call
     * create() on them and keep the result in the shared dialog field, so each press produces a
     * fresh AlertDialog from the same builder.
     */
    static MyAlertDialog
            ad2,ad3,ad4,
            ad_start_chk,ad_pay,ad_pay2,ad_apply_chk,ad_apply_info;
    /**
     * Created only for a client (empty auth_mode). Its task fires immediately and then every 5000 ms
     * to refresh the driver marker.
     */
    Timer CurrentLocation_timer;
    /**
     * Emptied on every getOrder, together with the map.
     */
    static ArrayList<LatLng> markerPoints = new ArrayList<>();
    /**
     * Set only in onMapReady and reset to null in onCreateView. getOrder and setUpMap call it
     * without a null check, so they rely on the map having been delivered first.
     */
    static GoogleMap mMap;
    /**
     * Pickup marker. getOrder always creates it on a successful load, which is why setUpMap reads
     * its position without a check.
     */
    static Marker mMarker1;
    /**
     * Markers for destination, stops 3 to 6 and the driver. Each stays null when its coordinates
     * fail the checks in getOrder, and setUpMap uses that null to decide how to frame the camera.
     */
    static Marker mMarker2;
    static Marker mMarker3;
    static Marker mMarker4;
    static Marker mMarker5;
    static Marker mMarker6;
    static Marker mMarker_driver;
    static Location mLastLocation;
    static View view;
    static Animation myAnim;
    /**
     * Dispatcher phone taken from "disp_phone" in the order reply.
     */
    static String dispphone="";
    /**
     * Assigned driver's phone and id from "d_phone" and "d_id". getOrder compares drv_id with the
     * current uid to decide whether the viewer is the assigned driver. The call button compares
     * the client's phone with the viewer's own phone to choose whom to dial.
     */
    static String drv_phone="",drv_id="";
    static DBFunc DB_Task;
    /**
     * Order id, copied from TOrder.oid in onCreateView and sent as "oid" with every request below;
     * "0" until then.
     */
    static String oid="0";
    static String odid="-";
    static String LastAddr;
    /**
     * Numeric order status from "o_status", -1 before the first load. In the code below, 0 allows
     * taking and offering; 1 is shown blue and labels bt_dr2 "На адресе"; 2 is red and 3 green.
     * Status 2 or 3 clears the saved in-order state, 3 with nothing paid shows the pay button, and
     * 4 or 5 shows the finish button to drivers.
     */
    static int ost =-1;
    static SupportMapFragment mapview;
    static Map<String, Object> params;
    /**
     * Float form of the displayed price, parsed from the same string as order_price_s.
     */
    static float order_price=0;
    static HashMap<String, Object> paramMap;
    /**
     * Becomes true once the driver confirms the start-info dialog. Because it is static and never
     * reset here, later "Взять" presses in the same process skip that dialog and call ApplyOrder
     * directly.
     */
    static boolean apply_info_used = false;
    /**
     * False when the reply field "rews" is "1". orderRew then shows a message instead of opening
     * RewPage.
     */
    public static boolean need_rews = true;

    /**
     * Hiding the client panel changes the height of order_panel1, so the map padding is recomputed
     * right after.
     */
    public static void hideClientPanel(){

        client_panel1.setVisibility(View.GONE);
        setMapHeight();
    }

    /**
     * Pads the bottom of the map fragment's view by the panel height while the panel is expanded
     * (tag 0), so the map content sits above the overlaid panel. In the collapsed state (tag 1)
     * the padding is 0. A panel measuring 600 px tall gives a bottom padding of 600.
     */
    private static void setMapHeight(){

        int panelTag = (int) bt_mn.getTag();

        int padding = 0;
        // measure(0,0) passes UNSPECIFIED specs for both sides, so the measured height is the
        // panel's full content height, not the height it got in the last layout pass.
        order_panel1.measure(0,0);
        if (panelTag == 0){
            padding = order_panel1.getMeasuredHeight();
        }


        // mapview is null until onCreateView has found the map fragment, so a call before that
        // changes nothing.
        if(mapview != null) {
            mapview.getView().setPadding(0, 0, 0, padding);
        }
    }

    /**
     * Slides order_panel1 down so that only its top strip (pn_top_cnt) stays visible, or slides it
     * back to its resting position. The offset is the container height minus the strip height.
     * With order_cnt at 800 px and pn_top_cnt at 120 px the panel moves 680 px down and 120 px
     * remain on screen. Both heights are read from the last measure or layout, so they must
     * already be laid out. The tag is switched before setMapHeight runs, so the padding follows
     * the new state.
     */
    public static void TogglePanel(View view){

        Integer tg = (Integer) view.getTag();
        if (tg == 1){
            order_panel1.animate().translationY(0);
            view.setTag(0);
            ((ImageButton) view).setImageResource(R.drawable.panel_topper2);
        }else{
            int cntHeight = order_cnt.getMeasuredHeight();

            int phHeight = pn_top_cnt.getMeasuredHeight();

            int hide_height = cntHeight-phHeight;
            order_panel1.animate().translationY(hide_height);
            view.setTag(1);
            ((ImageButton) view).setImageResource(R.drawable.panel_bottomer2);
        }

        setMapHeight();
    }

    /**
     * Opens the rating screen for the current order, passing oid as the "oid" extra. It relies on
     * need_rews having been set by a prior getOrder; before any load it is true.
     */
    public static void orderRew(){

        if (need_rews) {
            Intent intent = new Intent(context, RewPage.class);
            intent.putExtra("oid", oid);
            context.startActivity(intent);
        }else{
            TApplication.showmessage(context,"","Оценка уже оставлена ранее!");
        }
    }

    /**
     * Starts the cancel-reason activity with no extras. The order it acts on is whatever oid holds
     * at that moment.
     */
    public static void CancelOrderDlg(){

        Intent intent = new Intent(context, OCancelDialog.class);
        context.startActivity(intent);
    }

    /**
     * Closes the order screen, directly or after asking. getOrder labels bt_dr1 "Закрыть" when the
     * reply's pre_id differs from the current uid; that label closes at once through
     * TOrder.postClose. Any other label shows ad4, whose "Да" also calls postClose. Delete, cancel
     * and finish call this after success, so the same label rule decides whether the user sees the
     * extra prompt then.
     */
    public static void finishForm() {

        if (bt_dr1.getText().toString().equals("Закрыть")){
            TOrder.postClose();
            return;
        }

        dialog = ad4.create();
        dialog.setTitle("Подтверждение действия");
        dialog.setIcon(R.drawable.finish);
        dialog.show();
    }

    /**
     * Hides the status-dependent buttons before a reload so none from the old status stay visible.
     * getOrder then shows only the ones the new status allows.
     */
    public static void clearForm() {

        bt_dr2.setVisibility(View.GONE);
        bt_dr3.setVisibility(View.GONE);
        bt_pay.setVisibility(View.GONE);
    }

    /**
     * Sends a driver's counter-price for the order, exactly as typed in the offer dialog. The
     * drvoffer flag drops a second tap while a request is in flight, and it is cleared in the UI
     * callback whatever the outcome. On "OK" only the offer button disappears. On any other result
     * the server's descr is shown and the order is reloaded, and the TDrvOrder3 list is refreshed
     * if its view exists.
     */
    public static void OfferOrder(String price){

        if(drvoffer) return;
        drvoffer = true;

        TApplication.showLoader(context);
        // The request runs on a plain thread because a network call is not allowed on the main
        // thread. Its reply goes into a static field, which the UI runnable posted afterwards
        // reads.
        new Thread(() -> {
            NetClient netClient = new NetClient();
            drvofferres = netClient.netRequest("action=drv/offer",
                    "uid=" + TApplication.usrInfo.uid,
                    "did=" + TApplication.app_token,
                    "oid=" + oid,
                    "price=" + price
            );

            // Every view change and flag reset happens inside this runnable on the UI thread, so
            // the busy flags are only ever read and written on that thread.
            MainActivity.mFActivity.runOnUiThread(() -> {

                if (drvofferres != null) {
                    try {

                        // The reply must contain both "res" and "descr"; a missing key throws
                        // JSONException, which is only printed. The flag is still cleared and the
                        // loader hidden after the catch.
                        JSONObject jobj = new JSONObject(drvofferres);
                        String res = jobj.getString("res");
                        String descr = jobj.getString("descr");

                        if (res.equals("OK")) {

                            TApplication.showmessage(context, "", "Предложение отправлено.");

                            bt_dr4.setVisibility(View.GONE);

                        } else {
                            TApplication.showmessage(context, "", descr);

                            clearForm();
                            getOrder();

                            if (TDrvOrder3.view != null) TDrvOrder3.refreshPList(context);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    TApplication.showmessage(context, "", context.getString(R.string.net_error));
                }

                drvoffer = false;
                TApplication.hideLoader();
            });
        }).start();
    }


    /**
     * One busy flag per request type. Each method sets its flag on entry and clears it in its UI
     * callback, so a repeated tap while that request is running returns with no effect. Different
     * request types can still overlap.
     */
    static boolean
            drvoffer = false,
            Orderdelete = false,
            Ordercancel = false,
            OrderTask = false,
            startTask = false,
            inaddrtask = false,
            finishTask = false,
            applyTask = false,
            bonuspay = false,
            getdrvloc = false,
            _callTask = false;
    /**
     * Raw reply bodies, one per request type. The worker thread writes each one before posting the
     * runnable that reads it; null is handled as a network failure.
     */
    static String
            drvofferres = null,
            Orderdeleteres = null,
            Ordercancelres = null,
            OrderTaskres = null,
            startTaskres = null,
            inaddrres = null,
            finishTaskres = null,
            applyTaskres = null,
            bonuspayres = null,
            getdrvlocres = null,
            _callTaskres = null;

    /**
     * Asks the server to delete the order. On "OK" it refreshes whichever of the four order lists
     * currently have a view, then leaves through finishForm. A non-OK reply only shows descr and
     * keeps the screen open.
     */
    public static void deleteOrder(){

        if(Orderdelete) return;
        Orderdelete = true;

        TApplication.showLoader(context);
        new Thread(() -> {
            NetClient netClient = new NetClient();
            Orderdeleteres = netClient.netRequest("action=orders/delete",
                    "uid=" + TApplication.usrInfo.uid,
                    "oid=" + oid);

            MainActivity.mFActivity.runOnUiThread(() -> {

                if (Orderdeleteres != null) {
                    try {

                        JSONObject jobj = new JSONObject(Orderdeleteres);
                        String res = jobj.getString("res");
                        String descr = jobj.getString("descr");

                        if (res.equals("OK")) {
                            if (TDrvOrder1.view != null) TDrvOrder1.refreshPList(context);
                            if (TDrvOrder2.view != null) TDrvOrder2.refreshPList(context);
                            if (TCliOrder1.v != null) TCliOrder1.refreshList();
                            if (TCliOrder2.view != null) TCliOrder2.refreshPList(context);

                            finishForm();
                        } else {
                            TApplication.showmessage(context, "", descr);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    TApplication.showmessage(context, "", context.getString(R.string.net_error));
                }

                Orderdelete = false;
                TApplication.hideLoader();
            });
        }).start();
    }

    /**
     * Cancels the order with the reason code cr. Unlike the other actions, its busy flag is
     * cleared as soon as the reply reaches the UI thread, before parsing. On "OK" the same four
     * lists are refreshed and the form closes through finishForm.
     */
    public static void cancelOrder(String cr){

        if(Ordercancel) return;
        Ordercancel = true;

        TApplication.showLoader(context);
        new Thread(() -> {
            NetClient netClient = new NetClient();
            Ordercancelres = netClient.netRequest("action=orders/cancel",
                    "uid=" + TApplication.usrInfo.uid,
                    "oid=" + oid,
                    "cr=" + cr
            );

            MainActivity.mFActivity.runOnUiThread(() -> {
                Ordercancel = false;

                if (Ordercancelres != null) {
                    try {

                        JSONObject jobj = new JSONObject(Ordercancelres);
                        String res = jobj.getString("res");
                        String descr = jobj.getString("descr");

                        if (res.equals("OK")) {

                            if (TDrvOrder1.view != null) TDrvOrder1.refreshPList(context);
                            if (TDrvOrder2.view != null) TDrvOrder2.refreshPList(context);
                            if (TCliOrder1.v != null) TCliOrder1.refreshList();
                            if (TCliOrder2.view != null) TCliOrder2.refreshPList(context);


                            finishForm();
                        } else {
                            TApplication.showmessage(context, "", descr);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    TApplication.showmessage(context, "", context.getString(R.string.net_error));
                }

                TApplication.hideLoader();
            });
        }).start();
    }

    /**
     * Loads the order and rebuilds the whole screen from the reply. The optional stops and the
     * offer button are hidden first, so a stop missing from the new reply does not keep an old
     * value. Only addresses that arrive non-empty are shown again. A second call while a load is
     * running returns at once. This method runs again after start, arrive, bonus pay and a failed
     * offer.
     */
    public static void getOrder(){

        if (OrderTask) return;
        OrderTask = true;

        // Numbered timestamps in the log mark the progress of loading this screen.
        Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 4 ---");

        TApplication.showLoader(context);
        addr_3_line.setVisibility(View.GONE);
        addr_3.setVisibility(View.GONE);
        addr_4_line.setVisibility(View.GONE);
        addr_4.setVisibility(View.GONE);
        addr_5_line.setVisibility(View.GONE);
        addr_5.setVisibility(View.GONE);
        addr_6_line.setVisibility(View.GONE);
        addr_6.setVisibility(View.GONE);

        bt_dr4.setVisibility(View.GONE);

        Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 5 ---");

        new Thread(() -> {
            NetClient netClient = new NetClient();
            OrderTaskres = netClient.netRequest("action=orders/get",
                    "uid=" + TApplication.usrInfo.uid,
                    "oid=" + oid);

            Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 5.1 ---");

            MainActivity.mFActivity.runOnUiThread(() -> {

                Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 6 ---");

                // A null body is treated as a network error and shows the net_error string.
                if (OrderTaskres != null) {
                    try {

                        JSONObject jobj = new JSONObject(OrderTaskres);
                        String res = jobj.getString("res");
                        String descr = jobj.getString("descr");

                        // A key missing from an "OK" reply throws at that point; the empty catch
                        // at the end leaves the screen filled only up to there, and OrderTask is
                        // still cleared.
                        if (res.equals("OK")) {

                            Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 7 ---");

                            /** Пишем в локальную переменную id и статус заказа */
                            drv_id = jobj.getString("d_id");

                            cli_id = jobj.getString("c_id");
                            drv_phone = jobj.getString("d_phone");
                            cli_phone = jobj.getString("c_phone");
                            addr1 = jobj.getString("addr1");
                            addr2 = jobj.getString("addr2");
                            addr3 = jobj.getString("addr3");
                            addr4 = jobj.getString("addr4");
                            addr5 = jobj.getString("addr5");
                            addr6 = jobj.getString("addr6");

                            // Every coordinate starts at 0, and the marker checks below skip any
                            // point whose latitude or longitude is not above 0.
                            double
                                    lt1=0,ln1=0,
                                    lt2=0,ln2=0,
                                    lt3=0,ln3=0,
                                    lt4=0,ln4=0,
                                    lt5=0,ln5=0,
                                    lt6=0,ln6=0;

                            lt1 = jobj.getDouble("lat1");
                            ln1 = jobj.getDouble("lon1");
                            lt2 = jobj.getDouble("lat2");
                            ln2 = jobj.getDouble("lon2");
                            lt3 = jobj.getDouble("lat3");
                            ln3 = jobj.getDouble("lon3");
                            lt4 = jobj.getDouble("lat4");
                            ln4 = jobj.getDouble("lon4");
                            lt5 = jobj.getDouble("lat5");
                            ln5 = jobj.getDouble("lon5");
                            lt6 = jobj.getDouble("lat6");
                            ln6 = jobj.getDouble("lon6");

                            addr1Loc = lt1+","+ln1;
                            addr2Loc = lt2+","+ln2;

                            JSONArray jroute = jobj.getJSONArray("route");
                            String jroute2 = jobj.getString("route2");

                            double lt_driver, ln_driver;
                            lt_driver = jobj.getDouble("d_loc1");
                            ln_driver = jobj.getDouble("d_loc2");
                            String ok = jobj.getString("ok");
                            String summ_new = jobj.getString("summ_new");
                            String tnow = jobj.getString("tnow");
                            String time = jobj.getString("time");
                            what = jobj.getString("what");
                            String offer = jobj.getString("offer");
                            String sciu = jobj.getString("ciu");
                            String srews = jobj.getString("rews");

                            // Only the exact string "1" counts as true for both ciu and rews; any
                            // other value, including an empty one, gives the opposite.
                            if (sciu.equals("1")){
                                ciu=true;
                            }else{
                                ciu = false;
                            }

                            if (srews.equals("1")){
                                need_rews = false;
                            }else{
                                need_rews = true;
                            }
                            String a_order_dt = jobj.getString("o_dt");
                            String st_dt = jobj.getString("st_dt");
                            ost = Integer.parseInt(jobj.getString("o_status"));
                            float o_payed = Float.parseFloat(jobj.getString("o_payed"));
                            String o_status_t = jobj.getString("o_status_t");
                            String summ = jobj.getString("o_summ");
                            String o_summ_info2 = jobj.getString("o_summ_info2");
                            String what_info = jobj.getString("what_info");
                            String o_info = jobj.getString("o_info");
                            a_info.setText(Html.fromHtml(o_info));

                            // When "ok" is not "1" the proposed new sum is ignored and the base
                            // sum is used. With ok "0", o_summ "1500" and summ_new "1800", the
                            // price becomes 1500.
                            if (!ok.equals("1")) summ_new = summ;

                            atype = jobj.getString("a_type");
                            atypeint = jobj.getString("a_type_int");
                            aparam = jobj.getString("a_param");
                            String str_time;

                            // An empty time means as soon as possible and shows "НА БЛИЖАЙШЕЕ";
                            // otherwise the text is "на " followed by the time as received.
                            if (time.length() == 0){
                                str_time = "НА БЛИЖАЙШЕЕ";
                            }else{
                                str_time = "на "+time;
                            }

                            Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 8 ---");

                            // The title comes from the host activity's framework action bar, so
                            // this line needs that activity to have one.
                            ActionBar ab = ((Activity) context).getActionBar();
                            ab.setTitle("Заказ №" + oid);


                            String dname = jobj.getString("dname");
                            dispphone = jobj.getString("disp_phone");


                            o_dt.setText(st_dt);
                            o_status.setText(o_status_t + ": ");
                            o_status.setTextColor(Color.BLACK);
                            // Status colour: 1 blue, 2 red, 3 green, every other value black,
                            // which was set just above.
                            if (ost == 1) {
                                o_status.setTextColor(Color.BLUE);
                            }
                            if (ost == 2) {
                                o_status.setTextColor(Color.RED);
                            }
                            if (ost == 3) {
                                o_status.setTextColor(Color.parseColor("#5FBA7D"));
                            }

                            // Both forms of the price come from the same string, so a value Float
                            // cannot parse throws NumberFormatException, which the JSONException
                            // catch does not handle.
                            order_price_s=summ_new;
                            order_price=Float.parseFloat(summ_new);
                            o_summ.setText(summ_new+"₽");

                            addr_1.setText(addr1);
                            addr_2.setText(addr2);
                            addr_3.setText("\u2022 " + addr3);
                            addr_4.setText("\u2022 " + addr4);
                            addr_5.setText("\u2022 " + addr5);
                            addr_6.setText("\u2022 " + addr6);
                            a_type.setText(atype);
                            a_time.setText(str_time);
                            a_param.setText(aparam + "\n" + what);

                            // From API 24 the flag overload of Html.fromHtml is used because the
                            // one-argument form is deprecated there; both render what_info as
                            // HTML.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                a_param.setText(Html.fromHtml(what_info, Html.FROM_HTML_MODE_LEGACY));
                            }
                            else{
                                a_param.setText(Html.fromHtml(what_info));
                            }

                            // LinkMovementMethod makes any links in the HTML text tappable; o_summ
                            // gets the same treatment below.
                            a_param.setMovementMethod(LinkMovementMethod.getInstance());
                            // The whole "what" panel is hidden when what_info is empty.
                            if (what_info.length()==0){
                                what_pn.setVisibility(View.GONE);
                            }else{
                                what_pn.setVisibility(View.VISIBLE);
                            }

                            Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 9 ---");

                            if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                o_summ.setText(Html.fromHtml(o_summ_info2+"₽",Html.FROM_HTML_MODE_LEGACY));
                            }
                            else{
                                o_summ.setText(Html.fromHtml(o_summ_info2+"₽"));
                            }

                            o_summ.setMovementMethod(LinkMovementMethod.getInstance());

                            // When the reply's pre_id equals the current uid, bt_dr1 reads
                            // "Отказаться" and finishForm asks before closing; any other value
                            // makes it "Закрыть", which closes at once.
                            String pre_id = jobj.getString("pre_id");
                            if (pre_id.equals(TApplication.usrInfo.uid)) {
                                bt_dr1.setText("Отказаться");
                            }else{
                                bt_dr1.setText("Закрыть");
                            }

                            // The pay button is hidden first and shown only for an empty
                            // auth_mode, status 3 and an o_payed of exactly 0. It shows the driver
                            // panel along with it, since the button sits there.
                            bt_pay.setVisibility(View.GONE);
                            if (TApplication.auth_mode.length()==0){
                                if (ost == 3 && o_payed == 0) {
                                    bt_pay.setVisibility(View.VISIBLE);
                                    driver_panel1.setVisibility(View.VISIBLE);
                                }
                            }

                            // Stops 3 to 6 are shown only when their address text is non-empty, no
                            // matter what their coordinates are.
                            if (addr3.length() > 0) {
                                addr_3.setVisibility(View.VISIBLE);
                            }

                            if (addr4.length() > 0) {
                                addr_4.setVisibility(View.VISIBLE);
                            }

                            if (addr5.length() > 0) {
                                addr_5.setVisibility(View.VISIBLE);
                            }

                            if (addr6.length() > 0) {
                                addr_6.setVisibility(View.VISIBLE);
                            }

                            Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 10 ---");

                            // mMap.clear() removes every marker and the previous route line, and
                            // the references are nulled so the null checks below always add fresh
                            // markers. mMap must already be set by onMapReady.
                            markerPoints.clear();
                            mMap.clear();
                            mMarker1 = null;
                            mMarker2 = null;
                            mMarker3 = null;
                            mMarker4 = null;
                            mMarker5 = null;
                            mMarker6 = null;
                            mMarker_driver = null;

                            // The pickup marker is added on every successful load without a
                            // coordinate check, so setUpMap can always include it.
                            if (mMarker1 == null) {
                                MarkerOptions markerOptions_1 = new MarkerOptions()
                                        .position(new LatLng(lt1, ln1))
                                        .title(addr1);
                                mMarker1 = mMap.addMarker(markerOptions_1);
                                mMarker1.setIcon(TApplication.getMapMarker(context, R.drawable.mylocation, 75, 75));
                            }

                            // The destination marker needs both coordinates to differ from the
                            // pickup's and both to be above 0. Pickup 48.4,135.0 and destination
                            // 48.5,135.1 pass; a destination with the same latitude as the pickup
                            // gets no marker.
                            if (lt2!=lt1 && ln2!=ln1 && lt2>0 && ln2>0) {

                                if (mMarker2 == null) {
                                    MarkerOptions markerOptions_2 = new MarkerOptions()
                                            .position(new LatLng(lt2, ln2))
                                            .title(addr2);
                                    mMarker2 = mMap.addMarker(markerOptions_2);
                                    mMarker2.setIcon(TApplication.getMapMarker(context, R.drawable.mylocation2, 75, 75));
                                }
                            }

                            // Stops 3 to 6 get markers only with positive latitude and longitude,
                            // so a 0 from the server means no marker.
                            if (lt3 > 0 && ln3 > 0) {
                                if (mMarker3 == null) {
                                    MarkerOptions markerOptions_3 = new MarkerOptions()
                                            .position(new LatLng(lt3, ln3))
                                            .title(addr3);
                                    mMarker3 = mMap.addMarker(markerOptions_3);
                                    mMarker3.setIcon(TApplication.getMapMarker(context, R.drawable.mylocation22, 75, 75));
                                }
                            }

                            if (lt4 > 0 && ln4 > 0) {
                                if (mMarker4 == null) {
                                    MarkerOptions markerOptions_4 = new MarkerOptions()
                                            .position(new LatLng(lt4, ln4))
                                            .title(addr4);
                                    mMarker4 = mMap.addMarker(markerOptions_4);
                                    mMarker4.setIcon(TApplication.getMapMarker(context, R.drawable.mylocation44, 75, 75));
                                }
                            }

                            if (lt5 > 0 && ln5 > 0) {
                                if (mMarker5 == null) {
                                    MarkerOptions markerOptions_5 = new MarkerOptions()
                                            .position(new LatLng(lt5, ln5))
                                            .title(addr5);
                                    mMarker5 = mMap.addMarker(markerOptions_5);
                                    mMarker5.setIcon(BitmapDescriptorFactory
                                            .defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                                    mMarker5.setIcon(TApplication.getMapMarker(context, R.drawable.mylocation33, 75, 75));
                                }
                            }


                            if (lt6 > 0 && ln6 > 0) {
                                if (mMarker6 == null) {
                                    MarkerOptions markerOptions_6 = new MarkerOptions()
                                            .position(new LatLng(lt6, ln6))
                                            .title(addr6);
                                    mMarker6 = mMap.addMarker(markerOptions_6);
                                    mMarker6.setIcon(TApplication.getMapMarker(context, R.drawable.mylocation55, 75, 75));
                                }
                            }

                            mMarker_driver=null;

                            // For drivers ("driver" or "ldr"), statuses 4 and 5 show the finish
                            // button bt_dr3 and hide bt_dr2. The block further down shows bt_dr2
                            // again for status 4.
                            if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")){
                                if (ost==4 || ost==5){

                                    bt_dr3.setVisibility(View.VISIBLE);
                                    bt_dr2.setVisibility(View.GONE);
                                }
                            }

                            // The driver marker appears for statuses 1, 5 and 4 with positive
                            // coordinates. DriverCurrentLocation later moves this marker and never
                            // creates it.
                            if ((ost == 5 || ost == 1 || ost == 4) && lt_driver > 0 && ln_driver > 0) {

                                if (mMarker_driver == null) {
                                    MarkerOptions markerOptions_driver = new MarkerOptions()
                                            .position(new LatLng(lt_driver, ln_driver))
                                            .title("Ваш водитель");
                                    mMarker_driver = mMap.addMarker(markerOptions_driver);
                                    mMarker_driver.setIcon(TApplication.getMapMarker(context, R.drawable.truck_marker, 75, 75));
                                }
                            }

                            // The price-offer button is for a new order (status 0) that allows
                            // offers, viewed by someone other than its client.
                            if (offer.equals("1") && ost==0 && !cli_id.equals(TApplication.usrInfo.uid)){
                                bt_dr4.setVisibility(View.VISIBLE);
                            }

                            // The client panel, which holds the call button, is shown for statuses
                            // 1, 4 and 5. Otherwise hideClientPanel also fixes the map padding.
                            if (ost==1 || ost==4 || ost==5){
                                client_panel1.setVisibility(View.VISIBLE);
                            }else{

                                hideClientPanel();
                            }

                            // For drivers, status 0 labels bt_dr2 "Взять", status 1 "На адресе" and
                            // status 4 "В работе". The click handler acts on the label text.
                            if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {

                                if (ost == 0 || ost == 1 || ost==4) {

                                    if (ost == 0) bt_dr2.setText("Взять");
                                    if (ost == 1) bt_dr2.setText("На адресе");
                                    if (ost == 4) bt_dr2.setText("В работе");
                                    bt_dr2.setVisibility(View.VISIBLE);
                                } else {

                                    bt_dr2.setVisibility(View.GONE);
                                }
                            }else{
                                bt_dr2.setVisibility(View.GONE);
                            }
                            Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 11 ---");

                            List<HashMap<String, String>> routes;
                            DirectionsJSONParser parser = new DirectionsJSONParser();
                            routes = parser.parse(jroute);

                            // Traversing through all the route points
                            PolylineOptions polylineoption = new PolylineOptions();
                            for (int i = 0; i < routes.size(); i++) {
                                HashMap<String, String> point = routes.get(i);

                                double lat = Double.parseDouble(point.get("lat"));
                                double lng = Double.parseDouble(point.get("lng"));

                                polylineoption.add(
                                        new LatLng(lat,
                                                lng));
                            }

                            polylineoption.width(4);
                            polylineoption.color(Color.RED);

                            if (polylineoption != null) {
                                mMap.addPolyline(polylineoption);
                            }

                            jroute2.length();

                            Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 12 ---");

                            // When the viewer is the assigned driver (drv_id equals the uid and
                            // has more than one character), the status is saved to preferences.
                            // Status 2 or 3 clears the saved in-order state; any other status
                            // saves this order and driver id. Status 1 with "tnow" equal to "1"
                            // also marks the app as in-order and in-job.
                            if (drv_id.equals(TApplication.usrInfo.uid) && drv_id.length()>1){
                                TApplication.gv_in_order_status=String.valueOf(ost);
                                TApplication.SaveSPref(context, "gv_in_order_status", TApplication.gv_in_order_status);

                                boolean clear_sp_gv = false;
                                if (ost==2 || ost==3){
                                    clear_sp_gv = true;
                                }

                                if (clear_sp_gv){
                                    TApplication.gv_in_order = 0;
                                    TApplication.SaveIPref(context, "gv_in_order", TApplication.gv_in_order);
                                    TApplication.gv_in_order_did="0";
                                    TApplication.gv_in_order_id="0";
                                    TApplication.SaveSPref(context, "gv_in_order_id", TApplication.gv_in_order_id);
                                    TApplication.SaveSPref(context, "gv_in_order_did", TApplication.gv_in_order_did);
                                }else{
                                    TApplication.gv_in_order_did=drv_id;
                                    TApplication.gv_in_order_id=oid;
                                    TApplication.SaveSPref(context, "gv_in_order_id", TApplication.gv_in_order_id);
                                    TApplication.SaveSPref(context, "gv_in_order_did", TApplication.gv_in_order_did);
                                }

                                if (ost == 1 && tnow.equals("1")) {
                                    TApplication.gv_in_order=1;
                                    TApplication.gv_injob=1;
                                    TApplication.SaveIPref(context, "gv_in_order", TApplication.gv_in_order);

                                }

                                TOrder.show_my_list =true;

                                // Once the order has left status 0, tab 1 of TOrder's tab host is
                                // hidden for the assigned driver.
                                if (ost > 0) {
                                    TOrder.mTabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
                                }
                            }else{

                                // Another driver viewing an order that is already assigned gets no
                                // action buttons. The client panel stays visible only when the
                                // driver phone in the order is this user's own phone.
                                if (ost>0 && drv_id.length()>1 && (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr"))){
                                    bt_dr2.setVisibility(View.GONE);
                                    bt_dr3.setVisibility(View.GONE);

                                    if (drv_phone.equals(TApplication.usrInfo.phone)){
                                        client_panel1.setVisibility(View.VISIBLE);
                                    }else{
                                        hideClientPanel();

                                    }
                                }
                            }

                            // For clients (auth_mode "client" or empty), once the order is past
                            // status 0 the car photo and parameter list are copied into
                            // TOrderCarInfo. Each parameter becomes a map with keys id, name and
                            // value, and tab 1 is shown.
                            if (ost>0 && (TApplication.auth_mode.equals("client") || TApplication.auth_mode.equals(""))){
                                TOrderCarInfo.car_photo = jobj.getString("car_photo");

                                // The list is cleared before filling, so repeated loads do not
                                // append duplicate parameters.
                                TOrderCarInfo.carsparams.clear();

                                JSONArray jparams = jobj.getJSONArray("cparams");
                                for (int i = 0; i < jparams.length(); i++) {
                                    JSONObject jparam = jparams.getJSONObject(i);

                                    String id = jparam.getString("id");
                                    String name = jparam.getString("name");
                                    String vl = jparam.getString("vl");

                                    HashMap<String, Object> param = new HashMap<String, Object>();
                                    param.put("id", id);
                                    param.put("name", name);
                                    param.put("value", vl);

                                    TOrderCarInfo.carsparams.add(param);
                                }

                                TOrderCarInfo.setCarParams();

                                TOrder.mTabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
                            }

                            Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 13 ---");

                            // The panel was hidden in onCreateView and is revealed only after a
                            // successful load. invalidateOptionsMenu makes the host rebuild its
                            // menu for the new status.
                            order_panel1.setVisibility(View.VISIBLE);

                            setUpMap();

                            ((Activity)context).invalidateOptionsMenu();

                        } else {

                            // On a non-OK reply no message is shown; only the driver lists are
                            // refreshed.
                            if (TDrvOrder1.view !=null) TDrvOrder1.refreshPList(context);
                            if (TDrvOrder2.view !=null) TDrvOrder2.refreshPList(context);
                        }
                    } catch (JSONException e) {
                    }

                } else {
                    TApplication.showmessage(context,"",context.getString(R.string.net_error));
                }

                Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 14 ---");

                TApplication.hideLoader();

                // OrderTask is cleared last, after the loader is hidden, so a getOrder started by
                // the UI during this runnable is still dropped.
                OrderTask = false;
            });
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (CurrentLocation_timer != null) CurrentLocation_timer.cancel();
        super.onDestroyView();
    }

    /**
     * Frames the camera around the order. The padding passed to newLatLngBounds is half the
     * panel's measured height, halved again when that half is at least the panel width. A panel of
     * 900 by 700 px gives 450; one of 1600 by 700 px gives 800, which is reduced to 400. Only a
     * pickup means a zoom-15 view on it. Pickup with destination or driver means fitting all
     * markers and then zooming out by 0.5. newLatLngBounds throws before the map has been laid out
     * or when the padding is too large, and those errors are caught and ignored.
     */
    static void setUpMap() {

        order_panel1.setVisibility(View.VISIBLE);
        order_panel1.measure(0,0);

        int h = order_panel1.getMeasuredHeight() / 2;
        int w = order_panel1.getMeasuredWidth();

        int padding = h;
        if (padding >= w){
            padding = padding / 2;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // mMarker1 is read without a check because getOrder always creates it before calling this
        // method.
        builder.include(mMarker1.getPosition());
        if (mMarker2 != null) builder.include(mMarker2.getPosition());
        if (mMarker3 != null) builder.include(mMarker3.getPosition());
        if (mMarker4 != null) builder.include(mMarker4.getPosition());
        if (mMarker5 != null) builder.include(mMarker5.getPosition());
        if (mMarker6 != null) builder.include(mMarker6.getPosition());


        if (mMarker_driver != null) builder.include(mMarker_driver.getPosition());

        // Bounds are only used when there is a second point to frame. With just the pickup there
        // is no span, so a fixed zoom is used instead.
        if (mMarker1 != null && mMarker2 == null && mMarker_driver == null){
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMarker1.getPosition(), 15));
        }else {
            if (mMarker1 != null && mMarker2 != null) {
                LatLngBounds bounds = builder.build();
                try {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    mMap.moveCamera(cu);
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom - (float) 0.5));
                } catch (Exception e) {

                }
            } else {

                if (mMap != null && mMarker1 != null && mMarker_driver != null) {
                    LatLngBounds bounds = builder.build();
                    try {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        mMap.moveCamera(cu);
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom - (float) 0.5));
                    } catch (Exception e) {

                    }
                }

            }
        }

        // Re-applies the bottom padding now that the panel is visible and measured.
        setMapHeight();
    }

    /**
     * The Maps SDK is asked for the latest renderer with this fragment as the callback. Then the
     * view is inflated and every widget stored in the static fields the other methods use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MapsInitializer.initialize(inflater.getContext(), MapsInitializer.Renderer.LATEST,this);

        Log.d("## TIME TAG ##", TApplication.GetCDateTime() + ": --- onCreateView ---");
        view = inflater.inflate(R.layout.tpage_orderview, container, false);
        Log.d("## TIME TAG ##", TApplication.GetCDateTime() + ": --- inflater ---");

        // All static methods use this context for dialogs, preferences and starting activities, so
        // it must be the host activity; getOrder and ApplyOrder cast it to Activity.
        context = view.getContext();

        setHasOptionsMenu(true);

        order_price_s = "0";

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_empty)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The order id, its "odid" value and the starting status come from TOrder, which must have
        // set them before this fragment is created.
        oid = TOrder.oid;
        odid = TOrder.odid;
        ost = TOrder.ost;

        order_panel1 = view.findViewById(R.id.order_panel1);

        new_order_panel3_1 = view.findViewById(R.id.new_order_panel3_1);

        o_dt = view.findViewById(R.id.o_dt);
        o_status = view.findViewById(R.id.o_status);
        o_summ = view.findViewById(R.id.o_summ);
        addr_1 = view.findViewById(R.id.addr_1);
        addr_2 = view.findViewById(R.id.addr_2);
        addr_3 = view.findViewById(R.id.addr_3);
        addr_4 = view.findViewById(R.id.addr_4);
        addr_5 = view.findViewById(R.id.addr_5);
        addr_6 = view.findViewById(R.id.addr_6);
        addr_3_line = view.findViewById(R.id.addr_3_line);
        addr_4_line = view.findViewById(R.id.addr_4_line);
        addr_5_line = view.findViewById(R.id.addr_5_line);
        addr_6_line = view.findViewById(R.id.addr_6_line);
        a_type = view.findViewById(R.id.a_type);
        a_param = view.findViewById(R.id.a_param);
        d_phone = view.findViewById(R.id.d_phone);
        a_time = view.findViewById(R.id.a_time);
        a_info = view.findViewById(R.id.a_info);

        what_pn = view.findViewById(R.id.what_pn);
        order_cnt = view.findViewById(R.id.order_cnt);
        pn_top_cnt = view.findViewById(R.id.pn_top_cnt);
        driver_panel1 = view.findViewById(R.id.driver_panel1);
        client_panel1 = view.findViewById(R.id.client_panel1);

        // The panel stays hidden until getOrder has filled it, so an empty form never shows.
        order_panel1.setVisibility(View.GONE);

        // A client (empty auth_mode) has the driver panel hidden; the same condition starts the
        // driver-location polling below.
        if(TApplication.auth_mode.length()==0) {
            driver_panel1.setVisibility(View.GONE);
        }

        // The price text uses a font from the app's assets for the rouble sign.
        face = Typeface.createFromAsset(context.getAssets(), "fonts/rouble2.ttf");
        o_summ.setTypeface(face);

        bt_mn = view.findViewById(R.id.bt_mn);
        // Tag 0 starts the panel expanded, and TogglePanel and setMapHeight expect the tag to be
        // an Integer.
        bt_mn.setTag(0);
        bt_mn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TogglePanel(v);
            }
        });

        bt_pay = view.findViewById(R.id.bt_pay);
        bt_pay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the payment-method choice: bonus points through PayOrder, or card payment
                // in the in-app browser.
                dialog = ad_pay.create();
                dialog.setIcon(R.drawable.payment);
                dialog.setTitle("Оплата заказа");
                dialog.show();
            }
        });

        bt_dr1 = view.findViewById(R.id.bt_dr1);
        bt_dr1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TOrderView.finishForm();
            }
        });

        bt_dr2 = view.findViewById(R.id.bt_dr2);
        bt_dr2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A user phone shorter than 11 characters blocks every bt_dr2 action until
                // phoneDialog has been shown.
                if (TApplication.usrInfo.phone.length()<11){
                    TApplication.phoneDialog(context);
                    return;
                }


                // The label set by getOrder chooses the action. "Взять" takes the order, asking
                // first through ad_apply_chk or, on the first take, showing the start-info text
                // from sys_params when it is non-empty. "На адресе" reports arrival with no
                // prompt. "В работе" asks before StartOrder.
                if (bt_dr2.getText().equals("Взять")){

                    if (ciu) {
                        dialog = ad_apply_chk.create();
                        dialog.setTitle("Подтверждение действия");
                        dialog.show();
                    }else {

                        // sys_params must contain "drv_start_info"; an empty value or an earlier
                        // confirmation skips straight to ApplyOrder.
                        if (!TApplication.sys_params.get("drv_start_info").toString().equals("") && !apply_info_used) {

                            dialog = ad_apply_info.create();
                            dialog.setTitle("Информация");
                            dialog.setMessage(TApplication.sys_params.get("drv_start_info").toString());
                            dialog.show();
                        } else {


                            ApplyOrder();
                        }
                    }
                }else if (bt_dr2.getText().equals("На адресе")){

                    inAddr();
                }

                if (bt_dr2.getText().equals("В работе")) {
                    dialog = ad_start_chk.create();
                    dialog.setTitle("Подтверждение действия");
                    dialog.show();

                    // The message view only exists after show(), which is why it is centred after
                    // the dialog is shown.
                    TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);

                }

            }
        });

        bt_dr3 = view.findViewById(R.id.bt_dr3);
        bt_dr3.setVisibility(View.GONE);
        bt_dr3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog = ad2.create();
                dialog.setTitle("Подтверждение действия");
                dialog.setIcon(R.drawable.finish);
                dialog.show();
            }
        });

        // Hidden here and shown by getOrder only for an offerable order, so the button cannot
        // appear before the order is loaded.
        bt_dr4 = view.findViewById(R.id.bt_dr4);
        bt_dr4.setVisibility(View.GONE);
        bt_dr4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Предложить свою цену");

                // Set up the input
                final EditText input = new EditText(context);
                // TYPE_CLASS_NUMBER allows plain digits only, so the price entered has no sign or
                // decimal point.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(input);

                // The input starts with the current price text, or "0" when no load has succeeded
                // yet.
                input.setText(order_price_s);

                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String price = input.getText().toString();

                        // Only an empty field is rejected; any digits are sent to OfferOrder as
                        // typed.
                        if (price.length()>0) {
                            OfferOrder(price);
                        }else{
                            TApplication.showmessage(context,"","Проверьте правильность цены!");
                        }
                    }
                });
                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();

            }
        });

        callbt = view.findViewById(R.id.callbt);
        callbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the viewer's phone equals the client's phone, the viewer is the client and
                // calls the driver; anyone else calls the client.
                if (cli_phone.equals(TApplication.usrInfo.phone)){
                    _call(drv_phone);
                }else{
                    _call(cli_phone);
                }
            }
        });

        Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- mMap ---");

        // The number formatter uses the default locale.
        formatter = NumberFormat.getNumberInstance();

            // Map and marker references from an earlier view are dropped, so nothing is drawn on a
            // map that belongs to a destroyed view.
            mMap = null;
            mMarker1 = null;
            mMarker2 = null;
            mMarker3 = null;
            mMarker4 = null;
            mMarker5 = null;
            mMarker6 = null;
            mMarker_driver = null;

        // The map fragment is a child of this fragment. Its onCreate and onResume are forwarded by
        // hand before getMapAsync, which later leads to onMapReady and the first getOrder.
        mapview = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapview.onCreate(savedInstanceState);
        mapview.onResume();
        try {
            mapview.getMapAsync(this);
        } catch (Exception e) {
            // If getMapAsync throws, the order is loaded directly without waiting for the map
            // callback.
            getOrder();
        }

        Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- CurrentLocation_timer ---");

        // The Handler is created while onCreateView runs on the main thread, so every timer tick
        // runs DriverCurrentLocation on the UI thread. That keeps getdrvloc and the marker on one
        // thread.
        if (TApplication.auth_mode.length()==0) {
            // Poll the driver's position every 5 seconds on the UI thread
            CurrentLocation_timer = new Timer();
            CurrentLocation_timer.schedule(new TimerTask() {
                private Handler handler = new Handler();

                @Override
                public void run() {
                    handler.post(doUpdateGUI);
                }

                // Create runnable for posting
                private Runnable doUpdateGUI = new Runnable() {
                    @Override
                    public void run() {

                        DriverCurrentLocation();
                    }
                };

            }, 0, 5000L);
        }

        Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 1 ---");

        // Payment choice: the positive button pays with bonus points, and the negative button
        // opens TInetBrowser on the card-payment page with the order id and the user's phone in
        // the query.
        ad_pay = new MyAlertDialog(context);
        ad_pay.setMessage("Способы оплаты заказа");
        ad_pay.setPositiveButton("Бонусными рублями", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PayOrder();
            }
        });
        ad_pay.setNegativeButton("Оплата картой", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(context, TInetBrowser.class);
                intent.putExtra("title","Оплата заказа картой");
                intent.putExtra("url","https://orders.example/mobile/paycli.php?oid="+oid+"&phone="+TApplication.usrInfo.phone);
                context.startActivity(intent);
            }
        });

        ad_pay2 = new MyAlertDialog(context);
        ad_pay2.setMessage("На Вашем бонусном счете не хватает баллов!");
        ad_pay2.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Confirmation shown before taking an order when ciu is set; only "Да" proceeds to
        // ApplyOrder.
        ad_apply_chk = new MyAlertDialog(context);
        ad_apply_chk.setMessage("Заказ будет оплачен безналично на баланс счёта.\nПродолжить?");
        ad_apply_chk.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplyOrder();
            }
        });
        ad_apply_chk.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // No message is set here; the click handler fills it from sys_params each time. Its OK
        // marks the info as seen before taking the order.
        ad_apply_info = new MyAlertDialog(context);

        ad_apply_info.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                apply_info_used=true;
                ApplyOrder();
            }
        });

        // Confirmation for the "В работе" button; "Да" sends StartOrder.
        ad_start_chk = new MyAlertDialog(context);
        ad_start_chk.setMessage("Вы точно прибыли на место заказа?");
        ad_start_chk.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StartOrder();
            }
        });
        ad_start_chk.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Prompt used by finishForm when bt_dr1 is not "Закрыть"; "Да" closes the order screen
        // through TOrder.postClose without any server request.
        ad4 = new MyAlertDialog(context);
        ad4.setMessage("Отказаться от заказа?");
        ad4.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TOrder.postClose();
            }
        });
        ad4.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Prompt behind the finish button bt_dr3; "Да" sends FinishOrder.
        ad2 = new MyAlertDialog(context);
        ad2.setMessage("Завершить заказ?");
        ad2.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FinishOrder();
            }
        });
        ad2.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        // "Да" deletes the order through deleteOrder.
        ad3 = new MyAlertDialog(context);
        ad3.setMessage("Удалить заказ?");
        ad3.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteOrder();
            }
        });
        ad3.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        // Opening an order view sets TClientOrders.ad_notify_close to 1 and dismisses its dialog
        // if one is open.
        TClientOrders.ad_notify_close=1;

        if (TClientOrders.dlg != null){
            TClientOrders.dlg.dismiss();
        }

        Log.d("## TIME TAG ##", TApplication.GetCDateTime()+": --- 2 ---");
        return view;
    }



    /**
     * Marks the order as started. On "OK" it vibrates, sets gv_injob to 1, calls
     * MainActivity.getNews and switches the driver screen to tab 2 (his orders). It then refreshes the driver
     * lists and reloads this order, so the buttons follow the new status the server returns.
     */
    public static void StartOrder() {

        if(startTask) return;
        startTask = true;

        TApplication.showLoader(context);
        new Thread(() -> {
            NetClient netClient = new NetClient();
            startTaskres = netClient.netRequest("action=orders/start",
                    "uid=" + TApplication.usrInfo.uid,
                    "oid=" + oid);

            MainActivity.mFActivity.runOnUiThread(() -> {

                if (startTaskres != null) {
                    try {

                        JSONObject jobj = new JSONObject(startTaskres);
                        String res = jobj.getString("res");
                        String descr = jobj.getString("descr");

                        if (res.equals("OK")) {

                            TApplication.playStatusSound(MainActivity.c);
                            TApplication.gv_injob = 1;
                            MainActivity.getNews();
                            TDriverOrders.mTabHost.setCurrentTab(2);

                            if (TDrvOrder1.view != null) TDrvOrder1.refreshPList(context);
                            if (TDrvOrder2.view != null) TDrvOrder2.refreshPList(context);

                            clearForm();

                            getOrder();
                        } else {
                            TApplication.showmessage(context, "", descr);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    TApplication.showmessage(context, "", context.getString(R.string.net_error));
                }

                startTask = false;
                TApplication.hideLoader();
            });
        }).start();
    }

    /**
     * Reports that the driver has reached the address. On "OK" ost is set to 4 locally and the
     * buttons are cleared. The reload runs only after the try block and only when success was set,
     * so a parse error or a non-OK reply never triggers it.
     */
    public static void inAddr() {

        if(inaddrtask) return;
        inaddrtask = true;

        TApplication.showLoader(context);
        new Thread(() -> {
            NetClient netClient = new NetClient();
            inaddrres = netClient.netRequest("action=orders/inaddr",
                    "uid=" + TApplication.usrInfo.uid,
                    "oid=" + oid);

            MainActivity.mFActivity.runOnUiThread(() -> {

                boolean success=false;

                if (inaddrres != null) {
                    try {

                        JSONObject jobj = new JSONObject(inaddrres);
                        String res = jobj.getString("res");
                        String descr = jobj.getString("descr");

                        if (res.equals("OK")) {

                            TApplication.playStatusSound(MainActivity.c);
                            TApplication.gv_injob = 1;
                            MainActivity.getNews();

                            if (TDrvOrder1.view != null) TDrvOrder1.refreshPList(context);
                            if (TDrvOrder2.view != null) TDrvOrder2.refreshPList(context);

                            ost = 4;

                            clearForm();

                            success=true;
                        } else {
                            TApplication.showmessage(context, "", descr);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    TApplication.showmessage(context, "", context.getString(R.string.net_error));
                }

                // getOrder drops this call if a load is already running, leaving the buttons
                // cleared until the next load.
                if (success) getOrder();

                inaddrtask = false;
                TApplication.hideLoader();
            });
        }).start();
    }
    /**
     * Completes the order. On "OK" it vibrates, switches to tab 2 and resets the saved in-order
     * id, status and driver id to "0". gv_in_order is reset only when the reply's "in_order" is
     * "1". After the lists are refreshed the form closes and location reporting is switched off
     * with GeoLocStatus(false).
     */
    public static void FinishOrder() {

        if(finishTask) return;
        finishTask = true;

        TApplication.showLoader(context);
        new Thread(() -> {
            NetClient netClient = new NetClient();
            finishTaskres = netClient.netRequest("action=orders/finish",
                    "uid=" + TApplication.usrInfo.uid,
                    "oid=" + oid);

            MainActivity.mFActivity.runOnUiThread(() -> {

                if (finishTaskres != null) {
                    try {

                        JSONObject jobj = new JSONObject(finishTaskres);
                        String res = jobj.getString("res");
                        String descr = jobj.getString("descr");

                        if (res.equals("OK")) {

                            TApplication.playStatusSound(MainActivity.c);

                            TDriverOrders.mTabHost.setCurrentTab(2);

                            String action = jobj.getString("action");
                            String in_order = jobj.getString("in_order");

                            if (in_order.equals("1")) {
                                TApplication.gv_in_order=0;
                                TApplication.SaveIPref(context, "gv_in_order", TApplication.gv_in_order);
                            }
                            TApplication.gv_in_order_id="0";
                            TApplication.gv_in_order_status="0";
                            TApplication.gv_in_order_did="0";

                            TApplication.SaveSPref(context, "gv_in_order_id", TApplication.gv_in_order_id);
                            TApplication.SaveSPref(context, "gv_in_order_status", TApplication.gv_in_order_status);
                            TApplication.SaveSPref(context, "gv_in_order_did", TApplication.gv_in_order_did);

                            if (TDrvOrder1.view != null) TDrvOrder1.refreshPList(context);
                            if (TDrvOrder2.view != null) TDrvOrder2.refreshPList(context);

                            TApplication.hideLoader();

                            finishForm();

                            MainActivity.GeoLocStatus(false);
                        } else {
                            TApplication.showmessage(context, "", descr);

                        }
                    } catch (JSONException e) {
                    }

                } else {
                    TApplication.showmessage(context, "", context.getString(R.string.net_error));
                }

                finishTask = false;
                TApplication.hideLoader();
            });
        }).start();
    }

    /**
     * Takes the order for the current driver. On "OK" oid is parsed as an int and saved as
     * last_n_id, and gv_injob becomes 1. gv_in_order becomes 1 only when "in_order" is "1". News,
     * tab and lists are refreshed, location reporting is switched on and the host activity is
     * finished. A non-numeric oid would throw from parseInt here.
     */
    public static void ApplyOrder() {

        if(applyTask) return;
        applyTask = true;

        TApplication.showLoader(context);
        new Thread(() -> {
            NetClient netClient = new NetClient();
            applyTaskres = netClient.netRequest("action=orders/apply",
                    "uid=" + TApplication.usrInfo.uid,
                    "oid=" + oid);

            MainActivity.mFActivity.runOnUiThread(() -> {

                if (applyTaskres != null) {
                    try {

                        JSONObject jobj = new JSONObject(applyTaskres);
                        String res = jobj.getString("res");
                        String descr = jobj.getString("descr");

                        if (res.equals("OK")) {

                            TApplication.last_n_id=Integer.parseInt(oid);
                            TApplication.SaveIPref(context,"last_n_id",TApplication.last_n_id);

                            TApplication.playStatusSound(MainActivity.c);

                            TApplication.gv_injob=1;

                            String in_order = jobj.getString("in_order");

                            if (in_order.equals("1")) {
                                TApplication.gv_in_order=1;
                                TApplication.SaveIPref(context, "gv_in_order", TApplication.gv_in_order);
                            }
                            MainActivity.getNews();

                            TDriverOrders.mTabHost.setCurrentTab(2);

                            if (TDrvOrder1.view != null) TDrvOrder1.refreshPList(context);
                            if (TDrvOrder2.view != null) TDrvOrder2.refreshPList(context);

                            clearForm();

                            MainActivity.GeoLocStatus(true);

                            ((Activity)context).finish();
                        } else {
                            TApplication.showmessage(context, "", descr);

                        }
                    } catch (JSONException e) {
                        TApplication.hideLoader();
                    }

                    TApplication.hideLoader();
                } else {
                    TApplication.showmessage(context, "", context.getString(R.string.net_error));
                }

                applyTask = false;
                TApplication.hideLoader();
            });
        }).start();
    }

    /**
     * Pays the order with bonus points. On "OK" it clears the buttons and reloads, so the pay
     * button stays hidden when the server reports a paid sum. On failure only the server's descr
     * is shown.
     */
    public static void PayOrder() {

        if(bonuspay) return;
        bonuspay = true;

        TApplication.showLoader(context);
        new Thread(() -> {
            NetClient netClient = new NetClient();
            bonuspayres = netClient.netRequest("action=orders/bonuspay",
                    "uid=" + TApplication.usrInfo.uid,
                    "oid=" + oid);

            MainActivity.mFActivity.runOnUiThread(() -> {

                if (bonuspayres != null) {
                    try {

                        JSONObject jobj = new JSONObject(bonuspayres);
                        String res = jobj.getString("res");
                        String descr = jobj.getString("descr");

                        if (res.equals("OK")) {

                            clearForm();
                            getOrder();
                        } else {
                            TApplication.showmessage(context, "", descr);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    TApplication.showmessage(context, "", context.getString(R.string.net_error));
                }

                bonuspay = false;
                TApplication.hideLoader();
            });
        }).start();
    }

    /**
     * Polled every five seconds without a loader. It only moves an existing driver marker and
     * never creates one, so it has a visible effect only when getOrder placed that marker. Non-OK
     * replies, null bodies and coordinates of 0 or below are ignored silently.
     */
    public static void DriverCurrentLocation() {

        if(getdrvloc) return;
        getdrvloc = true;

        new Thread(() -> {
            NetClient netClient = new NetClient();
            getdrvlocres = netClient.netRequest("action=orders/getdrvloc",
                    "uid=" + TApplication.usrInfo.uid,
                    "oid=" + oid);

            MainActivity.mFActivity.runOnUiThread(() -> {

                if (getdrvlocres != null) {
                    try {

                        JSONObject jobj = new JSONObject(getdrvlocres);
                        String res = jobj.getString("res");
                        String descr = jobj.getString("descr");

                        if (res.equals("OK")) {


                            double  lt, ln;

                                lt = jobj.getDouble("d_loc1");
                                ln = jobj.getDouble("d_loc2");

                            if (mMarker_driver!=null && lt>0 && ln>0) {
                                mMarker_driver.setPosition(new LatLng(lt,ln));
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                getdrvloc = false;

            });
        }).start();
    }

    /**
     * Dials a phone number. When sys_params "vpbx_status" is "1", it first stores the pair of the
     * user's phone and the target phone on the telephony service. Only if the reply's result has a
     * non-empty "expires_at" does it dial the service number "vox_number". Otherwise it dials
     * tphone directly. In both paths the first character is replaced with "8", so "71234567890"
     * becomes "tel:81234567890". Without the CALL_PHONE permission only a message is shown; the
     * permission is not requested here.
     */
    public static void _call(String tphone) {

        // The busy flag guards only the service branch; direct calls never set it.
        if(_callTask) return;

        if (TApplication.sys_params.get("vpbx_status").toString().equals("1")) {

            _callTask = true;
            new Thread(() -> {
                NetClient netClient = new NetClient();
                _callTaskres = netClient.netGet("https://api.voximplant.com/platform_api/SetKeyValueItem/?account_id=YOUR_ACCOUNT_ID&api_key=YOUR_API_KEY&application_id=YOUR_APPLICATION_ID&key=" + TApplication.usrInfo.phone + "&value=" + tphone + "&ttl=86400"
                );

                MainActivity.mFActivity.runOnUiThread(() -> {
                    if (_callTaskres != null) {
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(_callTaskres);

                            if (obj.has("result")){
                                JSONObject obj2 = obj.getJSONObject("result");
                                if (obj2.has("expires_at")){
                                    if (obj2.getString("expires_at").length()>0){
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        intent.setData(Uri.parse("tel:8" + TApplication.sys_params.get("vox_number").toString().substring(1)));
                                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE
                                        ) != PackageManager.PERMISSION_GRANTED) {

                                            TApplication.showmessage(context, "", "Необходимо дать разрешения звонков для приложения!");

                                            // The flag is cleared before this early return because
                                            // the clear at the end of the runnable is skipped.
                                            _callTask = false;
                                            return;
                                        }
                                        context.startActivity(intent);

                                    }else{
                                        TApplication.showmessage(context, "", context.getString(R.string.pview_txt5));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            TApplication.showmessage(context, "", context.getString(R.string.pview_txt5));
                        }
                    } else {
                        TApplication.showmessage(context, "", context.getString(R.string.net_error));

                    }

                    _callTask = false;
                });
            }).start();
        }else{
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:8"+tphone.substring(1)));

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED) {

                TApplication.showmessage(context, "", "Необходимо дать разрешения звонков для приложения!");

                return;
            }
            context.startActivity(intent);
        }
    }

    /**
     * getCount reports one row fewer than the data holds, so the last entry is never displayed: 5
     * items give 4 rows, and an empty list stays at 0. dcount records the list size at
     * construction.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        int dcount=0;
        public MySimpleAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            dcount = data.size();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            return view;
        }
        @Override
        public int getCount() {

            int c = super.getCount();
            if (c > 0) {
                return c-1;
            } else {
                return c;
            }
        }
    }

    /**
     * The parameter shadows the static field, which is why the class name qualifies the
     * assignment. Drivers ("driver" or "ldr") with fine or coarse location permission get the
     * my-location layer and button. Either way the order is loaded exactly once from here.
     */
    @Override
    public void onMapReady(GoogleMap mMap) {

        Log.d("## TIME TAG ##", TApplication.GetCDateTime() + ": --- onMapReady ---");

        TOrderView.mMap = mMap;
        TOrderView.mMap.getUiSettings().setZoomControlsEnabled(false);

        if (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr")) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                getOrder();
                return;
            }
        }
        Log.d("## TIME TAG ##", TApplication.GetCDateTime() + ": --- getOrder... ---");
        getOrder();

        Log.d("## TIME TAG ##", TApplication.GetCDateTime() + ": --- 3 ---");
    }

    /**
     * The renderer reported by the Maps SDK is accepted with no action for both LATEST and LEGACY.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                break;
            case LEGACY:
                break;
        }
    }
}
