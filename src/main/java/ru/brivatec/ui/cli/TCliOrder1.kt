/*
 * Shows the client's orders as a grid of cards, loaded from the server on creation and on each
 * swipe-to-refresh. All state lives in statics in the companion object, so every instance and any
 * caller of refreshList share one card list, adapter and set of views. onCreateView stores the
 * context and views, then onActivityCreated binds an adapter to the static cards list and starts
 * the first load. refreshPList posts the request, rebuilds the cards from the JSON reply, then
 * updates the adapter, the empty view and the tab badge. It dereferences the stored views with !!,
 * so it may only run after onCreateView and initCards have run. ChStatus edits one card in place
 * without reloading.
 */
package ru.brivatec.ui.cli

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SimpleAdapter

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

import it.gmariotti.cardslib.library.internal.Card
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter
import it.gmariotti.cardslib.library.view.CardGridView

import java.text.NumberFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import ru.brivatec.R
import ru.brivatec.TApplication
import ru.brivatec.ui.ListGridCard
import ru.brivatec.ui.order.TOrder
import ru.brivatec.utils.NetW

class TCliOrder1 : Fragment() {

    /**
     * Companion members are static, so refreshList can reach them without a fragment instance; a
     * second fragment would overwrite the first one's views and context.
     */
    companion object {
        var swipeLayout: SwipeRefreshLayout? = null
        var adapter: SimpleAdapter? = null
        var c: Context? = null
        var ad: ru.brivatec.MyAlertDialog? = null
        var dlg: AlertDialog? = null
        var hm: Map<String, Any>? = null
        var m: HashMap<String, Any>? = null
        var inst: Activity? = null
        lateinit var v: View
        var options: DisplayImageOptions? = null
        protected var imageLoader: ImageLoader? = ImageLoader.getInstance()
        /**
         * This same list object is handed to the adapter in initCards, so refreshPList edits it in
         * place and must not replace it.
         */
        var cards: ArrayList<Card> = ArrayList<Card>()
        var mCardArrayAdapter: CardGridArrayAdapter? = null
        var formatter: NumberFormat? = null
        var pdialog: ProgressDialog? = null
        var list_empty: RelativeLayout? = null
        /**
         * Set before the network call and cleared once the reply arrives, so a refresh started
         * while one is waiting returns at once.
         */
        var refreshPListStatus = false

        @JvmStatic
        fun refreshList() {
            CoroutineScope(Dispatchers.Main).launch {
                refreshPList()
            }
        }

        suspend fun refreshPList() {
            // skip when a reload is already running
            if (refreshPListStatus) return
            refreshPListStatus = true
            // The path, the method and each "key=value" parameter are passed to NetW.getReq as
            // separate strings through the vararg spread.
            var ss:Array<String>  = arrayOf<String>("/cli/orders","post","uid="+TApplication.usrInfo.uid,"st=0")
            var s = NetW.getReq(*ss)

            // After this point nothing suspends, so on the main thread no other reload can run
            // between clearing the flag and finishing the rebuild.
            refreshPListStatus = false
            // Cleared before the reply is checked, so an empty or "ERR" reply leaves an empty grid
            // and shows list_empty.
            cards.clear()
            var res: String
            // An empty or "ERR" reply skips parsing without any message; only the loader and
            // refresh spinner are stopped below.
            if (s.length > 0 && s != "ERR") {
                try {
                    // Expects an object with "res" and, when it is "OK", a "data" array. getString
                    // throws if a key is missing, so one order lacking a field jumps to the catch
                    // and keeps only the cards added before it.
                    val response = JSONObject(s)
                    res = response.getString("res")
                    if (res == "OK") {
                        val orders: JSONArray
                        orders = response.getJSONArray("data")
                        for (i in 0 until orders.length()) {
                            var ii = orders.getJSONObject(i)
                            val oid = ii.getString("o_id")
                            val adt = ii.getString("dt")
                            val st = ii.getString("status")
                            val summ = ii.getString("summ")

                            val oinfo = ii.getString("o_info")
                            val addr_from = ii.getString("addr_from")
                            val addr_to = ii.getString("addr_to")
                            val addr3 = ii.getString("addr3")
                            val addr4 = ii.getString("addr4")
                            val addr5 = ii.getString("addr5")
                            val addr6 = ii.getString("addr6")
                            // The value is discarded, but the call still throws when "what" is
                            // missing, which aborts the load.
                            ii.getString("what")
                            val atype = ii.getString("atype")
                            val aparam = ii.getString("aparam")

                            val card = OrderCard(c, 0)
                            card.setOrderStatus(st)
                            card.setData("o_id",oid)
                            // For example, dt "A" and o_id "15" give "A (№15)".
                            card.setData("txt1",adt+" (№"+oid+")")
                            card.setData("txt4",summ)

                            card.setData("txt44",oinfo)

                            card.setData("addr_from", addr_from)

                            card.setData("addr_to",addr_to)
                            card.setData("o_status",st)
                            card.setView("txt4","TextView","html","1")
                            card.setView("txt44","TextView","html","1")
                            // Only the exact string "Грузчик" hides addr_to_lay and uses the
                            // "more" icon; any other atype, empty included, shows it with truck32.
                            if(atype == "Грузчик") {
                                card.setView("addr_to_lay","LinearLayout","visible","0")
                                card.setView("imageView2","ImageView","src","@drawable/more")
                            } else {
                                card.setView("addr_to_lay","LinearLayout","visible","1")
                                card.setView("imageView2","ImageView","src","@drawable/truck32")
                            }

                            card.setData("txt5", atype)
                            card.setData("txt6",aparam)
                            // Each optional block gets visible "1" only when its text is
                            // non-empty, so an empty field hides its row.
                            if(aparam.length > 0) {
                                card.setView("p3","LinearLayout","visible","1")
                            } else {
                                card.setView("p3","LinearLayout","visible","0")
                            }

                            card.setData("addr3_t",addr3)
                            card.setData("addr4_t",addr4)
                            if(addr3.length > 0) {
                                card.setView("addr3_p","LinearLayout","visible","1")
                            } else {
                                card.setView("addr3_p","LinearLayout","visible","0")
                            }
                            if(addr4.length > 0) {
                                card.setView("addr4_p","LinearLayout","visible","1")
                            } else {
                                card.setView("addr4_p","LinearLayout","visible","0")
                            }

                            card.setData("addr5_t",addr5)
                            card.setData("addr6_t",addr6)
                            if(addr5.length > 0) {
                                card.setView("addr5_p","LinearLayout","visible","1")
                            } else {
                                card.setView("addr5_p","LinearLayout","visible","0")
                            }
                            if(addr6.length > 0) {
                                card.setView("addr6_p","LinearLayout","visible","1")
                            } else {
                                card.setView("addr6_p","LinearLayout","visible","0")
                            }

                            // Called after all data is set; it attaches the click listener that
                            // opens the order.
                            card.init()

                            cards.add(card)
                        }
                    } else {
                        // Any res other than "OK" is shown to the user as the message text.
                        ru.brivatec.TApplication.showmessage(c, "", res)
                    }
                } catch (e: JSONException) {
                    ru.brivatec.TApplication.showmessage(c, "", "Ошибка!")
                }
            }
            // Runs on every path, including failures, pairing with the showLoader call in
            // initCards.
            ru.brivatec.TApplication.hideLoader()
            mCardArrayAdapter!!.notifyDataSetChanged()
            swipeLayout!!.isRefreshing = false
            mCardArrayAdapter!!.notifyDataSetChanged()

            // With zero cards, list_empty is shown in place of the grid.
            if (cards.size > 0) list_empty!!.visibility = View.GONE
            else list_empty!!.visibility = View.VISIBLE
            // Passes tab index 0 and the current card count, which is 0 after a failed load.
            TClientOrders.setTabBadge(0, cards.size)
        }
    }

    @SuppressLint("WrongConstant")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // создание фрагмента
        v = inflater.inflate(R.layout.order_client_list1, container, false)
        // Kept statically because cards, messages and the loader use it later from the companion.
        c = v.context
        inst = TClientOrders.actv as Activity?
        setHasOptionsMenu(true)

        options = DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stub)
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_empty)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()

        // refreshPList reads list_empty and swipeLayout with !!, so they must be set here before
        // any load.
        list_empty = v.findViewById<View>(R.id.list_empty) as RelativeLayout

        swipeLayout = v.findViewById<View>(R.id.swipeRefresh) as SwipeRefreshLayout
        // A swipe during a running load hits the refreshPListStatus guard and returns at once.
        swipeLayout!!.setOnRefreshListener {
            CoroutineScope(Dispatchers.Main).launch {
                refreshPList()
            }
        }
        formatter = NumberFormat.getNumberInstance()
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initCards calls requireView, which is only valid once onCreateView has returned its
        // view.
        initCards()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initCards()
    {
// Set the adapter
        mCardArrayAdapter = CardGridArrayAdapter(c, cards)
        val gridView = requireView().findViewById<View>(R.id.carddemo_grid_base1) as CardGridView
        // The adapter wraps the static cards list, so its changes appear after
        // notifyDataSetChanged.
        gridView.adapter = mCardArrayAdapter
        // The matching hideLoader call is at the end of refreshPList.
        ru.brivatec.TApplication.showLoader(c)
        CoroutineScope(Dispatchers.Main).launch {
            refreshPList()
        }
    }

    /**
     * Only the first card whose "o_id" matches is updated. Assigning cards[i] is not a structural
     * change, so the loop can break right after without a ConcurrentModificationException.
     */
    fun ChStatus(p_id: String, p_st: String) {
        // Tracks the index of cardx, because the for-each loop gives no index and cards[i] is
        // needed for the write-back.
        var i = -1
        for(cardx in cards) {
            i++
            val id = cardx.getData("o_id")
            if(id != p_id) continue
            // The cast holds only while every card in the list is an OrderCard, as refreshPList
            // builds them.
            val card = cards[i] as OrderCard
            card.setData("p_st", p_st)
            // p_new is hidden for any status; only p_bookmark depends on p_st.
            card.setView("p_new", "TextView", "visible", "0")
            // Only "1" shows the bookmark; every other value hides it.
            if(p_st == "1") // в избранное
                card.setView("p_bookmark", "TextView", "visible", "1")
            else
                card.setView("p_bookmark", "TextView", "visible", "0")
            cards[i] = card
            // One notify per matched card; with no match the adapter is not notified.
            mCardArrayAdapter!!.notifyDataSetChanged()
            break
        }
    }

    /**
     * Passes the context and inner layout straight to ListGridCard; refreshPList always uses 0 as
     * the layout.
     */
    class OrderCard(context: Context?, innerLayout: Int) : ListGridCard(context, innerLayout) {

        fun init() {
            // opens the order screen on card click
            setOnClickListener(Card.OnCardClickListener { card, view ->
                ru.brivatec.TApplication.showLoader(c)
                Thread(Runnable {
                    // refreshPList sets no "odid", so whatever getData yields for a missing key is
                    // passed as "odid".
                    val it = Intent(c, TOrder::class.java)
                    it.putExtra("oid",card.getData("o_id"))
                    it.putExtra("ost",card.getData("o_status"))
                    it.putExtra("odid",card.getData("odid"))
                    c!!.startActivity(it)
                    ru.brivatec.MainActivity.mFActivity!!.runOnUiThread(Runnable() {

                    })
                }).start()
            })
        }
    }
}
