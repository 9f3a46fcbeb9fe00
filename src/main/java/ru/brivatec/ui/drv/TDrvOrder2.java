/*
 * Shows a driver's order list as a card grid and fills it from a network request with action
 * drv/arch. onCreateView stores the view, context, empty-list placeholder and swipe layout in
 * static fields. onActivityCreated then calls initCards, which binds the static cards list to a
 * grid adapter and starts the first refreshPList. Each refresh runs one NetFunc3 task whose
 * onPostExecute rebuilds cards from the JSON reply, toggles the placeholder and updates a tab
 * badge. ChStatus changes one card's status marks in place, and tapping a card opens TOrder.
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

public class TDrvOrder2 extends Fragment {

	static AlertDialog dlg;
	static MyAlertDialog ad;
	static NetFunc3 NetFuncTask;
	static NumberFormat formatter;
	static SimpleAdapter adapter;
	static Map<String, Object> hm;
	static HashMap<String, Object> m;

	static SwipeRefreshLayout swipeLayout;

	/**
	 * Backing list handed to the adapter in initCards; refreshPList and ChStatus change it in
	 * place, so the grid only shows changes after notifyDataSetChanged.
	 */
	static ArrayList<Card> cards = new ArrayList<Card>();

	/**
	 * Set in onCreateView and read by the static refresh code and by card clicks, so those need
	 * onCreateView to have run first.
	 */
	static Context c;
	public static View view;
	static ProgressDialog pdialog;
	static RelativeLayout list_empty;
	Activity inst;

	static CardGridArrayAdapter mCardArrayAdapter;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	static DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.driver_order_list1, container, false);
		c = view.getContext();
		inst=this.getActivity();
		setHasOptionsMenu(true);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_empty).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		list_empty = (RelativeLayout) view.findViewById(R.id.list_empty);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
		// Pulling the list down starts a new refresh; a pull while a request is still running is
		// dropped by the guard in refreshPList.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				TDrvOrder2.refreshPList(c);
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
	 * Fetches the list and rebuilds the cards. It relies on swipeLayout, list_empty and
	 * mCardArrayAdapter already being set, so it must not run before initCards.
	 */
	public static void refreshPList(final Context context) {

		// Starts a task only when none exists or the last one has FINISHED; a call while one is
		// pending or running does nothing and is not queued.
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
					// Counts cards whose status is 1, 4 or 5; for statuses 1, 2 and 5 the badge
					// gets 2, and on any error it stays 0.
					int p_new_count = 0;
					// Cleared before parsing, so an error reply, a failed request or an empty
					// result leaves an empty list and shows the placeholder.
					cards.clear();

					// err_log comes from NetFunc3; when it is set only the offline crouton is
					// shown, and an empty result with no err_log shows nothing beyond the empty
					// list.
					if (err_log == null && result.length() > 0) {
						try {
							String res;

							JSONObject reply = new JSONObject(result);

							res = reply.getString("res");

							// Any other res value is shown to the user as the message text and no
							// cards are built.
							if (res.equals("OK")) {
								JSONArray jsonArray = reply.getJSONArray("data");

								// Each element becomes one card. getString throws when a key is
								// missing, which jumps to the catch; cards added before that
								// element stay in the list.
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

									String atype = structure.getString("atype");
									String aparam = structure.getString("aparam");

									if (status1.equals("1") || status1.equals("4") || status1.equals("5"))
										p_new_count++;

									OrderCard card = new OrderCard(c, 0);
									card.init();
									card.setOrderStatus(status1);
									card.setData("o_id", o_id);
									card.setData("txt1", dt + " (№" + o_id + ")");
									card.setData("txt4", summ1);
									card.setData("txt44", o_info);
									card.setData("txt444", summ2);

									// The literal atype value compared here hides the destination
									// block and uses the more icon; any other atype shows the
									// destination and the truck icon.
									if (atype.equals("Грузчик")) {
										card.setView("addr_to_lay", "LinearLayout", "visible", "0");
										card.setView("imageView2", "ImageView", "src", "@drawable/more");
									} else {
										card.setView("addr_to_lay", "LinearLayout", "visible", "1");
										card.setView("imageView2", "ImageView", "src", "@drawable/truck32");
									}
									card.setData("addr_from", addr_from);
									card.setData("addr_to", addr_to);
						
									card.setData("o_status", status1);
									card.setData("odid", odid);
									card.setView("txt4", "TextView", "html", "1");
									card.setView("txt44", "TextView", "html", "1");
									card.setView("txt444", "TextView", "visible", "1");
									card.setData("txt5", atype);
									card.setData("txt6", aparam);
									// The p3 block and each extra address block addr3_p to addr6_p
									// are shown only when their string is non-empty.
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
							// Reached for malformed JSON or a missing key, including a missing res
							// or data in the reply.
							TApplication.showmessage(c, "", "Ошибка!");
						}

					} else {
						if (this.err_log != null) {
							LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View crouton_view = layoutInflater.inflate(R.layout.crouton_offline1, null);
							// Crouton needs an Activity, so this cast relies on the stored context
							// being one.
							Crouton.make((Activity) c, crouton_view).show();
						}
					}

					mCardArrayAdapter.notifyDataSetChanged();
					super.onPostExecute(result);
					swipeLayout.setRefreshing(false);
					mCardArrayAdapter.notifyDataSetChanged();
					if (cards.size() > 0) {
						list_empty.setVisibility(View.GONE);
					} else {
						list_empty.setVisibility(View.VISIBLE);
					}

					// Updates the badge of tab index 2 with the count from this reply.
					TDriverOrders.setTabBadge(2, p_new_count);
				}
			}.execute("action=drv/arch", "ci_id=" + TApplication.f_city_id, "loc=" + TApplication.gv_location, "uid=" + TApplication.usrInfo.uid);

		}

	}

	private void initCards() {

		mCardArrayAdapter = new CardGridArrayAdapter(c, cards);

		CardGridView list = (CardGridView) view.findViewById(R.id.carddemo_grid_base1);
		if (list != null) {
			list.setAdapter(mCardArrayAdapter);
		}

		// First load of the list; later loads come from pulls or other callers of refreshPList.
		refreshPList(c);

	}

	/**
	 * Finds the first card whose o_id equals the given id, records the status under p_st, hides
	 * the p_new mark and shows p_bookmark only for status 1. With no matching card nothing changes
	 * and the adapter is not notified.
	 */
	static public void ChStatus(String o_id, String Status) {
		int ii = -1;
		for (Card item : cards) {
			ii++;
			String id = item.getData("o_id");
			if (id.equals(o_id)) {
				OrderCard card = (OrderCard) cards.get(ii);
				card.setData("p_st", Status);
				card.setView("p_new", "TextView", "visible", "0");
				if (Status.equals("1")) {
					card.setView("p_bookmark", "TextView", "visible", "1");
				} else {
					card.setView("p_bookmark", "TextView", "visible", "0");
				}
				// Stores back the same card object, so the list itself is unchanged; the notify
				// that follows redraws it.
				cards.set(ii, card);

				mCardArrayAdapter.notifyDataSetChanged();
				break;
			}

		}

	}

	public static class OrderCard extends ListGridCard {

		public OrderCard(Context context, int i) {
			super(context, i);
		}

		/**
		 * Called right after construction in refreshPList; a tap shows the loader and opens TOrder
		 * with the card's o_id, o_status and odid as the oid, ost and odid extras.
		 */
		private void init() {
			// Set a OnClickListener listener
			setOnClickListener(new Card.OnCardClickListener() {

				@Override
				public void onClick(Card card, View view) {
					TApplication.showLoader(c);
					// The intent is built and started on a new thread, using the static context c
					// stored in onCreateView.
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
			});
		}

		
	}

}
