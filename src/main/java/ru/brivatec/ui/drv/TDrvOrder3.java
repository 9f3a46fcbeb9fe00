/*
 * Shows a grid of order offers for the driver, filled from a network request with action
 * drv/offers plus the work flag, type filter, city, location and user id. onCreateView stores the
 * view, context, placeholder and swipe layout in static fields. onActivityCreated calls initCards,
 * which only binds the static cards list to the adapter and marks the tab ready, so the list stays
 * empty until a pull or another caller runs refreshPList. Each refresh rebuilds the cards from the
 * reply, and tapping a card opens TOrder only for offers with status 0.
 */
package ru.brivatec.ui.drv;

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
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class TDrvOrder3 extends Fragment {

	static AlertDialog dlg;
	static MyAlertDialog ad;
	static NetFunc3 NetFuncTask;
	static NumberFormat formatter;
	static SimpleAdapter adapter;
	static Map<String, Object> hm;
	static HashMap<String, Object> m;

	static SwipeRefreshLayout swipeLayout;
	static Switch switch1;
	/**
	 * Backing list of the adapter, cleared and refilled in place by each refresh.
	 */
	static ArrayList<Card> cards = new ArrayList<Card>();

	static Context c;
	public static View view;
	static ProgressDialog pdialog;
	static RelativeLayout list_empty;
	Activity inst;
/**
 * Set to true once initCards has bound the adapter.
 */
static boolean driver_tab1_ready;
	static CardGridArrayAdapter mCardArrayAdapter;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	static DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.driver_order_list1, container, false);
		c = view.getContext();
		inst=MainActivity.mFActivity;
		setHasOptionsMenu(true);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_empty).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

			    list_empty = (RelativeLayout) view.findViewById(R.id.list_empty);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				TDrvOrder3.refreshPList(c);
			}
		});
		formatter = NumberFormat.getNumberInstance();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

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
	 * Fetches offers and rebuilds the cards; needs swipeLayout, list_empty and mCardArrayAdapter
	 * from onCreateView and initCards, so it must not run before them.
	 */
	public static void refreshPList(final Context context) {

		// Only one request at a time: a call while the previous task is pending or running is
		// ignored, not queued.
		boolean canRun = false;
		if (NetFuncTask == null) {
			canRun = true;
		} else if (NetFuncTask.getStatus() == AsyncTask.Status.FINISHED) {
			canRun = true;
		}

		if (canRun) {
			NetFuncTask = (NetFunc3) new NetFunc3(context) {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					swipeLayout.setRefreshing(false);
				}

				@Override
				protected void onPostExecute(String result) {
					// Cleared first, so a failed request, an empty result or a non-OK reply leaves
					// no cards and shows the placeholder; when err_log is set nothing is shown
					// besides that placeholder.
					cards.clear();

					if (err_log == null && result.length() > 0) {
						try {
							String res;

							JSONObject reply = new JSONObject(result);

							res = reply.getString("res");

							// Any other res value is shown as a message.
							if (res.equals("OK")) {
								JSONArray jsonArray = reply.getJSONArray("data");

								// A missing key in any element throws and jumps to the catch;
								// cards built before it are kept.
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject structure = jsonArray.getJSONObject(i);

									/* Fetching values from json object */

									String o_id = structure.getString("o_id");
									String dt = structure.getString("dt");
									String status1 = structure.getString("status");
									String summ1 = structure.getString("summ");
									String summ2 = structure.getString("summ2");
									String o_info = structure.getString("o_info");

									String addr_from = structure.getString("addr_from");
									String addr_to = structure.getString("addr_to");

									String addr3 = structure.getString("addr3");
									String addr4 = structure.getString("addr4");
									String addr5 = structure.getString("addr5");
									String addr6 = structure.getString("addr6");

									// the value is not used, but a missing key still fails the parse
									structure.getString("what");

									String odid = structure.getString("odid");

									// The ok and summ_new values are kept on the card as ofok and
									// o_summ_new rather than as display data.
									String ofok = structure.getString("ok");
									String o_summ_new = structure.getString("summ_new");

									String atype = structure.getString("atype");
									String aparam = structure.getString("aparam");

									OrderCard card = new OrderCard(c, 0);
									card.init();

									card.ofok = ofok;
									card.o_summ_new = o_summ_new;

									card.setOrderStatus(status1);
									card.setData("o_id", o_id);
									card.setData("txt1", dt + " (№" + o_id + ")");
									card.setData("txt4", summ1);
									card.setData("txt44", o_info);
									card.setData("txt444", summ2);

									
									card.setData("addr_from", addr_from);
									card.setData("addr_to", addr_to);
									
									card.setData("o_status", status1);
									card.setData("odid", odid);
								// Status 0 hides the disabled panel; any other status shows it,
								// matching the click handler, which opens only status-0 offers.
								if (status1.equals("0")) 
									card.setView("disabled_pnl", "RelativeLayout", "visible", "0");	
									else
									card.setView("disabled_pnl", "RelativeLayout", "visible", "1");	
									
									card.setView("txt4","TextView","html","1");
									card.setView("txt44","TextView","html","1");
									card.setView("txt444","TextView","visible","1");

									// The literal atype value hides the destination block and
									// shows the more icon; any other type shows the destination
									// and the truck icon.
									if (atype.equals("Грузчик")) {
										card.setView("addr_to_lay", "LinearLayout", "visible", "0");
										card.setView("imageView2", "ImageView", "src", "@drawable/more");
									} else {
										card.setView("addr_to_lay", "LinearLayout", "visible", "1");
										card.setView("imageView2", "ImageView", "src", "@drawable/truck32");
									}

									card.setData("txt5", atype);
									card.setData("txt6", aparam);
									// p3 and each addr3_p to addr6_p block appear only when the
									// matching string is non-empty.
									if (aparam.length() > 0) {
										card.setView("p3", "LinearLayout", "visible", "1");
									} else {
										card.setView("p3", "LinearLayout", "visible", "0");
									}

									card.setData("addr3_t", addr3);
									card.setData("addr4_t", addr4);
									if (addr3.length() > 0)
										card.setView("addr3_p", "LinearLayout", "visible", "1");
									else
										card.setView("addr3_p", "LinearLayout", "visible", "0");
									if (addr4.length() > 0)
										card.setView("addr4_p", "LinearLayout", "visible", "1");
									else
										card.setView("addr4_p", "LinearLayout", "visible", "0");
									card.setData("addr5_t", addr5);
									card.setData("addr6_t", addr6);
									if (addr5.length() > 0)
										card.setView("addr5_p", "LinearLayout", "visible", "1");
									else
										card.setView("addr5_p", "LinearLayout", "visible", "0");
									if (addr6.length() > 0)
										card.setView("addr6_p", "LinearLayout", "visible", "1");
									else
										card.setView("addr6_p", "LinearLayout", "visible", "0");

									cards.add(card);

								}
							} else {
								TApplication.showmessage(c, "", res);
							}
						} catch (JSONException e) {

							e.printStackTrace();
							// Malformed JSON or a missing key, res and data included, ends up
							// here.
							TApplication.showmessage(c, "", "Ошибка!");
						}

					}

					super.onPostExecute(result);
					swipeLayout.setRefreshing(false);
					// The placeholder is visible exactly when no card was built.
					if (cards.size() > 0) {
						list_empty.setVisibility(View.GONE);
					} else {
						list_empty.setVisibility(View.VISIBLE);
					}

					// The adapter is told of the new list only after the placeholder is set.
					mCardArrayAdapter.notifyDataSetChanged();
				}
			}.execute("action=drv/offers", "ci_id=" + TApplication.f_city_id, "injob=" + TApplication.gv_injob, "atypef=" + TApplication.atype_filter, "loc=" + TApplication.gv_location, "uid=" + TApplication.usrInfo.uid);

		}

	}

	/**
	 * Binds the adapter without fetching; the first load needs a pull on the swipe layout or an
	 * outside call to refreshPList.
	 */
	private void initCards() {

		mCardArrayAdapter = new CardGridArrayAdapter(c, cards);
		CardGridView list = (CardGridView) view.findViewById(R.id.carddemo_grid_base1);
		if (list != null) {
			list.setAdapter(mCardArrayAdapter);

		}
		driver_tab1_ready=true;

	}

	public static class OrderCard extends ListGridCard {

		public OrderCard(Context context, int i) {
			super(context, i);
		}

		private void init() {
			// Set a OnClickListener listener
			setOnClickListener(new Card.OnCardClickListener() {

				@Override
				public void onClick(Card card, View view) {

		// Only offers with o_status 0 open TOrder, with the loader shown and the card's o_id,
		// o_status and odid passed as oid, ost and odid; any other status shows a short toast with
		// the literal message instead.
		if (card.getData("o_status").equals("0")) {
					TApplication.showLoader(c);
					Thread thread=new Thread(new Runnable() {
					      public void run() {
					    Intent intent = new Intent(c, TOrder.class);
							intent.putExtra("oid", card.getData("o_id"));
							intent.putExtra("ost", card.getData("o_status"));
							intent.putExtra("odid", card.getData("odid"));
							c.startActivity(intent);
					      
					      MainActivity.mFActivity.runOnUiThread(
						new Runnable(){
							public void run() {
				      }
						});
					   }
					});
		thread.start();
					}
		else {
			Toast.makeText(c, "Заказ уже не актуален!", Toast.LENGTH_SHORT).show();
}
				}
			});
		}

		
	}

}
