/*
 * Shows the signed-in client's orders as a grid of cards that the user can refresh by swiping.
 * onCreateView inflates the layout and fills static fields for the view, context, placeholder and
 * refresh listener. onActivityCreated then calls initCards, which binds the adapter to the shared
 * static cards list and starts the first load. refreshPList sends the cli/orders request through
 * NetFunc3; when it completes, it rebuilds cards from the JSON reply, one OrderCard per entry, and
 * toggles the empty placeholder. Because these fields are static, refreshPList and ChStatus can be
 * called from outside, but they rely on onCreateView and initCards having run first.
 */
package ru.brivatec.ui.cli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import ru.brivatec.MainActivity;
import ru.brivatec.MyAlertDialog;
import ru.brivatec.NetFunc3;
import ru.brivatec.R;
import ru.brivatec.TApplication;
import ru.brivatec.ui.ListGridCard;
import ru.brivatec.ui.order.TOrder;

public class TCliOrder2 extends Fragment {

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	public static View view;
	static RelativeLayout list_empty;
	static Context context;
	static ProgressDialog pdialog;
	static Map<String, Object> hashMap;
	Activity activity;
	static AlertDialog dialog;
	static NumberFormat formatter;
	static HashMap<String, Object> params;
	/**
	 * The last request started by refreshPList; its status decides whether a new request may
	 * start.
	 */
	static NetFunc3 NetFuncTask;
	/**
	 * Shared by the adapter, refreshPList and ChStatus; refreshPList clears and refills it in
	 * place, so the adapter keeps seeing the same list object.
	 */
	static ArrayList<Card> cards = new ArrayList<Card>();
	static CardGridArrayAdapter mCardArrayAdapter;
	static SimpleAdapter adapter;
	static DisplayImageOptions options;
	static MyAlertDialog alertDialog;

	static SwipeRefreshLayout swipeLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Stored in a static field so that the static refresh code and initCards can reach the
		// inflated layout.
		view = inflater.inflate(R.layout.order_client_list1, container, false);
		context = this.view.getContext();
		activity = getActivity();
		setHasOptionsMenu(true);
 		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_empty).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		list_empty = (RelativeLayout) view.findViewById(R.id.list_empty);


		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);

		// If a request is still running, refreshPList ignores this pull, and the spinner stays on
		// until that request's onPostExecute turns it off.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshPList(context);
			}
		});
		formatter = NumberFormat
				.getNumberInstance();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so view and context are already set when initCards uses them.
		initCards();
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
	}


	public static void refreshPList(Context context) {
		// only start a new request when no previous one is still running
		boolean canRun = NetFuncTask == null
				|| NetFuncTask.getStatus() == AsyncTask.Status.FINISHED;
		if (canRun) {

			// The anonymous subclass handles the reply; err_log is inherited from NetFunc3, and
			// when it is non-null the offline crouton is shown instead of parsing. The uid is read
			// from TApplication.usrInfo each time a request starts.
			NetFuncTask = (NetFunc3) new NetFunc3(context) {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();

				}

				@Override
				protected void onPostExecute(String json) {
					swipeLayout.setRefreshing(false);
					// Cleared before any check, so an error, an empty reply or a non-OK reply all
					// leave the list empty and show the placeholder.
					cards.clear();
					if (err_log == null && json.length() > 0) {
						try {
							JSONObject o = new JSONObject(json);
							String res=o.getString("res");
                            // Any res value other than "OK" is shown to the user as the message
                            // text.
                            if (res.equals("OK")) {
                                JSONArray arr = o.getJSONArray("data");

                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject jObj = arr.getJSONObject(i);

                                    // Each getString throws JSONException when its key is absent,
                                    // which stops the loop; cards already added stay in the list,
                                    // and a generic error message is shown.
                                    String oId=jObj.getString("o_id");
                                    String dt=jObj.getString("dt");
                                    String status=jObj.getString("status");
                                    String summ=jObj.getString("summ");
                                    String oInfo=jObj.getString("o_info");
                                    String addr_from=jObj.getString("addr_from");
                                    String addr_to=jObj.getString("addr_to");
                                    String addr3=jObj.getString("addr3");
                                    String addr4=jObj.getString("addr4");
                                    String addr5=jObj.getString("addr5");
                                    String addr6=jObj.getString("addr6");
                                    jObj.getString("what");
                                    OrderCard card ;
                                    // Every card is created with item id 0; init must run before
                                    // the card is shown so that clicks open the order.
                                    card = new OrderCard(TCliOrder2.context,0);
									card.init();
									card.setOrderStatus(status);
                                    String atype = jObj.getString("atype");
                                    String aparam = jObj.getString("aparam");

                                    card.setData("o_id",oId);
									// Joins the date text with the order number, so o_id 42 gives
									// a title ending in " (№42)".
									card.setData("txt1",dt+" (№"+oId+")");
                                    card.setData("txt4",summ);
									card.setData("txt44",oInfo);
									card.setData("addr_from",addr_from);
									card.setData("addr_to",addr_to);
									card.setData("o_status",status);
                                    card.setView("txt4", "TextView", "html", "1");
									card.setView("txt44", "TextView", "html", "1");
									// Only the exact atype "Грузчик" hides the destination row and
									// switches to the "more" icon; any other value, including an
									// empty one, keeps the destination row and the truck icon.
									if ("Грузчик".equals(atype))
									{
										card.setView("addr_to_lay", "LinearLayout", "visible", "0");
										card.setView("imageView2", "ImageView", "src", "@drawable/more");
									} else {
										card.setView("addr_to_lay", "LinearLayout", "visible", "1");
										card.setView("imageView2", "ImageView", "src", "@drawable/truck32");
									}
									card.setData("txt5",atype);
									card.setData("txt6",aparam);


									// Each optional row (aparam and addr3 to addr6) is shown only
									// when its text is non-empty; an empty string hides it.
									if (aparam.length()>0)
									{
										card.setView("p3", "LinearLayout", "visible", "1");
									} else {
										card.setView("p3", "LinearLayout", "visible", "0");
									}

									card.setData("addr3_t",addr3);
									card.setData("addr4_t",addr4);
									if (addr3.length()>0)
									{
										card.setView("addr3_p", "LinearLayout", "visible", "1");
									} else {
										card.setView("addr3_p", "LinearLayout", "visible", "0");
									}
									if (addr4.length()>0)
									{
										card.setView("addr4_p", "LinearLayout", "visible", "1");
									} else {
										card.setView("addr4_p", "LinearLayout", "visible", "0");
									}

									card.setData("addr5_t",addr5);
									card.setData("addr6_t",addr6);
									if (addr5.length()>0)
									{
										card.setView("addr5_p", "LinearLayout", "visible", "1");
									} else {
										card.setView("addr5_p", "LinearLayout", "visible", "0");
									}
									if (addr6.length()>0)
									{
										card.setView("addr6_p", "LinearLayout", "visible", "1");
									} else {
										card.setView("addr6_p", "LinearLayout", "visible", "0");
									}


                                    cards.add(card);

                                }
                            } else {
                                TApplication.showmessage(TCliOrder2.context, "", res);
                            }
						} catch (JSONException e) {
							e.printStackTrace();
							TApplication.showmessage(TCliOrder2.context, "", "Ошибка!");
						}
					} else {
						// With no error and an empty reply, no message appears, and only the empty
						// placeholder below is shown.
						if (err_log != null) {
							// The cast in the Crouton call below requires context to be an
							// Activity.
							LayoutInflater inflater = (LayoutInflater) TCliOrder2.context
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// Inflate the custom crouton layout
							View layout = inflater.inflate(R.layout.crouton_offline1,
									null);
							// Display the custom crouton
							Crouton.make((Activity) TCliOrder2.context, layout).show();
						}
					}
					mCardArrayAdapter.notifyDataSetChanged();
					super.onPostExecute(json);
					swipeLayout.setRefreshing(false);
					mCardArrayAdapter.notifyDataSetChanged();
					// The placeholder shows exactly when no card was added, whether because of an
					// error, a non-OK reply or an empty data array.
					list_empty.setVisibility(cards.size()>0?View.GONE:View.VISIBLE);
				}

			}.execute("action=cli/orders", "uid="+ TApplication.usrInfo.uid,"st=1");

		}
	}

	/**
	 * Binds the card adapter to the grid and loads the client's orders.
	 */
	private void initCards() {
		// The adapter wraps the static cards list itself, so the clear and add calls in
		// refreshPList appear once notifyDataSetChanged is called.
		mCardArrayAdapter = new CardGridArrayAdapter(context, cards);

		CardGridView listView = (CardGridView) this.view.findViewById(R.id.carddemo_grid_base1);
		// If the layout has no such grid, the adapter stays unbound, but the load still runs.
		if (listView != null) {
			listView.setAdapter(mCardArrayAdapter);
		}
		refreshPList(context);
	}

	/**
	 * Stores p_status on the first card whose "o_id" equals p_id and hides "p_new". "p_bookmark"
	 * is shown only for status "1". Nothing changes when no card matches; i tracks the loop
	 * position for cards.set.
	 */
	public static void ChStatus(String p_id, String p_status) {
		// Starts at -1 and is incremented before the check, so it equals the index of c on each
		// pass.
		int i = -1;
		OrderCard card = null;
		for (Card c : cards) {
			i += 1;
			if (c.getData("o_id").equals(p_id)) {
				card = (OrderCard) cards.get(i);
				card.setData("p_st", p_status);
				card.setView("p_new", "TextView", "visible", "0");

				if (p_status.equals("1")) {
					card.setView("p_bookmark", "TextView", "visible", "1");
				} else {
					card.setView("p_bookmark", "TextView", "visible", "0");
				}
				cards.set(i, card);
				// Makes the grid redraw with the changed card; the break then stops after the
				// first match.
				mCardArrayAdapter.notifyDataSetChanged();
				break;
			}
		}
	}


	/**
	 * Order card that opens the order screen when clicked.
	 */
	public static class OrderCard extends ListGridCard {

		/**
		 * The itemId is passed straight to ListGridCard; refreshPList always passes 0.
		 */
		public OrderCard(Context context,int itemId) {
			super(context,itemId);
		}

		/**
		 * Although private, it is called from refreshPList, which is allowed because both sit
		 * inside the enclosing TCliOrder2.
		 */
		private void init() {
			setOnClickListener(new Card.OnCardClickListener() {
				@Override
				public void onClick(Card card, View view) {

  					// The loader is shown on the calling thread; the intent is then built and
  					// started on a new thread.
  					TApplication.showLoader(c);
						new Thread( () -> {
							Intent intent = new Intent(c, TOrder.class);
							// The extras come from the clicked card's data; refreshPList sets o_id
							// and o_status on every card it builds.
							intent.putExtra("oid", card.getData("o_id"));
							intent.putExtra("ost", card.getData("o_status"));
							intent.putExtra("odid", card.getData("odid"));
							c.startActivity(intent);
							MainActivity.mFActivity.runOnUiThread(() -> {
							});
						}).start();
				}
			});

		}
	}

}
