/*
 * Loads the client's offers from the server and shows them as a grid of cards that can be
 * refreshed by pulling down. refreshPList sends action=cli/offers through NetFunc3, parses the
 * reply's data array into OrderCard objects in the static cards list, and the adapter made in
 * initCards displays them. Tapping a card whose ofok is "0" asks for confirmation, then
 * OfferOrderApply sends cli/offerapply and reloads the list. All state is static, so the static
 * methods rely on onCreateView having set c, swipeLayout and list_empty, and on onActivityCreated
 * having created mCardArrayAdapter.
 */
package ru.brivatec.ui.cli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Crouton;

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

import ru.brivatec.MyAlertDialog;
import ru.brivatec.NetFunc3;
import ru.brivatec.R;
import ru.brivatec.TApplication;
import ru.brivatec.mySwipeRefreshLayout;
import ru.brivatec.ui.ListGridCard;

public class TCliOrder3 extends Fragment  implements mySwipeRefreshLayout.OnRefreshListener {
    /**
     * Created in initCards over the cards list; refreshPList and ChStatus call
     * notifyDataSetChanged on it, so it must exist before either of them finishes.
     */
    static CardGridArrayAdapter mCardArrayAdapter;
    static Map<String, Object> hm;
    static HashMap<String, Object> m;
    static SimpleAdapter adapter;
    static SwipeRefreshLayout swipeLayout;
    public static View view;
    static AlertDialog dlg;
    /**
     * The adapter wraps this one list instance, so reloads clear and refill it in place rather
     * than assigning a new list.
     */
    static ArrayList<Card> cards = new ArrayList<Card>();

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    static RelativeLayout list_empty;

    static DisplayImageOptions options;


    Activity inst;

    /**
     * Context of the inflated view, shared by the static loaders, the cards and their dialogs;
     * refreshPList also casts it to Activity to show the offline Crouton.
     */
    static Context c;
    /**
     * Holds the running list request so that refreshPList can tell whether a load is still in
     * progress.
     */
    static NetFunc3 NetFuncTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.order_client_list1, container, false);
        c = view.getContext();
        inst=getActivity();
        this.setHasOptionsMenu(true);

        // Shows a stub drawable while loading and an empty drawable for a missing URI or a failed
        // load, caches in memory and on disk, and uses RGB_565, which takes 2 bytes per pixel
        // instead of the 4 of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_empty)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        list_empty=view.findViewById(R.id.list_empty);
        swipeLayout = view.findViewById(R.id.swipeRefresh);
        // A pull-to-refresh gesture reloads the list using the context stored above.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPList(c);
            }
        });

        formatter = NumberFormat.getNumberInstance();
        return view;
    }

    @Override
    public void onRefresh(){
        refreshPList(c);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here because initCards looks up the grid inside the view that
        // onCreateView has already inflated.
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

    public static void refreshPList(Context v){
        // Starts a request only when none exists or the last one has FINISHED; a call made while a
        // load is pending or running is dropped, not queued.
        if ((NetFuncTask==null)||(NetFuncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            NetFuncTask = (NetFunc3) new NetFunc3(v) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(String sres) {
                    String res_str;
                    String o_id;
                    String dt;
                    String summ;
                    String summ_new;
                    String status;
                    String o_info;
                    String ofid;
                    String ok;
                    String addr_from,addr_to,addr3,addr4,addr5,addr6,atype,aparam;

                    // The spinner is stopped before parsing, so a JSONException further down
                    // cannot leave it spinning.
                    swipeLayout.setRefreshing(false);
                    // Old cards are removed before anything is parsed, so any failure path ends
                    // with an empty list and the empty placeholder showing.
                    cards.clear();
                    // The reply is parsed only when err_log is null and the body is non-empty;
                    // every other case skips straight to the list update below.
                    if ((err_log == null)&&(sres.length()>0)) {
                        try {
                            JSONObject mainObject = new JSONObject(sres);
                            res_str = mainObject.getString("res");
                            // Any res value other than "OK" is itself shown to the user as the
                            // message text.
                            if (res_str.equals("OK")) {
                                JSONArray jsonArray = mainObject.getJSONArray("data");
                                // A key missing from any element throws JSONException, which ends
                                // the loop; cards added before that point stay in the list.
                                for(int i=0;i<jsonArray.length();i++){
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    ofid = jsonObject.getString("ofid");
                                    ok = jsonObject.getString("ok");
                                    o_id = jsonObject.getString("o_id");
                                    dt = jsonObject.getString("dt");
                                    status = jsonObject.getString("status");
                                    summ = jsonObject.getString("summ");
                                    o_info = jsonObject.getString("o_info");
                                    summ_new = jsonObject.getString("summ_new");
                                    addr_from = jsonObject.getString("addr_from");
                                    addr_to = jsonObject.getString("addr_to");
                                    addr3 = jsonObject.getString("addr3");
                                    addr4 = jsonObject.getString("addr4");
                                    addr5 = jsonObject.getString("addr5");
                                    addr6 = jsonObject.getString("addr6");
                                    // The value of "what" is thrown away, but getString still
                                    // throws when the key is absent, so an element without it
                                    // stops the parsing.
                                    jsonObject.getString("what");
                                    atype = jsonObject.getString("atype");
                                    aparam = jsonObject.getString("aparam");

                                    OrderCard card = new OrderCard(c, 0);

                                    // init installs the click listener, and it is called again
                                    // after the fields are filled; the listener reads ofok and
                                    // ofid only when the card is clicked, so it always sees their
                                    // current values.
                                    card.init();
                                    card.o_summ_new=summ_new;
                                    card.ofid=ofid;
                                    card.ofok=ok;
                                    card.setOrderStatus(status);
                                    // Row p3 is shown only when aparam is non-empty, for example
                                    // "" gives visible "0".
                                    if (aparam.length()>0) card.setView("p3", "LinearLayout", "visible", "1");
                                    else card.setView("p3", "LinearLayout", "visible", "0");
                                    card.setData("o_id", o_id);
                                    // Appends the order number after the date with the numero
                                    // sign; for o_id "57" the title becomes dt + " (№57)".
                                    card.setData("txt1", dt + " (\u2116"+o_id+")");
                                    card.setData("txt4", summ);
                                    card.setData("txt44", o_info);
                                    card.setData("addr_from", addr_from);
                                    card.setData("addr_to", addr_to);
                                    card.setData("o_status", status);
                                    card.txt4_style = "strike";
                                    card.setData("txt5", atype);
                                    card.setData("txt6", aparam);

                                    card.setView("txt4", "TextView", "html", "1");
                                    card.setView("txt44", "TextView", "html", "1");

                                    // Only this exact atype hides the destination-address row and
                                    // uses the "more" icon; every other value shows the row with
                                    // the truck icon.
                                    if (atype.equals("Грузчик")){
                                        card.setView("addr_to_lay", "LinearLayout", "visible", "0");
                                        card.setView("imageView2", "ImageView", "src", "@drawable/more");
                                    } else {
                                        card.setView("addr_to_lay", "LinearLayout", "visible", "1");
                                        card.setView("imageView2", "ImageView", "src", "@drawable/truck32");
                                    }

                                    card.setData("addr3_t", addr3);
                                    card.setData("addr4_t", addr4);
                                    // Each optional address row, addr3 through addr6, is shown
                                    // only when its text is non-empty.
                                    if (addr3.length()>0) card.setView("addr3_p", "LinearLayout", "visible", "1");
                                    else card.setView("addr3_p", "LinearLayout", "visible", "0");
                                    if (addr4.length()>0) card.setView("addr4_p", "LinearLayout", "visible", "1");
                                    else card.setView("addr4_p", "LinearLayout", "visible", "0");

                                    card.setData("addr5_t", addr5);
                                    card.setData("addr6_t", addr6);
                                    if (addr5.length()>0) card.setView("addr5_p", "LinearLayout", "visible", "1");
                                    else card.setView("addr5_p", "LinearLayout", "visible", "0");
                                    if (addr6.length()>0) card.setView("addr6_p", "LinearLayout", "visible", "1");
                                    else card.setView("addr6_p", "LinearLayout", "visible", "0");

                                    card.init();


                                    cards.add(card);
                                }
                            } else {
                                TApplication.showmessage(c, "",res_str);
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        // The offline Crouton appears only when err_log is set; an empty body with
                        // no error just leaves the list empty.
                        if (err_log!=null) {
                            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View crouton = inflater.inflate(R.layout.crouton_offline1, null);
                            Crouton.make((Activity) c, crouton).show();
                        }


                    }
                    mCardArrayAdapter.notifyDataSetChanged();
                    super.onPostExecute(sres);
                    swipeLayout.setRefreshing(false);
                    mCardArrayAdapter.notifyDataSetChanged();
                    // The placeholder is shown exactly when no cards were added, for example after
                    // a non-OK reply or a parse failure on the first element.
                    if (cards.size()>0) list_empty.setVisibility(View.GONE);
                    else list_empty.setVisibility(View.VISIBLE);
                    // Shows the number of offers on the tab at index 1 of TClientOrders.
                    TClientOrders.setTabBadge(1,cards.size());
                }
            }.execute("action=cli/offers", "uid=" + TApplication.usrInfo.uid,"st=0");
        }
    }
   /**
    * Sends acceptance of the offer ofid with the user's uid; it uses its own task guard, so a tap
    * made while an accept request is still running is ignored.
    */
   public static void OfferOrderApply(final String ofid){
       if ((MSend_Task==null)||(MSend_Task.getStatus() == AsyncTask.Status.FINISHED)) {
           MSend_Task = (NetFunc3) new NetFunc3(c){

               @Override protected void onPreExecute(){
                   super.onPreExecute();
                   // An indeterminate progress dialog is shown until onPostExecute dismisses it.
                   pdialog = ProgressDialog.show(c, "", "Загрузка...", true);

               }
               @Override protected void onPostExecute(String sres) {
                   pdialog.dismiss();
                   // A null reply is treated as a network failure; only a message is shown and the
                   // list is not reloaded.
                   if (sres!=null) {
                       try {
                           JSONObject oMain = new JSONObject(sres);
                           String res = oMain.getString("res");
                           // descr is read even when res is "OK"; if it is missing, the
                           // JSONException skips both the message and the reload.
                           String descr = oMain.getString("descr");
                           if (res.equals("OK")) {
                               TApplication.showmessage(c,"", "Ожидается подтверждение от водителя!");
                           } else {
                               TApplication.showmessage(c,"",descr);
                           }
                           // The list is reloaded after both success and refusal, so the cards
                           // pick up the server's new ok values.
                           refreshPList(c);
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }

                   }else {
                       TApplication.showmessage(c,"",c.getString(R.string.net_error));
                   }
               }

           }.execute("action=cli/offerapply", "uid=" + TApplication.usrInfo.uid,"ofid="+ofid);
       }
    }
    /**
     * Binds the shared cards list to the grid; the null check means a layout without the grid
     * simply shows nothing.
     */
    private void initCards() {


        mCardArrayAdapter = new CardGridArrayAdapter(c, cards);

        CardGridView gridView = view.findViewById(R.id.carddemo_grid_base1);
        if (gridView!=null) gridView.setAdapter(mCardArrayAdapter);
    }

    /**
     * A grid card that also carries the offer fields ofid, ofok and o_summ_new for use by its
     * click handler.
     */
    public static class OrderCard extends ListGridCard {
        public OrderCard(Context context, int i) {
            super(context, i);
        }

        private void init() {
            this.setOnClickListener(new OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {
                    // Only an ofok of exactly "0" opens the confirmation dialog; any other value
                    // shows the "already accepted" message instead.
                    if (ofok.equals("0")) {
                        MyAlertDialog builder = new MyAlertDialog(c);
                        builder.setMessage("Согласиться за " + txt3 + " ?");
                        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming sends this card's ofid, which was captured from the
                                // server reply during refreshPList.
                                OfferOrderApply(ofid);
                            }
                        });
                        // The negative button has no action of its own; choosing it just dismisses
                        // the dialog.
                        builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                            }
                        });

                        final AlertDialog dialog = builder.create();
                        dialog.setTitle("Подтверждение действия");
                        dialog.setIcon(R.drawable.price48w);
                        dialog.show();
                    } else {
                       TApplication.showmessage(c,"","Предложение уже принято, ожидается подтверждение от водителя.");
                    }
                }
            });
        }

    } //OrderCard



    /**
     * Only the first card whose o_id equals pid is updated. p_new is always hidden, and p_bookmark
     * is shown only when st is "1".
     */
    public static void ChStatus(String pid,String st){
        // i tracks the index of the current card alongside the for-each loop.
        int i=-1;
        for (Card card : cards) {
            i++;
            if (card.getData("o_id").equals(pid)) {
                // This is the same object as card; the cast assumes every entry in cards is an
                // OrderCard, which holds as long as refreshPList is the only thing that fills the
                // list.
                OrderCard orderCard = (OrderCard) cards.get(i);
                orderCard.setData("p_st", st);
                orderCard.setView("p_new","TextView","visible","0");
                if (st.equals("1")){
                    orderCard.setView("p_bookmark","TextView","visible","1");
                }
                else {
                    orderCard.setView("p_bookmark","TextView","visible","0");
                }
                // Stores the same instance back at index i, so the list is unchanged and only the
                // card's contents have been modified.
                cards.set(i, orderCard);
                mCardArrayAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Created in onCreateView from the default locale's number format.
     */
    static NumberFormat formatter;
    static MyAlertDialog ad;
    /**
     * Shared progress dialog for OfferOrderApply, shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    static ProgressDialog pdialog;
    /**
     * Holds the running accept request so that OfferOrderApply can tell whether one is still in
     * progress.
     */
    static NetFunc3 MSend_Task;
}
