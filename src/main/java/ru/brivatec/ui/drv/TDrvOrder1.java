/*
 * Loads the driver's order list from the server and shows it as a grid of clickable order cards,
 * splitting offer orders that carry a new price into the card list of the TDrvOrder3 tab.
 * onCreateView binds the views into static fields and starts refreshPList, onActivityCreated
 * builds the grid adapter, and the request's onPostExecute fills both card lists, refreshes both
 * adapters, toggles the empty placeholders and sets the tab badges and tab 1 visibility. Because
 * the callback reads these static fields, the view, swipe layout, placeholder and adapters must
 * all exist by the time a response arrives.
 */
package ru.brivatec.ui.drv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.view.CardGridView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.MainActivity;
import ru.brivatec.MyAlertDialog;
import ru.brivatec.NetFunc3;
import ru.brivatec.R;
import ru.brivatec.TApplication;
import ru.brivatec.ui.ListGridCard;
import ru.brivatec.ui.order.TOrder;


public class
        TDrvOrder1 extends Fragment {

    /**
     * Static, so the static refresh callback and initCards can reach the layout; each onCreateView
     * replaces it with the newly inflated view.
     */
    public static View view;

    Activity activity;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    static DisplayImageOptions options;

    static ProgressDialog progressDialog;
    static SimpleAdapter adapter;
    static RelativeLayout list_empty;
    /**
     * Set to true by initCards once the grid adapter has been created and attached.
     */
    static boolean driver_tab1_ready = false;
    /**
     * Context of the inflated view; the refresh callback uses it to build cards, show messages and
     * save preferences.
     */
    static Context context;

    static AlertDialog dialog;
    static SwipeRefreshLayout swipeLayout;
    static NumberFormat formatter;
    /**
     * Most recent order-list request; refreshPList checks its status so that only one request runs
     * at a time.
     */
    static NetFunc3 NetFuncTask;
    static MyAlertDialog ad_injob;
    static NetFunc3 KillItemGlobal_Task;

    static Switch driverSwitch;
    static MyAlertDialog ad;
    static   Map<String,Object> params;
    static HashMap<String,Object> itemMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Must run first, since the context and every findViewById below come from this view.
        view = inflater.inflate(R.layout.driver_order_list1, container, false);
        context = view.getContext();
        activity = getActivity();

        setHasOptionsMenu(true);

        //Инициализация Универсального загрузчика изображений
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_empty).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();


        list_empty = (RelativeLayout)view.findViewById(R.id.list_empty);

        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh);

        // Pull-to-refresh reloads the list; the spinner is stopped in onPostExecute of the
        // request.
        swipeLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPList(context);
            } });


        ad_injob = new MyAlertDialog(context);
        ad_injob.setMessage("Для просмотра подробностей заказа необходимо выйти на линию");
        ad_injob.setPositiveButton("Продолжить?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad_injob.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {  }

        });

        // The placeholder stays hidden until the response decides whether the list is empty.
        list_empty.setVisibility(View.GONE);

        formatter = NumberFormat.getNumberInstance();

        // Paired with the hideLoader call at the end of onPostExecute, which runs whether parsing
        // succeeds or fails.
        TApplication.showLoader(context);

        // Initial load; it completes asynchronously, after onActivityCreated has had the chance to
        // create mCardArrayAdapter.
        refreshPList(context);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The grid adapter is created here, after onCreateView has assigned the static view that
        // initCards searches.
        initCards();

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Static, so it can be called without an instance, but it relies on static fields set by
     * onCreateView and initCards.
     */
    static   public void refreshPList(Context context){

        Boolean canRun = false;

        // A call made while the previous task is still pending or running is ignored rather than
        // queued, so overlapping swipes send only one request.
        if( ((NetFuncTask) == null || (NetFuncTask).getStatus() == AsyncTask.Status.FINISHED)  ) { canRun = true;}

        // The task is started with "key=value" strings: action drv/orders plus the current city
        // id, in-job flag, type filter, location and user id.
        if (canRun) {

            (NetFuncTask) = (NetFunc3) new NetFunc3(context) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(String result) {
                    int order_wait = 0;

                    // Stops the pull-to-refresh spinner at once, before any parsing, so it also
                    // stops when the response is an error.
                    swipeLayout.setRefreshing(false);

                    // Both lists are emptied before parsing, so a failed or empty response leaves
                    // both tabs empty instead of showing stale orders.
                    cards.clear();
                    if (TDrvOrder3.cards != null) { TDrvOrder3.cards.clear();}

                    // Parsing happens only when no error was recorded and the body is non-empty;
                    // otherwise the steps after the try block still run and show the empty
                    // placeholders.
                    if (err_log == null && result.length() > 0) {


                        try {

                            JSONObject obj = new JSONObject(result);
                            String res = obj.getString("res");

                            // Any "res" value other than "OK" is shown to the user as the message
                            // text.
                            if (res.equals("OK")) {

                                JSONArray orders = obj.getJSONArray("data");

                                for (int i = 0; i < orders.length(); i++) {
                                    // getString throws JSONException when a key is missing, which
                                    // ends the loop; cards already added stay in the lists, the
                                    // city-change block is skipped, and the display steps below
                                    // still run.
                                    JSONObject orderItem = orders.getJSONObject(i);

                                    String o_id = orderItem.getString("o_id");
                                    String o_date = orderItem.getString("dt");
                                    String o_status = orderItem.getString("status");
                                    String o_summ = orderItem.getString("summ");
                                    String o_summ2 = orderItem.getString("summ2");
                                    String o_info = orderItem.getString("o_info");
                                    String addr_from = orderItem.getString("addr_from");
                                    String addr_to = orderItem.getString("addr_to");
                                    String addr3 = orderItem.getString("addr3");
                                    String addr4 = orderItem.getString("addr4");
                                    String addr5 = orderItem.getString("addr5");
                                    String addr6 = orderItem.getString("addr6");
                                    orderItem.getString("what");
                                    String odid = orderItem.getString("odid");
                                    String isOffer = orderItem.getString("isoffer");
                                    String ofOk = orderItem.getString("ok");
                                    String ofNewSumm = orderItem.getString("summ_new");


                                    // init must be called after construction, because it registers
                                    // the click handler that opens the order.
                                    OrderCard card = new OrderCard(TDrvOrder1.context, 0);

                                    card.init();

                                    //если это заказ по офферу, оферта актуальна и занесена новая цена предложения водил

                                    if (TDrvOrder3.cards != null && isOffer.equals("1") && TApplication.returnint(ofNewSumm) > 0) {
                                        card.ofok=ofOk;
                                        card.o_summ_new=ofNewSumm;
                                    }



                                    // The status goes both to setOrderStatus and into the card
                                    // data under "o_status", which the click handler reads.
                                    card.setOrderStatus(o_status);


                                    String atype = orderItem.getString("atype");
                                    String aparam = orderItem.getString("aparam");
                                    card.setData("o_id", o_id);
                                    // Header text joins the date and the order number, e.g. date
                                    // "12:30" and id "57" give "12:30 (№57)".
                                    card.setData("txt1", o_date + " (№" + o_id + ")");
                                    card.setData("txt4", o_summ);
                                    card.setData("txt44", o_info);
                                    card.setData("txt444", o_summ2);
                                    card.setData("addr_from", addr_from);
                                    card.setData("addr_to", addr_to);
                                    card.setData("o_status", o_status);
                                    card.setData("odid", odid);

                                    // Only status "0" orders have the disabled panel hidden and
                                    // can be opened; among them, offers are not counted. Example:
                                    // statuses "0", "0" and "2", where one "0" is an offer, give
                                    // order_wait 1 for the tab 0 badge.
                                    if (o_status.equals("0")) {
                                        card.setView("disabled_pnl","RelativeLayout","visible","0");
                                        if(!isOffer.equals("1")) {
                                            order_wait++;
                                        }
                                    } else {
                                        card.setView("disabled_pnl","RelativeLayout","visible","1");
                                    }


                                    // txt4 and txt44 are flagged for html rendering, while txt444
                                    // is simply made visible.
                                    card.setView("txt4","TextView","html","1");
                                    card.setView("txt44","TextView","html","1");
                                    card.setView("txt444","TextView","visible","1");

                                    // For atype "Грузчик" the destination row is hidden and the
                                    // "more" icon is used; every other type shows the destination
                                    // row and the truck32 icon.
                                    if (atype.equals("Грузчик")) {
                                        card.setView("addr_to_lay","LinearLayout","visible","0");
                                        card.setView("imageView2","ImageView","src","@drawable/more");
                                    }
                                    else {
                                        card.setView("addr_to_lay","LinearLayout","visible","1");
                                        card.setView("imageView2","ImageView","src","@drawable/truck32");
                                    }

                                    card.setData("txt5", atype);
                                    card.setData("txt6", aparam);

                                    // The parameter row and the optional address rows below are
                                    // each visible only when their string is non-empty.
                                    if (aparam.length() > 0) {
                                        card.setView("p3","LinearLayout","visible","1");
                                    } else {
                                        card.setView("p3","LinearLayout","visible","0");
                                    }

                                    card.setData("addr3_t", addr3);
                                    card.setData("addr4_t", addr4);

                                    if (addr3.length() > 0) {
                                        card.setView("addr3_p","LinearLayout","visible","1");
                                    } else {
                                        card.setView("addr3_p","LinearLayout","visible","0");
                                    }

                                    if (addr4.length() > 0) {
                                        card.setView("addr4_p","LinearLayout","visible","1");
                                    } else {
                                        card.setView("addr4_p","LinearLayout","visible","0");
                                    }

                                    card.setData("addr5_t", addr5);
                                    card.setData("addr6_t", addr6);

                                    if (addr5.length() > 0) {
                                        card.setView("addr5_p","LinearLayout","visible","1");
                                    } else {
                                        card.setView("addr5_p","LinearLayout","visible","0");
                                    }

                                    if (addr6.length() > 0) {
                                        card.setView("addr6_p","LinearLayout","visible","1");
                                    } else {
                                        card.setView("addr6_p","LinearLayout","visible","0");
                                    }

                                    // offer orders with a new price go to the second tab
                                    if (TDrvOrder3.cards != null && isOffer.equals("1") && TApplication.returnint(ofNewSumm) > 0) {
                                        // This uses the same test as the offer-price step above,
                                        // so only cards carrying ofok and o_summ_new go to
                                        // TDrvOrder3; when TDrvOrder3.cards is null every card
                                        // stays in this tab.
                                        TDrvOrder3.cards.add(card);
                                    }
                                    else {
                                        cards.add(card);
                                    }


                                }

                                // Read after the loop; a non-empty value means the server has
                                // moved the driver to another city.
                                String new_city_id = obj.getString("new_cid");

                                // The city switch applies only in the "driver" and "ldr" auth
                                // modes.
                                if (new_city_id.length()>0 &&
                                        (TApplication.auth_mode.equals("driver") || TApplication.auth_mode.equals("ldr"))) {

                                    FirebaseMessaging localFm = FirebaseMessaging.getInstance();

                                    if (localFm != null) {
                                        // The old topic name is built from f_city_id before it is
                                        // overwritten below; doing the assignment first would
                                        // unsubscribe from the new city's topic instead.
                                        localFm.unsubscribeFromTopic("drv_"+TApplication.f_city_id);
                                        localFm.subscribeToTopic("drv_"+new_city_id);
                                    }

                                    TApplication.f_city_id = new_city_id;

                                    String new_city_name = TApplication.getCCity().get("c_name").toString();

                                    // The new city id and name are saved to preferences, and the
                                    // main screen's list and title are updated before the user is
                                    // notified.
                                    TApplication.SaveSPref(TDrvOrder1.context, "f_city_id", TApplication.f_city_id);
                                    TApplication.f_city_name = new_city_name;
                                    TApplication.SaveSPref(TDrvOrder1.context, "f_city_name", TApplication.f_city_name);

                                    MainActivity.adapter.notifyDataSetChanged();
                                    MainActivity.setTitle2(new_city_name);
                                    TApplication.showmessage(TDrvOrder1.context,"", "Ваш город изменен на "+new_city_name+"!");

                                }

                            } else {
                                TApplication.showmessage(TDrvOrder1.context,"",res);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Also runs after a JSONException, so the loader never stays on screen after a
                    // response.
                    TApplication.hideLoader();

                    super.onPostExecute(result);

                    swipeLayout.setRefreshing(false);

                    // The placeholder reflects only this tab's list; offer cards moved to
                    // TDrvOrder3 do not count here.
                    if (cards.size()>0) {
                        list_empty.setVisibility(View.GONE);
                    }
                    else {
                        list_empty.setVisibility(View.VISIBLE);
                    }

                    mCardArrayAdapter.notifyDataSetChanged();
                    TDrvOrder3.mCardArrayAdapter.notifyDataSetChanged();


                    // Tab 1 is shown only when offer cards exist and is hidden otherwise, each
                    // time the list is refreshed.
                    if (TDrvOrder3.cards.size()>0) {
                        TDrvOrder3.list_empty.setVisibility(View.GONE);
                        TDriverOrders.ShowTab(1);
                    }else {
                        TDrvOrder3.list_empty.setVisibility(View.VISIBLE);
                        TDriverOrders.HideTab(1);
                    }

                    // Badge 0 counts openable non-offer orders (order_wait); badge 1 counts all
                    // offer cards moved to the second tab.
                    TDriverOrders.setTabBadge(0, order_wait);
                    TDriverOrders.setTabBadge(1, TDrvOrder3.cards.size());
                }
            }.execute("action=drv/orders","ci_id="+TApplication.f_city_id,"injob="+TApplication.gv_injob,"atypef="+TApplication.atype_filter,"loc="+TApplication.gv_location, "uid="+TApplication.usrInfo.uid);
        }

    }

    /**
     * Shared backing list of the grid adapter; onPostExecute rebuilds it and ChStatus edits
     * entries in place.
     */
    static  ArrayList<Card> cards = new ArrayList<Card>();

    /**
     * Created in initCards over the cards list, so notifyDataSetChanged after changes to cards
     * redraws the grid.
     */
    static CardGridArrayAdapter mCardArrayAdapter;

    /**
     * Wraps the shared list rather than a copy, so later clear and add calls on cards reach the
     * grid through notifyDataSetChanged.
     */
    private void initCards() {
        //Create the array adapter for the card grid
        mCardArrayAdapter = new CardGridArrayAdapter(context,cards);

        CardGridView gridView = (CardGridView) view.findViewById(R.id.carddemo_grid_base1);
        // When the layout has no grid with this id, the adapter still exists for
        // notifyDataSetChanged calls but nothing is displayed.
        if (gridView!=null) gridView.setAdapter(mCardArrayAdapter);

        driver_tab1_ready = true;
    }

    static public class OrderCard extends ListGridCard{

        public OrderCard(Context context, int innerLayout) {
            super(context, innerLayout);
        }

        /**
         * Called once per card in onPostExecute, right after construction and before the card is
         * added to a list.
         */
        public void init(){

            setOnClickListener(new OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {

                    // Reads the status that onPostExecute stored with setData, not the card's own
                    // view state.
                    String o_status = card.getData("o_status");

                    // Only status "0" orders can be opened; any other status shows the "no longer
                    // relevant" toast.
                    if (o_status.equals("0")) {

                        // Opening also requires the in-job flag to be 1; otherwise the user is
                        // told to go on the line first.
                        if (TApplication.gv_injob==1) {

                            TApplication.showLoader(c);

                            // The intent passes the order id, status and odid as the "oid", "ost"
                            // and "odid" extras to TOrder.
                            Thread th = new Thread (() -> {
                                Intent intent = new Intent(c, TOrder.class);
                                intent.putExtra("oid",card.getData("o_id"));
                                intent.putExtra("ost",card.getData("o_status"));
                                intent.putExtra("odid",card.getData("odid"));



                                c.startActivity(intent);

                                MainActivity.mFActivity.runOnUiThread(() -> {
                                });
                            });
                            th.start();
                        }
                        else
                        {
                            TApplication.showmessage(c,"","Для просмотра заказа необходимо выйти на линию");
                        }
                    } else {
                        Toast.makeText(c,"Заказ уже не актуален!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }


    /**
     * This updates the first card whose "o_id" equals pid, then stops. The "p_new" view is always
     * hidden, and "p_bookmark" is visible only when ps is "1".
     */
    static public void ChStatus(String pid, String ps){

        // Tracks the position of the for-each element, so cards.get(col) returns the card that
        // matched.
        int col = -1;

        for (Card card1 : cards) {

            ++col;
            if (card1.getData("o_id").equals(pid)) {

                // The cast holds because the shown code adds only OrderCard instances to cards.
                OrderCard card = (OrderCard) cards.get(col);

                // The new state is stored under "p_st" alongside the view changes.
                card.setData("p_st", ps);
                card.setView("p_new","TextView","visible","0");

                if (ps.equals("1")) {
                    card.setView("p_bookmark","TextView","visible","1");
                } else  {
                    card.setView("p_bookmark","TextView","visible","0");
                }

                // Writes the card back at the same index; because the list is not structurally
                // changed, the loop stays valid until the break.
                cards.set(col, card);
                // Redraws the grid so the changed p_new and p_bookmark visibility appears at once.
                mCardArrayAdapter.notifyDataSetChanged();

                break;
            }

        }
    }



}
