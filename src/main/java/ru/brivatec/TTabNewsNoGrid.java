/*
 * Builds the screen for composing a transport order: an origin, a destination and up to three
 * extra stops chosen through AddressForm, a vehicle type picked in a carousel and a spinner, a
 * parameter spinner, a weight, and a nearest or exact time. The form can request a quote or place
 * an order through sendOrder (orders/add), or propose the user's own price through sendOrderOffer
 * (orders/offer). A quote reply can show bt_order5, which resends with order_accept 1 and the
 * quoted price to place the order, and a placed order shows bt_order6, which opens the client's
 * order list. All widgets and form values live in static fields, so listeners and static entry
 * points such as setAddrFld, repeatOrder and clearForm share one state. onCreateView must run
 * before any static method here, because those methods use the widgets it assigns. DrawItems and
 * DrawItems2 fill a separate "Маркет" section from TApplication.cpns.
 */
package ru.brivatec;

import alirezat775.lib.carouselview.CarouselListener;
import alirezat775.lib.carouselview.CarouselView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivatec.adapters.RecyclerViewDataAdapter2;
import ru.brivatec.models.SectionDataModel;
import ru.brivatec.models.SingleItemModel;
import ru.brivatec.ui.cli.TClientOrders;
import ru.brivatec.utils.Suggestion;

public class TTabNewsNoGrid extends Fragment {

    private static final String PLACES_API_BASE = "http://api.example/api/";

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Context aContext;
    /**
     * Widget and form fields are static so the static methods can reach them without an instance;
     * each onCreateView call overwrites them with the newest view's widgets.
     */
    static Context context;
    static View view;
    static LayoutInflater view_inflater;
    static ArrayList<Card> cards = new ArrayList<Card>();

    static CarouselView carousel_view;
    static CardGridArrayAdapter mCardArrayAdapter;
    static ArrayList<SectionDataModel> allSampleData;
    static RecyclerViewDataAdapter2 sectionsAdapter;
    static DisplayImageOptions options;
    static mySwipeRefreshLayout swipeLayout;

    static Map<String, Object> hm;
    static TextView ifld1;
    static TextView ifld2;
    static EditText ifld3; // Вес
    static TextView ifld4;
    static LinearLayout ifld4_p;
    static TextView ifld5;
    static LinearLayout ifld5_p;
    static TextView ifld6;
    static ImageView ifld6_dot;
    static LinearLayout ifld6_p;
    static LinearLayout bt_addr_plus_p;
    static TextView bt_addr_plus_txt;
    static ImageButton bt_addr_plus;
    static ImageButton rm_bt1, rm_bt2, rm_bt3;
    static RelativeLayout loc_desclouse;
    /**
     * atype and aparam hold the "key" of the chosen auto_types and auto_params entries as strings.
     * price and dist come from a quote reply and are posted again with the next request. time_now
     * is "1" for the nearest time and "0" for an exact one.
     */
    static String price, atype, aparam, dist, time_now, order_w;
    static String o_offer;
    static TextView text_order3, text_time_now;
    /**
     * Filled only from a quote reply that contains "price"; sendOrderOffer sends "0" for both
     * instead of these values.
     */
    static String indists, inhours;
    static LinearLayout panel_timer, addr_panel, other_panel, bt_order_next;
    static RelativeLayout buttons_tab1;
    static LinearLayout buttons_tab2;
    static Button order_tab1, order_tab2, bt_start_order, bt_order5, bt_time;
    private static Button bt_order11;

    /**
     * order_date is "dd.MM.yyyy" text, while order_h and order_m are unpadded numbers;
     * onCreateView sets all three from the device clock.
     */
    static String order_date, order_h, order_m;

    static Button bt_order6;
    static MySimpleAdapter auto_types_adapter;
    static SimpleAdapter adapter;
    static NumberFormat formatter;
    static String fk = "";
    static HashMap<String, Object> m;
    static MyAlertDialog alertDialog;
    static ProgressDialog pdialog;

    static NetFunc3 NetFuncTask;
    /**
     * Shared by sendOrder and sendOrderOffer, so only one of the two requests can run at a time; a
     * tap while either is still running is dropped.
     */
    static NetFunc3 MSend_Task;
    static DBFunc DB_Task;
    static RelativeLayout new_order_panel2, new_order_panel3_1, new_order_panel3_2;
    static Spinner f_select2, f_select3;
    static int ext_filter;
    static LinearLayout ext_addr_panel;
    static String LastAddr;
    static ArrayList<Map<String, Object>> pp_hours;
    static ArrayList<Map<String, Object>> pp_minutes;
    static Boolean hasNextPage = true;

    static Menu page_menu;
    /**
     * Starts as the app's city name and is replaced by the tarif city of every address passed to
     * setAddrFld, so the most recent pick wins; when it is empty, the calculate button refuses to
     * send.
     */
    static String order_tarif_city = "";
    /**
     * Five address slots: 0 origin (ifld1), 1 destination (ifld2), and 2 to 4 for the extra stops
     * ifld4, ifld5 and ifld6. Both send methods read all five, so the list must keep exactly these
     * indices.
     */
    public static ArrayList<Suggestion> order_addrses = new ArrayList<Suggestion>();

    /**
     * 0 asks the server for a quote and 1 confirms a quote; only bt_order5 sets 1.
     */
    static int order_accept;
    public static Animation myAnim;

    static AlertDialog dlg;
    static LinearLayout order_offer_panel;
    static EditText order_offer;
    static MyAlertDialog offer_ad;
    /**
     * Set to true once the offer info dialog's OK has been pressed; nothing in this file sets it
     * back, so later switches into offer mode skip the dialog.
     */
    static boolean offer_ad_opened = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view_inflater = inflater;

        // attachToRoot is false because the fragment system attaches the returned view itself; the
        // context is taken from the inflated view.
        view = inflater.inflate(R.layout.tpage_news_nogrid, container, false);
        context = view.getContext();

        // Each view creation resets the form values. The list is cleared before five empty
        // Suggestions are added, so repeated creations keep exactly five slots and get(0) through
        // get(4) stay in range.
        order_accept = 0;
        order_addrses.clear();
        order_addrses.add(new Suggestion());
        order_addrses.add(new Suggestion());
        order_addrses.add(new Suggestion());
        order_addrses.add(new Suggestion());
        order_addrses.add(new Suggestion());
        price = "";
        atype = "0";
        aparam = "0";
        dist = "";
        time_now = "1";
        o_offer = "0";
        indists = "";
        inhours = "";

        order_tarif_city = TApplication.f_city_name;

        carousel_view = view.findViewById(R.id.carousel_view);

        TextView policy_link = view.findViewById(R.id.policy_link);
        // The Html.fromHtml overload that takes flags exists only from API 24, so older devices
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            policy_link.setText(Html.fromHtml("<a href=https://company.example/privacy>" + "Политика конфиденциальности" + "</a>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            policy_link.setText(Html.fromHtml("<a href=https://company.example/privacy>" + "Политика конфиденциальности" + "</a>"));
        }
        // Without LinkMovementMethod the anchor would render as a link but would not respond to
        // taps.
        policy_link.setMovementMethod(LinkMovementMethod.getInstance());

        // disc_tab_loc
        loc_desclouse = view.findViewById(R.id.loc_desclouse);
        Button bt_loc_disc1 = view.findViewById(R.id.bt_loc_disc1);
        // The location notice is hidden at once when permission is already granted; otherwise it
        // stays until one of its two buttons is tapped.
        boolean loc_access = MainActivity.checkPermissionsLoc();
        if (loc_access) {
            loc_desclouse.setVisibility(View.GONE);
        }
        bt_loc_disc1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is checked again at tap time. If it is still missing, the handler
                // only requests it and leaves the notice visible; the notice is hidden only when
                // the check already passes.
                boolean loc_access = MainActivity.checkPermissionsLoc();
                if (!loc_access) {
                    MainActivity.requestPermissionLoc();
                } else {
                    loc_desclouse.setVisibility(View.GONE);
                }
            }
        });

        Button bt_loc_disc0 = view.findViewById(R.id.bt_loc_disc0);
        bt_loc_disc0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining just hides the notice for this view; no preference is saved, so a new
                // view shows it again if permission is still missing.
                loc_desclouse.setVisibility(View.GONE);
            }
        });

        myAnim = AnimationUtils.loadAnimation(context, R.anim.bounce);
        // Use bounce interpolator with amplitude 0.3 and frequency 30
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.3, 30);
        myAnim.setInterpolator(interpolator);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting on every end makes the bounce loop forever, and only the cancel in
                // the menu button's click handler stops it.
                myAnim.reset();
                myAnim.start();
            }
        };
        myAnim.setAnimationListener(listener);
        ImageButton but_menu = view.findViewById(R.id.menu_button);
        but_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels the loop first, so the animation does not keep running after the menu
                // opens.
                myAnim.cancel();
                MainActivity.openLeftMenu();
            }
        });

        // The flag is saved as false right away, so the menu button bounces only on the first
        // launch, not on later ones.
        if(TApplication.app_is_first){
            but_menu.startAnimation(myAnim);
            TApplication.app_is_first = false;
            TApplication.SaveBPref(context, "app_is_first", TApplication.app_is_first);
        }

        Button city_button = view.findViewById(R.id.city_button);
        city_button.setText(TApplication.f_city_name);
        city_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the city filter with from_profile set to 1; the button label shows
                // TApplication.f_city_name as it was when the view was built.
                Intent intent = new Intent(context, MainFilterPage.class);
                intent.putExtra("from_profile", 1);
                startActivity(intent);
            }
        });

        ImageButton add_current_loc = view.findViewById(R.id.add_current_loc);
        add_current_loc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }

        });

        ifld1 = view.findViewById(R.id.ifld1);
        ifld1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // AddressForm receives the field name, which setAddrFld later matches to pick the
                // slot, and the current tarif city. The slide transition is applied through
                // MainActivity's activity, not this fragment's.
                Intent intent = new Intent(context, AddressForm.class);
                intent.putExtra("fld","ifld1");
                intent.putExtra("order_tarif_city",order_tarif_city);
                startActivity(intent);
                MainActivity.mFActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });

        ifld2 = view.findViewById(R.id.ifld2);
        ifld2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Destination field; a pick made here lands in slot 1 through setAddrFld with
                // "ifld2".
                Intent intent = new Intent(context, AddressForm.class);
                intent.putExtra("fld","ifld2");
                intent.putExtra("order_tarif_city",order_tarif_city);
                startActivity(intent);
                MainActivity.mFActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });

        ifld4 = view.findViewById(R.id.ifld4);
        ifld4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // First extra stop; a pick made here lands in slot 2.
                Intent intent = new Intent(context, AddressForm.class);
                intent.putExtra("fld","ifld4");
                intent.putExtra("order_tarif_city",order_tarif_city);
                startActivity(intent);
                MainActivity.mFActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });

        ifld5 = view.findViewById(R.id.ifld5);
        ifld5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Second extra stop; a pick made here lands in slot 3.
                Intent intent = new Intent(context, AddressForm.class);
                intent.putExtra("fld","ifld5");
                intent.putExtra("order_tarif_city",order_tarif_city);
                startActivity(intent);
                MainActivity.mFActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });

        ifld6 = view.findViewById(R.id.ifld6);
        ifld6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Third extra stop; a pick made here lands in slot 4.
                Intent intent = new Intent(context, AddressForm.class);
                intent.putExtra("fld","ifld6");
                intent.putExtra("order_tarif_city",order_tarif_city);
                startActivity(intent);
                MainActivity.mFActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });

        ifld3 = view.findViewById(R.id.order_w);

        text_order3 = view.findViewById(R.id.text_order3);

        new_order_panel2 = view.findViewById(R.id.new_order_panel2);
        new_order_panel3_1 = view.findViewById(R.id.new_order_panel3_1);
        new_order_panel3_2 = view.findViewById(R.id.new_order_panel3_2);

        bt_order_next = view.findViewById(R.id.bt_order_next);

        buttons_tab1 = view.findViewById(R.id.buttons_tab1);
        buttons_tab2 = view.findViewById(R.id.buttons_tab2);
        panel_timer = view.findViewById(R.id.panel_timer);
        bt_time = view.findViewById(R.id.bt_time);
        text_time_now = view.findViewById(R.id.text_time_now);
        // The tag holds the time mode: 1 is the nearest time (text_time_now shown) and 0 is an
        // exact time (panel_timer shown); bt_order5 copies it into time_now.
        bt_time.setTag(Integer.valueOf(1));
        bt_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode. The label names the mode a tap would switch to, so in
                // exact mode it reads "Ближайшее".
                if (((Integer)bt_time.getTag()).intValue()==1) {
                    panel_timer.setVisibility(View.VISIBLE);
                    text_time_now.setVisibility(View.GONE);
                    bt_time.setText("Ближайшее");
                    bt_time.setTag(Integer.valueOf(0));
                } else {
                    panel_timer.setVisibility(View.GONE);
                    text_time_now.setVisibility(View.VISIBLE);
                    bt_time.setText("Точное");
                    bt_time.setTag(Integer.valueOf(1));
                }
            }
        });

        addr_panel = view.findViewById(R.id.addr_panel);
        other_panel = view.findViewById(R.id.other_panel);

        order_tab1 = view.findViewById(R.id.order_tab1);
        order_tab2 = view.findViewById(R.id.order_tab2);

        order_tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 0 is the address tab; tab 1 is the other-parameters tab.
                setOrderTab(0);
            }
        });

        order_tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrderTab(1);
            }
        });

        Button tab1_next = view.findViewById(R.id.tab1_next);
        tab1_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "next" button on the address tab moves to the parameters tab, just like
                // tapping the second tab.
                setOrderTab(1);
            }
        });

        ifld4_p = view.findViewById(R.id.ifld4_p);
        ifld5_p = view.findViewById(R.id.ifld5_p);
        ifld6_p = view.findViewById(R.id.ifld6_p);
        bt_addr_plus_p = view.findViewById(R.id.bt_addr_plus_p);
        bt_addr_plus_txt = view.findViewById(R.id.bt_addr_plus_txt);
        ifld6_dot = view.findViewById(R.id.ifld6_dot);
        bt_addr_plus = view.findViewById(R.id.bt_addr_plus);
        bt_addr_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the first hidden stop in the order 4, 5, 6. For example, if stops 5 and 6
                // are visible and rm_bt1 hid stop 4, the next tap shows stop 4 again; the plus row
                // stays visible, and a further tap changes nothing.
                if (ifld4_p.getVisibility()==View.GONE) {
                    ifld4_p.setVisibility(View.VISIBLE);
                } else if (ifld5_p.getVisibility()==View.GONE) {
                    ifld5_p.setVisibility(View.VISIBLE);
                } else if (ifld6_p.getVisibility()==View.GONE) {
                    ifld6_p.setVisibility(View.VISIBLE);
                    // Once the third stop is shown, the plus row and the dot beside stop 6 are
                    // hidden, so no further stop can be added.
                    bt_addr_plus_p.setVisibility(View.GONE);
                    ifld6_dot.setVisibility(View.GONE);
                }
            }
        });
        bt_addr_plus_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text beside the plus icon acts as the same button.
                bt_addr_plus.callOnClick();
            }
        });

        rm_bt1 = view.findViewById(R.id.rm_bt1);
        rm_bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing a stop clears its slot and its text, so sendOrder posts it as empty
                // and it shows empty when added again, and brings the plus row back.
                order_addrses.get(2).clear();
                ifld4.setText("");
                ifld4_p.setVisibility(View.GONE);
                bt_addr_plus_p.setVisibility(View.VISIBLE);
                ifld6_dot.setVisibility(View.VISIBLE);
            }
        });

        rm_bt2 = view.findViewById(R.id.rm_bt2);
        rm_bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears slot 3 and its field; unlike rm_bt3, it does not reveal any other stop.
                order_addrses.get(3).clear();
                ifld5.setText("");
                ifld5_p.setVisibility(View.GONE);
                bt_addr_plus_p.setVisibility(View.VISIBLE);
                ifld6_dot.setVisibility(View.VISIBLE);
            }
        });

        rm_bt3 = view.findViewById(R.id.rm_bt3);
        rm_bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order_addrses.get(4).clear();
                ifld6.setText("");
                ifld6_p.setVisibility(View.GONE);
                bt_addr_plus_p.setVisibility(View.VISIBLE);
                ifld6_dot.setVisibility(View.VISIBLE);
                // Removing the last stop also shows stop 5 again, even if stop 5 was removed
                // before; it then shows empty, as its slot is.
                ifld5_p.setVisibility(View.VISIBLE);
            }
        });

        if (TApplication.f_country_id.length()>0) {
            if (TApplication.f_city_id.length()>0) {
            }
        }

        order_offer_panel = view.findViewById(R.id.order_offer_panel);
        order_offer = view.findViewById(R.id.order_offer);

        // The offer info dialog is built once per view. Its message comes from sys_params
        // "offer_info" when present, and a fixed text otherwise.
        offer_ad = new MyAlertDialog(context);
        if (TApplication.sys_params.get("offer_info")!=null) {
            offer_ad.setMessage(TApplication.sys_params.get("offer_info").toString());
        } else {
            offer_ad.setMessage("Предложить свою цену заказа для водителей");
        }
        // Because the dialog cannot be cancelled, OK is the only way to close it, and OK also
        // marks it as seen.
        offer_ad.setCancelable(false);
        offer_ad.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Puts the form into offer mode: the price panel is shown, and bt_start_order
                    // gets tag 2, which its click handler routes to sendOrderOffer.
                    order_offer_panel.setVisibility(View.VISIBLE);
                    bt_start_order.setText("Предложить");
                    bt_start_order.setTag(Integer.valueOf(2));
                    bt_order11.setText("Рассчитать");
                    offer_ad_opened = true;
                }
            }
        );

        bt_order11 = view.findViewById(R.id.bt_order11);
        bt_order11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label carries the mode. "Предложить" means enter offer mode, and
                // any other label means return to quote mode, so changing either label string
                // changes this branch.
                if (bt_order11.getText().toString().equals("Предложить")) {
                    // The info dialog appears only until its OK has been pressed once.
                    if (!offer_ad_opened) {
                        dlg = offer_ad.create();
                        dlg.setTitle("Информация");
                        dlg.setIcon(R.drawable.information);
                        dlg.show();
                    }
                    // Offer mode is set right away, without waiting for the dialog's OK, and the
                    // form moves to the parameters tab.
                    order_offer_panel.setVisibility(View.VISIBLE);
                    bt_start_order.setText("Предложить");
                    bt_start_order.setTag(Integer.valueOf(2));
                    bt_order11.setText("Рассчитать");
                    setOrderTab(1);
                } else {
                    // Returns to quote mode: tag 0 makes bt_start_order call sendOrder, and the
                    // price panel is hidden.
                    order_offer_panel.setVisibility(View.GONE);
                    bt_start_order.setText("Рассчитать");
                    bt_start_order.setTag(Integer.valueOf(0));
                    bt_order11.setText("Предложить");
                }
            }
        });

        bt_start_order = view.findViewById(R.id.bt_calc);
        bt_start_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TApplication.hideSoftKeyboard((Activity)context);
                // The weight is read at tap time; repeatOrder sets order_w directly instead.
                order_w = ifld3.getText().toString();
                // Only bt_order5 confirms. A confirmation that failed must not turn this request
                // into one.
                order_accept = 0;
                // An empty tarif city stops any request here and shows a check-the-addresses
                // message.
                if (order_tarif_city.length()==0) {
                    TApplication.showmessage(context, "", "Проверьте правильность городов в адресах!");
                } else {
                    // Tag 2 means offer mode. The offer text must be neither empty nor "0"; for
                    // example, "0" shows a check-the-price message and nothing is sent.
                    if (((Integer) bt_start_order.getTag()).intValue() == 2) {
                        o_offer = order_offer.getText().toString();
                        if ((o_offer.equals("")) || (o_offer.equals("0")) || (o_offer.length()==0)) {
                            TApplication.showmessage(context, "", "Проверьте правильность цены!");
                        } else {
                            sendOrderOffer();
                        }
                    } else {
                        sendOrder();
                    }
                }
            }
        });

        bt_order6 = view.findViewById(R.id.bt_order6);
        bt_order6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the panel, but clearForm makes it visible again at its end, and then the
                // client's order list opens.
                new_order_panel2.setVisibility(View.GONE);
                clearForm();
                Intent intent = new Intent(context, TClientOrders.class);
                startActivity(intent);
            }
        });


        Button bt_order4 = view.findViewById(R.id.bt_order4);
        bt_order4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to calculation (tag 0) without clearing addresses or other inputs, and
                // hides the offer panel and the next-step row.
                new_order_panel2.setVisibility(View.VISIBLE);


                new_order_panel3_2.setVisibility(View.GONE);
                new_order_panel3_1.setVisibility(View.VISIBLE);


                bt_start_order.setText("Рассчитать");
                bt_start_order.setTag(Integer.valueOf(0));
                bt_start_order.setVisibility(View.VISIBLE);
                bt_order11.setText("Предложить");
                bt_order11.setVisibility(View.VISIBLE);

                order_offer_panel.setVisibility(View.GONE);
                bt_order_next.setVisibility(View.GONE);

            }

        });

        bt_order5 = view.findViewById(R.id.bt_order5);
        bt_order5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A phone number shorter than 11 characters, such as a 10-digit one, opens the
                // phone dialog instead of sending the order.
                if (TApplication.usrInfo.phone.length()<11) {
                    TApplication.phoneDialog(context);
                } else {
                    // time_now is taken from bt_time's tag only here, so quote requests send
                    // whatever value it held before, "1" after onCreateView.
                    time_now = String.valueOf(((Integer) bt_time.getTag()).intValue());
                    // Confirms the last quote; sendOrder posts back the price, o_dist, indists and
                    // inhours stored from that quote's reply.
                    order_accept = 1;
                    sendOrder();
                }

            }
        });

        String[] from_param = {"name"};
        int[] to_param = {android.R.id.text1};

        // MySimpleAdapter reports one item fewer than auto_params holds, so the last entry is not
        // offered in the list.
        MySimpleAdapter adapter = new MySimpleAdapter(context, TApplication.auto_params,android.R.layout.simple_spinner_item, from_param, to_param);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        f_select3 = view.findViewById(R.id.spinner1);
        f_select3.setAdapter(adapter);
        f_select3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // aparam becomes the chosen entry's "key" as text.
                if (position>=0) {
                    aparam = TApplication.auto_params.get(position).get("key").toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // adapter.getCount() equals auto_params.size() minus 1, so this asks for the last data
        // entry, the one getCount leaves out; with 4 entries it asks for index 3.
        f_select3.setSelection(adapter.getCount());

        String[] from_params2 = {"name"};
        int[] to_params2 = {android.R.id.text1};

        auto_types_adapter = new MySimpleAdapter(context, TApplication.auto_types,android.R.layout.simple_spinner_item, from_params2, to_params2);
        auto_types_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        f_select2 = view.findViewById(R.id.spinner2);
        f_select2.setAdapter(auto_types_adapter);
        f_select2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (position>=0) {
                    // atype becomes the chosen entry's "key" as text.
                    atype = TApplication.auto_types.get(position).get("key").toString();
                }
                // Every type change asks the parameter spinner for the same last-entry index
                // again, which resets the parameter choice.
                f_select3.setSelection(TApplication.auto_params.size()-1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The date and time buttons and order_date, order_h and order_m all start from the device
        // clock at view creation.
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
        int mHour = c.get(Calendar.HOUR_OF_DAY); // current hour
        int mMinute = c.get(Calendar.MINUTE); // current minute

        // Day and month are zero-padded, and the month is shifted from Calendar's zero-based
        // value; day 5 and Calendar month 2 give "05.03." followed by the year.
        String dt = (mDay<10?"0":"")+String.valueOf(mDay)+".";
        dt = mMonth+1<10?dt+"0"+String.valueOf(mMonth+1)+".":dt+String.valueOf(mMonth+1)+".";
        dt += String.valueOf(mYear);
        order_date = dt;
        // Unlike the button text, the hour and minute are unpadded, so 9:07 is sent as "9" and
        // "7".
        order_h = String.valueOf(mHour);
        order_m = String.valueOf(mMinute);

        Button bt_datep = view.findViewById(R.id.bt_datep);
        bt_datep.setText(order_date);
        bt_datep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker newFragment = new DatePicker();
                newFragment.setElement(R.id.bt_datep);
                // Reads the date back from the button's own text. It must stay "dd.MM.yyyy", or
                // the split and parseInt calls throw; the month is shifted back to zero-based, as
                // Calendar expects.
                String[] date_s = ((Button) v).getText().toString().split("\\.");
                newFragment.setDate(Integer.parseInt(date_s[0]),
                        Integer.parseInt(date_s[1])-1,
                        Integer.parseInt(date_s[2])
                );
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        // Builds "HH:mm" text; hour 9 and minute 7 give "09:07".
        String clt = (mHour<10?"0":"")+String.valueOf(mHour)+":";
        clt = mMinute<10?clt+"0"+String.valueOf(mMinute):clt+String.valueOf(mMinute);
        Button bt_timep = view.findViewById(R.id.bt_timep);
        bt_timep.setText(clt);
        bt_timep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePicker newFragment = new TimePicker();
                newFragment.setElement(R.id.bt_timep);
                // Reads the time back from the button text; parseInt("09") yields 9, so the
                // padding does no harm.
                String[] time_s = ((Button) v).getText().toString().split(":");
                newFragment.setTime(Integer.parseInt(time_s[0]), Integer.parseInt(time_s[1]));
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        alertDialog = new MyAlertDialog(context);
        alertDialog.setMessage(context.getString(R.string.hidepost));
        alertDialog.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }
        );
        alertDialog.setNegativeButton(context.getString(R.string.bt_cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }
        );

        // The formatter uses the device's default locale.
        formatter = NumberFormat.getNumberInstance();

        // initForm runs only after every widget above has been found, because clearForm touches
        // them all.
        initForm();

        // CarouselInit needs carousel_view, f_select2 and the types list to be in place first.
        CarouselInit();

        return view ;
    }

    public static void CarouselInit() {
        SampleCarouselAdapter sampleCarouselAdapter = new SampleCarouselAdapter();
        // The carousel shows one card for each vehicle type; it is horizontal, does not scroll by
        // itself, and scales its cards.
        final Carousel2 carousel = new Carousel2(context, carousel_view, sampleCarouselAdapter);
        carousel.setOrientation(CarouselView.HORIZONTAL,false,true);
        carousel.autoScroll(false, 0, false);
        carousel.scaleView(true);
        sampleCarouselAdapter.setOnClickListener(new SampleCarouselAdapter.OnClick() {
            @Override
            public void click(SampleModel model) {
                    // Tapping a card selects it and then opens the origin address form, the same
                    // as tapping ifld1.
                    carousel.setCurrentPosition(model.getIdx());
                    ifld1.callOnClick();
            }
        });
        carousel.enableSlider(false);
        carousel.addCarouselListener(new CarouselListener() {
            @Override
            public void onPositionChange(int i) {
                // Keeps the spinner and atype in step with the carousel position, using i as an
                // index into TApplication.auto_types.
                f_select2.setSelection(i);
                atype = TApplication.auto_types.get(i).get("key").toString();
            }

            @Override
            public void onScroll(int i, int i1) {
            }
        });
        for (Map<String, Object> item:TApplication.auto_types) {
            String a_key = item.get("key").toString();
            // An entry's price is optional and falls back to an empty string.
            String a_price = item.containsKey("price")?item.get("price").toString():"";
           // Entries with key "-1" get no card. Every other entry needs a key that parses as an
           // int and non-null name, descr, descr2 and img values; otherwise building its model
           // throws.
           if (!a_key.equals("-1")) {
               // The model's index is the entry's position in auto_types; indexOf returns the
               // first map equal to the entry.
               SampleModel a = new SampleModel(TApplication.auto_types.indexOf(item),
                                               Integer.parseInt(item.get("key").toString()),
                                               item.get("name").toString(),
                                               item.get("descr").toString(),
                                               item.get("descr2").toString(),
                                               item.get("img").toString(),
                                               a_price
                               );
               carousel.add(a);
           }
        }
        // With more than three types, the fourth (index 3) starts selected in both the spinner and
        // the carousel; with three or fewer, nothing here picks a type.
        if (TApplication.auto_types.size()>3) {
            f_select2.setSelection(3);
            carousel.setCurrentPosition(3);
            atype = TApplication.auto_types.get(3).get("key").toString();
        }
    }


    public static void setAddrFld(String fld, String tarif_city, Suggestion obj) {
        // Every pick replaces the tarif city, whatever field it is for.
        order_tarif_city = tarif_city;
        // The slot stores a new Suggestion with the fields copied over, so it does not share the
        // caller's object.
        Suggestion new_obj = new Suggestion();
                                    new_obj.setAddr(obj.getAddr());
                                    new_obj.setFull(obj.getFull());
                                    new_obj.setCity(obj.getCity());
                                    new_obj.setPlace(obj.getPlace());
                                    new_obj.setIsh(obj.getIsh());
                                    new_obj.setIstarget(obj.getIstarget());
                                    new_obj.setPoint(obj.getPoint());
                                    new_obj.setRegion(obj.getRegion());
        // The field names match the "fld" extras sent to AddressForm; an unknown name updates only
        // the tarif city.
        if (fld.equals("ifld1")) { ifld1.setText(obj.getFull()); order_addrses.set(0, new_obj); }
        if (fld.equals("ifld2")) { ifld2.setText(obj.getFull()); order_addrses.set(1, new_obj); }
        if (fld.equals("ifld4")) { ifld4.setText(obj.getFull()); order_addrses.set(2, new_obj); }
        if (fld.equals("ifld5")) { ifld5.setText(obj.getFull()); order_addrses.set(3, new_obj); }
        if (fld.equals("ifld6")) { ifld6.setText(obj.getFull()); order_addrses.set(4, new_obj); }
    }

    public void onStop() {
        super.onStop();
    }

    public void onStart() {
        super.onStart();
    }

    public static void setOrderTab(int tab) {
        // Tab 0 shows the address panel and first button row and highlights tab 1 in bold black;
        // any other value shows the parameters panel and second row, with the highlight reversed.
        if (tab==0) {
            buttons_tab1.setVisibility(View.VISIBLE);
            buttons_tab2.setVisibility(View.GONE);
            addr_panel.setVisibility(View.VISIBLE);
            other_panel.setVisibility(View.GONE);
            order_tab1.setBackgroundResource(R.drawable.bg_border_bottom_h);
            order_tab1.setTextColor(Color.parseColor("#000000"));
            order_tab1.setTypeface(order_tab1.getTypeface(), Typeface.BOLD);

            order_tab2.setBackgroundResource(R.drawable.bg_border_bottom);
            order_tab2.setTextColor(Color.parseColor("#444444"));
            order_tab2.setTypeface(order_tab2.getTypeface(), Typeface.NORMAL);
        } else {
            buttons_tab2.setVisibility(View.VISIBLE);
            buttons_tab1.setVisibility(View.GONE);
            addr_panel.setVisibility(View.GONE);
            other_panel.setVisibility(View.VISIBLE);
            order_tab2.setBackgroundResource(R.drawable.bg_border_bottom_h);
            order_tab2.setTextColor(Color.parseColor("#000000"));
            order_tab2.setTypeface(order_tab2.getTypeface(), Typeface.BOLD);

            order_tab1.setBackgroundResource(R.drawable.bg_border_bottom);
            order_tab1.setTextColor(Color.parseColor("#444444"));
            order_tab1.setTypeface(order_tab1.getTypeface(), Typeface.NORMAL);
        }
    }

    public static void initForm() {
        // clearForm already empties all five slots, so they end up empty either way.
        clearForm();
                order_addrses.get(0).clear();
                order_addrses.get(1).clear();
                order_addrses.get(2).clear();
                order_addrses.get(3).clear();
                order_addrses.get(4).clear();
    }

    /**
     * Returns the form to its start state: calculation mode (tag 0), no extra stops, no offer
     * panel, empty result text, cleared price data, address slots and address fields, and the
     * address tab. new_order_panel2 ends visible despite the earlier GONE.
     */
    public static void clearForm() {
        order_offer_panel.setVisibility(View.GONE);
        new_order_panel2.setVisibility(View.GONE);
        new_order_panel3_1.setVisibility(View.VISIBLE);
        new_order_panel3_2.setVisibility(View.GONE);
        bt_order6.setVisibility(View.GONE);
        text_order3.setText("");
        bt_order11.setText("Предложить");
        bt_start_order.setText("Рассчитать");
        bt_start_order.setVisibility(View.VISIBLE);
        bt_order11.setVisibility(View.VISIBLE);
        bt_order_next.setVisibility(View.GONE);
        bt_addr_plus_p.setVisibility(View.VISIBLE);
        ifld4_p.setVisibility(View.GONE);
        ifld5_p.setVisibility(View.GONE);
        ifld6_p.setVisibility(View.GONE);
        ifld6_dot.setVisibility(View.VISIBLE);
        // Resets the offer price and drops any pending confirmation.
        o_offer = "0";
            order_accept = 0;
            order_addrses.get(0).clear();
            order_addrses.get(1).clear();
            order_addrses.get(2).clear();
            order_addrses.get(3).clear();
            order_addrses.get(4).clear();
        ifld1.setText("");
        ifld2.setText("");
        ifld4.setText("");
        ifld5.setText("");
        ifld6.setText("");
        price = "";
        dist = "";
        indists = "";
        inhours = "";
        // Lets the vehicle type spinner redraw its list.
        auto_types_adapter.notifyDataSetChanged();
        new_order_panel2.setVisibility(View.VISIBLE);
        // Tag 0 puts bt_start_order back into quote mode.
        bt_start_order.setTag(Integer.valueOf(0));
        setOrderTab(0);
    }


    public static void sendOrder() {
        // A new request starts only when no earlier send task exists or the last one has finished.
        if (MSend_Task == null || MSend_Task.getStatus() == AsyncTask.Status.FINISHED) {
            MSend_Task = (NetFunc3) new NetFunc3(context) {
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The loader shown here is hidden at the start of onPostExecute, whatever the
                    // outcome.
                    TApplication.showLoader(context);
                }

                protected void onPostExecute(String result) {
                    TApplication.hideLoader();
                    // A null result is treated as a network failure and shows net_error.
                    if (result != null) {
                        try {
                            JSONObject json = new JSONObject(result);
                            String res = json.getString("res");
                            // "descr" is read before "res" is checked, so a reply without it
                            // throws JSONException even when res is "OK".
                            String descr = json.getString("descr");
                            if (res.equals("OK")) {
                                new_order_panel3_2.setVisibility(View.VISIBLE);
                                new_order_panel3_1.setVisibility(View.GONE);
                                String action = json.getString("action");
                                String new_data = json.getString("data");
                                // A reply without "accept" counts as 0, which keeps the confirm
                                // button hidden.
                                int accept = json.has("accept")?json.getInt("accept"):0;
                                URLImageParser p = new URLImageParser(text_order3, context);
                                // The reply's "data" is HTML; URLImageParser supplies the
                                // drawables for any img tags in it.
                                Spanned htmlSpan = Html.fromHtml(new_data, p, null);
                                text_order3.setText(htmlSpan);
                                bt_start_order.setVisibility(View.GONE);
                                bt_order11.setVisibility(View.GONE);
                                // "calc" means a quote: the next-step row is shown and bt_order5
                                // appears only when accept is 1. Any other action means the order
                                // was placed, and only bt_order6 is offered.
                                if (action.equals("calc")) {
                                    bt_order_next.setVisibility(View.VISIBLE);
                                    if (accept==1) {
                                        bt_order5.setVisibility(View.VISIBLE);
                                    } else {
                                        bt_order5.setVisibility(View.GONE);
                                    }
                                    // The quote values are stored only when "price" is present,
                                    // and then o_dist, indists and inhours must be present too, or
                                    // the parse throws.
                                    if (json.has("price")) {
                                        price = json.getString("price");
                                        dist = json.getString("o_dist");
                                        indists = json.getString("indists");
                                        inhours = json.getString("inhours");
                                    }
                                } else {
                                    bt_order6.setVisibility(View.VISIBLE);
                                    bt_order_next.setVisibility(View.GONE);
                                }
                                // Save address in history
                                Suggestion addr = order_addrses.get(0);
                                TApplication.setAddrHist(context, addr);
                            } else {
                                TApplication.showmessage(context, "", descr);
                            }
                        } catch (JSONException e) {
                            // A parse failure is only printed; the loader is already hidden, and
                            // the form stays as it was.
                            e.printStackTrace();
                        }
                    } else {
                        TApplication.showmessage(context, "", context.getString(R.string.net_error));
                    }
                }
            }.execute("action=orders/add",
                    "uid=" + TApplication.usrInfo.uid,
                    "otc=" + order_tarif_city,
                    "order_w=" + order_w,
                    "dtime=" + order_date,
                    "order_m=" + order_m,
                    "order_h=" + order_h,
                    "atype=" + atype,
                    "aparam=" + aparam,
                    "ofrom=" + order_addrses.get(0).getFull(),
                    "oto=" + order_addrses.get(1).getFull(),
                    "addr3=" + order_addrses.get(2).getFull(),
                    "addr4=" + order_addrses.get(3).getFull(),
                    "addr5=" + order_addrses.get(4).getFull(),

                    "oto_coord=" + order_addrses.get(1).getPoint(),
                    "addr3_coord=" + order_addrses.get(2).getPoint(),
                    "addr4_coord=" + order_addrses.get(3).getPoint(),
                    "addr5_coord=" + order_addrses.get(4).getPoint(),
                    "ofrom_coord=" + order_addrses.get(0).getPoint(),

                    "price=" + price,
                    "o_dist=" + dist,
                    "accept=" + order_accept,
                    "time_now=" + time_now,
                    "inhours=" + inhours,
                    "indists=" + indists
            );
        }
    }


    /**
     * Posts orders/offer with the user's own price, always sending inhours and indists as "0". A
     * successful reply always ends in the placed state. A failure shows the server's descr.
     */
    public static void sendOrderOffer() {
        // Uses the same MSend_Task guard as sendOrder, so an offer cannot start while a quote or
        // order request is running.
        if (MSend_Task == null || MSend_Task.getStatus() == AsyncTask.Status.FINISHED) {
            MSend_Task = (NetFunc3) new NetFunc3(context) {
                protected void onPreExecute() {
                    super.onPreExecute();
                    TApplication.showLoader(context);
                }

                protected void onPostExecute(String result) {
                    TApplication.hideLoader();
                    if (result != null) {
                        try {
                            JSONObject json = new JSONObject(result);
                            String res = json.getString("res");
                            // "descr" is read only on failure here, so a successful reply need not
                            // carry it.
                            if (res.equals("OK")) {
                                new_order_panel3_2.setVisibility(View.VISIBLE);
                                new_order_panel3_1.setVisibility(View.GONE);
                                String new_data = json.getString("data");
                                URLImageParser p = new URLImageParser(text_order3, context);
                                Spanned htmlSpan = Html.fromHtml(new_data, p, null);
                                text_order3.setText(htmlSpan);
                                bt_start_order.setVisibility(View.GONE);
                                bt_order11.setVisibility(View.GONE);
                                // After an offer only bt_order6 is offered; no quote values are
                                // read from this reply.
                                bt_order6.setVisibility(View.VISIBLE);
                                bt_order_next.setVisibility(View.GONE);
                            } else {
                                TApplication.showmessage(context, "", json.getString("descr"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        TApplication.showmessage(context, "", context.getString(R.string.net_error));
                    }
                }
            }.execute("action=orders/offer",
                    "uid=" + TApplication.usrInfo.uid,
                    "otc=" + order_tarif_city,
                    "ofrom=" + order_addrses.get(0).getFull(),
                    "oto=" + order_addrses.get(1).getFull(),
                    "addr3=" + order_addrses.get(2).getFull(),
                    "addr4=" + order_addrses.get(3).getFull(),
                    "addr5=" + order_addrses.get(4).getFull(),

                    "oto_coord=" + order_addrses.get(1).getPoint(),
                    "addr3_coord=" + order_addrses.get(2).getPoint(),
                    "addr4_coord=" + order_addrses.get(3).getPoint(),
                    "addr5_coord=" + order_addrses.get(4).getPoint(),
                    "ofrom_coord=" + order_addrses.get(0).getPoint(),

                    "price_offer=" + o_offer,
                    "order_w=" + order_w,
                    "dtime=" + order_date,
                    "order_m=" + order_m,
                    "order_h=" + order_h,
                    "atype=" + atype,
                    "aparam=" + aparam,
                    "price=" + price,
                    "o_dist=" + dist,
                    "accept=" + order_accept,
                    "inhours=0",
                    "indists=0"
            );
        }
    }

    /**
     * Refills the form from a past order and requests a quote at once. clearForm runs first
     * because it would otherwise wipe the values set below. order_w and the two address slots are
     * set along with ifld3, ifld1 and ifld2 because sendOrder reads the statics, not the fields.
     * otc1 and otc2 are the addresses' points ("lat,lon").
     */
    public static void repeatOrder(String ifld1, String ifld2, String order_w, String atype, String otc1, String otc2) {
        // clearForm makes the panel visible again at its end anyway.
        new_order_panel2.setVisibility(View.VISIBLE);
        clearForm();
        TTabNewsNoGrid.ifld1.setText(ifld1);
        TTabNewsNoGrid.ifld1.setTag(otc1);
        order_addrses.get(0).setFull(ifld1);
        order_addrses.get(0).setPoint(otc1);
        TTabNewsNoGrid.ifld2.setText(ifld2);
        TTabNewsNoGrid.ifld2.setTag(otc2);
        order_addrses.get(1).setFull(ifld2);
        order_addrses.get(1).setPoint(otc2);
        TTabNewsNoGrid.ifld3.setText(order_w);
        TTabNewsNoGrid.order_w = order_w;
        for (int tt=0; tt<TApplication.auto_types.size(); tt++) {
            // Keys are cast to String here, so a non-String key throws ClassCastException. With no
            // match the spinner keeps its current type. The spinner's listener runs only on its
            // next layout, after sendOrder has read atype, so atype is set here too.
            if (((String) TApplication.auto_types.get(tt).get("key")).equals(atype)) {
                TTabNewsNoGrid.f_select2.setSelection(tt);
                TTabNewsNoGrid.atype = atype;
                break;
            }
        }
        // clearForm left order_accept at 0, so this sends a quote request; time_now keeps its last
        // value.
        sendOrder();
    }









    /**
     * An inner, non-static adapter, so it can only be created from an instance of the fragment; it
     * serves both spinners.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        int dcount = 0;
        public MySimpleAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            dcount = data.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            return view;
        }

        // The last item is hidden from the list
        @Override
        public int getCount() {
            int count = super.getCount();
            // Hides the last data entry; 4 entries report 3, and an empty list reports 0 instead
            // of -1.
            return count>0 ? count-1 : count;
        }
    }

    static void DrawItems() {
        // Only the "ctgrs" array of this embedded JSON is read; every other key is ignored.
        String jsonString = "{\"status\":\"OK\",\"messages\":\"\",\"chash\":84,\"ctgrs\":[{\"id\":1,\"name\":\"Комиссионка\", \"img\":\"https://api.youla.io/files/icons/icon-cat-appliance-rotator.png\"},{\"id\":2,\"name\":\"Запчасти, Грузовики\", \"img\":\"https://api.youla.io/files/icons/icon-cat-automoto-rotator.png\"},{\"id\":3,\"name\":\"Стройматериалы и инструменты\", \"img\":\"https://api.youla.io/files/icons/icon-cat-tools-rotator.png\"},{\"id\":4,\"name\":\"Автомобили\", \"img\":\"https://api.youla.io/files/icons/icon-cat-automobiles-rotator.png\"}],\"cpns\":[{\"id\":\"549755865628\",\"name\":\"13 RULES\",\"cash\":\"3\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/2f06179e4c46c0223636cc9c45308cd8.jpg\"},{\"id\":\"549755986943\",\"name\":\"24 \\u0447\\u0430\\u0441\\u0430 \\u041a\\u0440\\u044b\\u043c\\u0441\\u043a\\u0438\\u0439 \\u0412\\u0435\\u0442\\u0435\\u0440\\u0438\\u043d\\u0430\\u0440\\u043d\\u044b\\u0439 \\u0426\\u0435\\u043d\\u0442\\u0440\",\"cash\":\"3\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/1027eb0216a9774be5a3c6c31850948e.jpg\"},{\"id\":\"549756051728\",\"name\":\"ADRESS\",\"cash\":\"10\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/2576e09b41042e0e6da15b7075348885.jpg\"},{\"id\":\"549756002167\",\"name\":\"Angel Art\",\"cash\":\"5\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/1d960951494b71d7496b5c4646e0ad40.jpg\"},{\"id\":\"549756050158\",\"name\":\"BABOR Beauty SPA\",\"cash\":\"3\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/64c5a08c41166b126df5cafd47736de7.jpg\"},{\"id\":\"549755838433\",\"name\":\"Banzai\",\"cash\":\"10\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/eb524fec91fd01ebc1aebcdbd62313d2.jpg\"},{\"id\":\"549755990875\",\"name\":\"Beauty Logia\",\"cash\":\"5\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/dbfd098c7213051da4848e41af4764e9.jpg\"},{\"id\":\"549755980686\",\"name\":\"BEST\",\"cash\":\"5\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/77656b45067a4c7b06231f13059c61fd.jpg\"},{\"id\":\"549755998610\",\"name\":\"Best Bags\",\"cash\":\"10\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/ee972ed5ce837b02fa98399af6116510.jpg\"},{\"id\":\"549756020351\",\"name\":\"Bombshell\",\"cash\":\"10\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/5374f5ec9beb75ba9c0e79045415b6e0.jpg\"},{\"id\":\"549756010322\",\"name\":\"Buketon.com\",\"cash\":\"5\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/11a9a3188f9ce4bca51f75ac4f0912cf.jpg\"},{\"id\":\"549756060304\",\"name\":\"JANE SAMPLE\",\"cash\":\"8\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/81faff7af6a3110f2c465dc77e0b8e92.jpg\"},{\"id\":\"549756053266\",\"name\":\"Coffeelele\",\"cash\":\"10\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/5caf6c4290b1ba4d7a8567056c2e0a04.jpg\"},{\"id\":\"549756050680\",\"name\":\"COSMO PRO\",\"cash\":\"2\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/20460e23df2d0b56bb2b8a44f3addfa0.jpg\"},{\"id\":\"549755883831\",\"name\":\"DOMBO\",\"cash\":\"5\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/0a84c216f73d5e85537874766b79d3c0.jpg\"},{\"id\":\"549756062592\",\"name\":\"EVOLA\",\"cash\":\"5\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/3599fcd486c28db257d25ddcc67831ee.jpg\"},{\"id\":\"549756054501\",\"name\":\"IQ007\",\"cash\":\"5\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/bdfb195e280b68bd1bfa37177f834203.jpg\"},{\"id\":\"549756033769\",\"name\":\"Kinder Store\",\"cash\":\"10\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/91d8df04739f2f6332b0a0b01aea3ea5.jpg\"},{\"id\":\"549756041377\",\"name\":\"KRASKIVINO\",\"cash\":\"10\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/46dfb1f1cb4d7bdb654c0542537bc094.jpg\"},{\"id\":\"549756058492\",\"name\":\"Medical Park\",\"cash\":\"5\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/3dd69e68c2ddbb83b790b096b68c49fe.jpg\"},{\"id\":\"549756017402\",\"name\":\"MIZON.UU\",\"cash\":\"5\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/c91fee956540a1df574208bc5d3fd798.jpg\"},{\"id\":\"549756056811\",\"name\":\"Nur- Sultan\",\"cash\":\"7\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/6ae6ac471586e9ffad482321aa745761.jpg\"},{\"id\":\"549755916923\",\"name\":\"PRO CONSULTING\",\"cash\":\"10\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/951d8c842fb1002d664a417e855bb9ab.jpg\"},{\"id\":\"549755831405\",\"name\":\"SampleStream\",\"cash\":\"5\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/20f2f55290d92c64c41d4803b2c5e4fa.jpg\"},{\"id\":\"549756056444\",\"name\":\"JOHN SAMPLE\",\"cash\":\"5\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/895ab4e05d5b7f5733d89eb6c4887780.jpg\"},{\"id\":\"549756031846\",\"name\":\"Smoke House\",\"cash\":\"10\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/e38bbf05313bb7907435b30693ceb95a.jpg\"},{\"id\":\"549756042636\",\"name\":\"Sova\",\"cash\":\"10\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/6ce1ed8f9a8c367767c3cff429de25cb.jpg\"},{\"id\":\"549756046332\",\"name\":\"Studio U\",\"cash\":\"7\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/44c5597b149cd11f7cd0eafc0d3f8a6d.jpg\"},{\"id\":\"549756054039\",\"name\":\"Testик\",\"cash\":\"10\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/50667368c4c137d9c8eeadf54ceb731e.jpg\"},{\"id\":\"549756040871\",\"name\":\"Welcome Кафе\",\"cash\":\"8\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/045dbcc0592abc54acfa7a44488ee6f9.jpg\"},{\"id\":\"549756041394\",\"name\":\"АЛЛАДИН\",\"cash\":\"5\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/cd548da70c02891086c23c12b61e2cdc.jpg\"},{\"id\":\"549755920479\",\"name\":\"АНГАР 17\",\"cash\":\"10\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/1748fa61a21a25ab3f5965d4f171ce5a.jpg\"},{\"id\":\"549755958050\",\"name\":\"БАРИС\",\"cash\":\"5\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/6bbed34599a71969deba7f9ab71bb75a.jpg\"},{\"id\":\"549756040030\",\"name\":\"Беларускiя Прадукты\",\"cash\":\"5\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/1ba9ba527760fa034eb5bc7117457ba5.jpg\"},{\"id\":\"549756031447\",\"name\":\"Бригантина\",\"cash\":\"8\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/015a7059ab4a2ce02846ac2dfac1465d.jpg\"},{\"id\":\"549756030537\",\"name\":\"Галерея мебели!\",\"cash\":\"5\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/5eae148a1ef165b6fabd69cd08c715ed.jpg\"},{\"id\":\"549755914144\",\"name\":\"Ганеша\",\"cash\":\"7\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/802c0cdf0373953f3abe7b0e7e37dfbd.jpg\"},{\"id\":\"549756034468\",\"name\":\"Главхимчистка\",\"cash\":\"5\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/ff1c3d6944951e30cc4536eff1289835.jpg\"},{\"id\":\"549755914901\",\"name\":\"Игротека\",\"cash\":\"10\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/410397c712219b2886fdaa61163b21c4.jpg\"},{\"id\":\"549756048294\",\"name\":\"Красивые ноготки\",\"cash\":\"3\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/ustat.one\\/fs\\/lgs\\/d0b6358ac5cc77ea392ec39e79a61e52.jpg\"}]}";
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray json_ctgrs = json.getJSONArray("ctgrs");
            for (int j = 0; j<json_ctgrs.length(); j++) {
                JSONObject obj = json_ctgrs.getJSONObject(j);
                // This local map shadows the static hm field, which stays untouched.
                Map<String, Object> hm = new HashMap<String, Object>();
                hm.put("id", obj.getString("id"));
                hm.put("name", obj.getString("name"));
                // The item's "img" is stored under the "logo" key, which DrawItems2 reads.
                hm.put("logo", obj.getString("img"));
                // Items are appended without clearing, so each call adds the same categories to
                // cpns again.
                TApplication.cpns.add(hm);
            }
            // The list is redrawn only after every item has been parsed; a parse error skips the
            // redraw.
            DrawItems2();
        } catch (JSONException e) {
            // A parse error is only printed; cpns keeps whatever items were added before the
            // error.
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds allSampleData as one "Маркет" section from TApplication.cpns. allSampleData and
     * sectionsAdapter must be assigned before this runs. An empty list adds no section, but the adapter
     * is still notified.
     */
    static void DrawItems2() {
        // The section list is rebuilt from scratch, so the old section is dropped before the new
        // one is added.
        allSampleData.clear();
        ArrayList<SingleItemModel> sa = new ArrayList<SingleItemModel>();
        for (Map<String, Object> item:TApplication.cpns) {
            // Each cpns entry needs non-null "id", "name" and "logo" values; a missing one makes
            // toString throw NullPointerException.
            String uid = item.get("id").toString();
            String name = item.get("name").toString();
            // Market items always get an empty description.
            String descr = "";
            String logo = item.get("logo").toString();
            SingleItemModel sim = new SingleItemModel(
                    uid,
                    name,
                    descr,
                    logo);
            sa.add(sim);
        }
        String col_name = "Маркет";
        SectionDataModel dm = new SectionDataModel(col_name, "", sa);
        // With no items the old section is still removed, so the view shows nothing.
        if (sa.size()>0) {
            allSampleData.add(dm);
        }
        sectionsAdapter.notifyDataSetChanged();
    }

}
