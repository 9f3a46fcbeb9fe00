/*
 * An Android screen where the user picks one address for an order. It copies the order's address
 * slots, pre-fills the search box from the slot named by the "fld" extra, and lists address
 * history until typing replaces it with server suggestions. Input longer than two characters
 * triggers autocomplete after a pause, filling the shared resultList that CustomAdapter draws;
 * tapping a row or a pre-fill locks the field and stores the pick in addr. OK hands fld,
 * order_tarif_city and addr to NewOrder or TTabNewsNoGrid, chosen by TApplication.city_usegrid.
 * Views, adapter and selection live in the companion object, so onCreate must run before its
 * functions touch rm_bt1 or fld_srch.
 */
package ru.brivatec

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import ru.brivatec.utils.NetW
import ru.brivatec.utils.Suggestion

class AddressForm : Activity() {

    /**
     * Pending autocomplete delay. onTextChanged cancels it and afterTextChanged replaces it, so
     * only the last edit in a burst of typing reaches the server.
     */
    private var timer: Timer? = null
    /**
     * Field-by-field copies of the order's address slots, indexed 0 to 4 by the pre-fill step at
     * the end of onCreate.
     */
    var o_addrses : MutableList<Suggestion> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.address_tab1)
        setTitle("Введите адрес")

        c = this

        val back_bt: ImageButton = findViewById(R.id.back_bt)
        aok_bt = findViewById(R.id.aok_bt)

        fld_srch = findViewById(R.id.fld_srch)

        f_select2 = findViewById(R.id.f_select2)
        fld_srch_point = findViewById(R.id.fld_srch_point)

        rm_bt1 = findViewById(R.id.rm_bt1)
        var map: TextView = findViewById(R.id.addr_map)

        var city_srch: TextView = findViewById(R.id.city_srch)
        city_srch.text = TApplication.f_city_name

        // Defaults to the app's current city; the "order_tarif_city" extra, a tapped row or a
        // pre-fill can overwrite it.
        order_tarif_city = TApplication.f_city_name

        // The source chosen here by city_usegrid is the same one the OK button writes back to.
        if (TApplication.city_usegrid.equals("1")) {
            for (o in NewOrder.order_addrses) {
                val ba: Suggestion = Suggestion()
                ba.addr = o.addr
                ba.full = o.full
                ba.city = o.city
                ba.place = o.place
                ba.ish = o.ish
                ba.istarget = o.istarget
                ba.point = o.point
                ba.region = o.region
                o_addrses.add(ba)
            }
        } else {
            for (o in TTabNewsNoGrid.order_addrses) {
                val ba: Suggestion = Suggestion()
                ba.addr = o.addr
                ba.full = o.full
                ba.city = o.city
                ba.place = o.place
                ba.ish = o.ish
                ba.istarget = o.istarget
                ba.point = o.point
                ba.region = o.region
                o_addrses.add(ba)
            }
        }

        if (intent.hasExtra("order_tarif_city"))
            order_tarif_city = "${intent.getStringExtra("order_tarif_city")}"
        // fld names the order slot being edited: ifld2, ifld4, ifld5 and ifld6 show mylocation1 to
        // mylocation4, and any other value shows the default marker.
        if (intent.hasExtra("fld")) {
            fld = "${intent.getStringExtra("fld")}"
            if (fld=="ifld2")
                fld_srch_point.setImageResource(R.drawable.mylocation1)
            else if (fld=="ifld4")
                fld_srch_point.setImageResource(R.drawable.mylocation2)
            else if (fld=="ifld5")
                fld_srch_point.setImageResource(R.drawable.mylocation3)
            else if (fld=="ifld6")
                fld_srch_point.setImageResource(R.drawable.mylocation4)
            else
                fld_srch_point.setImageResource(R.drawable.mylocation)
        }

        // The only key is empty, so SimpleAdapter binds no real value; CustomAdapter.getView fills
        // text1 and text2 itself.
        val from = arrayOf("")
        val to = intArrayOf(R.id.text1)
        myListAdapter =
            CustomAdapter(
                this,
                resultList,
                R.layout.city_filter_item,
                from,
                to
            )

        f_select2!!.adapter = myListAdapter
        f_select2!!.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, i, l ->

                val map = adapterView.getItemAtPosition(i) as Map<String, Any>

                addr.addr = java.lang.String.valueOf(map["addr"])
                addr.city = java.lang.String.valueOf(map["city"])
                addr.region = java.lang.String.valueOf(map["region"])
                addr.place = java.lang.String.valueOf(map["place"])
                addr.point = java.lang.String.valueOf(map["point"])
                // The display text is rebuilt from the parts by getPointAddress rather than read
                // from the row.
                addr.full = getPointAddress(addr)

                // Falls back to region when the row has no city.
                order_tarif_city = addr.city
                if (order_tarif_city.length == 0)
                    order_tarif_city = addr.region

                rm_bt1.visibility = View.VISIBLE
                // Locking the field marks the choice as fixed and also stops the timer task, whose
                // run() searches only while the field is enabled.
                fld_srch!!.isEnabled = false
                fld_srch!!.setText(addr.full)

                TApplication.hideSoftKeyboard(c as AddressForm)

                clearAddrList()
            }

        fld_srch!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(str: Editable) {
                var ch: String
                // The task runs on the timer's own thread, so it reaches the UI only via
                // Dispatchers.Main or clearAddrList's runOnUiThread. The delay is 3 × 200 = 600
                // ms; "abc" triggers a search, while "ab" falls back to history.
                timer = Timer()
                // autocomplete starts after a short pause in typing
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        if (fld_srch!!.isEnabled) {
                            ch = str.toString()

                            if (ch.length>2) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    autocomplete(ch, true)
                                }
                            } else {
                                clearAddrList()
                            }

                        }
                    }
                }, 3 * 200)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // For one edit, onTextChanged fires before afterTextChanged, so the earlier timer is
            // cancelled before the next is scheduled.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                timer?.cancel()
            }

        })


        // Opens the map picker for the same slot by passing fld through unchanged.
        fun addr_map() {
            val launchIntent = Intent(c, AddressMap::class.java)
            launchIntent.putExtra("fld", "${fld}")
            startActivity(launchIntent)
        }
        map.setOnClickListener {
            addr_map()
        }

        // Returns to search mode: unlocks and empties the field, drops the selection and shows
        // history again.
        rm_bt1.setOnClickListener {
            rm_bt1.visibility = View.GONE

            fld_srch!!.text.clear()
            fld_srch!!.isEnabled = true

            clearAddrList()
            addr.clear()
        }

        // Sends whatever addr holds: a tapped row, a pre-filled slot, or the cleared state after
        // the reset button.
        aok_bt.setOnClickListener {
            if (TApplication.city_usegrid.equals("1"))
                NewOrder.setAddrFld(fld, order_tarif_city, addr)
            else
                TTabNewsNoGrid.setAddrFld(fld, order_tarif_city, addr)
            finish()
        }

        back_bt.setOnClickListener {
            finish()
        }

        // Pre-fill mapping: ifld2 reads index 1, ifld4 index 2, ifld5 index 3, ifld6 index 4, and
        // anything else index 0. setAddrFromMap locks the field only when that slot has a
        // non-empty full address.
        if (intent.hasExtra("fld")) {
            fld = "${intent.getStringExtra("fld")}"
            if (fld=="ifld2")
                setAddrFromMap(o_addrses[1], order_tarif_city)
            else if (fld=="ifld4")
                setAddrFromMap(o_addrses[2], order_tarif_city )
            else if (fld=="ifld5")
                setAddrFromMap(o_addrses[3], order_tarif_city)
            else if (fld=="ifld6")
                setAddrFromMap(o_addrses[4], order_tarif_city)
            else
                setAddrFromMap(o_addrses[0], order_tarif_city)
        }

        // Runs after the pre-fill, so history is listed at start even when setAddrFromMap has just
        // emptied the list.
        showHistory()
    }

    /**
     * This may be called from the timer thread, so the list is changed and the adapter refreshed
     * on the UI thread.
     */
    public fun clearAddrList() {
        runOnUiThread {
            resultList.clear()
            // Clearing means going back to history, not to an empty list.
            showHistory()
        }
    }

    companion object {

        @SuppressLint("StaticFieldLeak")
        lateinit var pr: Activity
        @SuppressLint("StaticFieldLeak")
        var c: Context? = null

        lateinit var rm_bt1: ImageButton
        lateinit var aok_bt: Button
        var fld_srch: EditText? = null

        lateinit var fld_srch_point: ImageView

        var f_select2: ListView? = null
        var myListAdapter: CustomAdapter? = null
        var fld: String = ""

        var order_tarif_city: String = ""

        /**
         * The single shared selection. Because it sits in the companion object, it keeps its
         * values after the screen finishes.
         */
        var addr: Suggestion = Suggestion()
        /**
         * The adapter holds this exact list, so it is only mutated in place and each change is
         * followed by notifyDataSetChanged.
         */
        var resultList: MutableList<Map<String, Any?>> = ArrayList()

        /**
         * Replaces the list contents with TApplication.addr_history; the adapter is null-checked
         * because this can run before onCreate builds it.
         */
        fun showHistory() {
            resultList.clear()
            for (m in TApplication.addr_history) {
                resultList.add(m)
            }
            myListAdapter?.notifyDataSetChanged()
        }

        /**
         * Builds display text from the parts. For example, place "Cafe", city "Town" and addr
         * "Main 1" give "Town, Main 1, Cafe"; with no place and an empty city, addr "Main 1" gives
         * "Main 1"; with neither place nor addr, region "R" and city "Town" give "R, Town".
         */
        fun getPointAddress(a: Suggestion) : String  {

            if (a.place.length > 0) {
                return a.city + ", " + a.addr + ", "  + a.place
            } else {
                if (a.addr.length > 0) {
                    if (a.city.length > 0)
                        return a.city + ", " + a.addr
                    else
                        return a.addr
                } else {
                    return a.region + ", " + a.city
                }
            }

        }

        /**
         * Copies each field rather than keeping the reference, so later edits to addr, such as
         * addr.clear(), leave the o_addrses entry untouched.
         */
        fun setAddrFromMap(suggestion: Suggestion, otc: String) {
            order_tarif_city = otc

            addr.addr = suggestion.addr
            addr.full = suggestion.full
            addr.city = suggestion.city
            addr.place = suggestion.place
            addr.ish = suggestion.ish
            addr.istarget = suggestion.istarget
            addr.point = suggestion.point
            addr.region = suggestion.region

            // A slot with an empty full address leaves the list and the field as they were, ready
            // for typing.
            if (addr.full.length > 0) {
                resultList.clear()
                myListAdapter?.notifyDataSetChanged()
                rm_bt1.visibility = View.VISIBLE
                fld_srch!!.isEnabled = false
                fld_srch!!.setText(addr.full)
            }
        }

        /**
         * Sends a GET path carrying the location, the city id and the URL-encoded query. When
         * MainActivity.mLastLocation is null, a fixed coordinate string is sent instead.
         */
        suspend fun autocomplete(input: String, in_city: Boolean) {

            var loc: String
            if (MainActivity.mLastLocation!=null) {
                loc = "${MainActivity.mLastLocation!!.latitude},${MainActivity.mLastLocation!!.longitude}"
            } else {
                loc = "48.470456,135.001419"
            }
            val q = URLEncoder.encode(input, "UTF-8")
            val urls = "/api?a=as&loc="+loc+"&cid="+TApplication.f_city_id+"&q=$q"
            val res = NetW.getReqJson(*arrayOf(urls, "get"))
            // An empty reply or "ERR" leaves the current list as it is, but the adapter is still
            // notified below.
            if (res.length>0 && res!="ERR") {
                try {
                    // The list is cleared only once a usable reply arrives; rows parsed before a
                    // JSONException stay in it.
                    resultList.clear()
                    val json = JSONObject(res)
                    val suggestions: JSONArray = json.getJSONArray("suggestions")

                    val length = suggestions.length()

                    for (i in 0 until length) {
                        val suggestion = suggestions.getJSONObject(i)
                        val map: MutableMap<String, Any> = HashMap()

                        map["addr"] = suggestion.getString("addr")
                        map["region"] = suggestion.getString("region")
                        map["city"] = suggestion.getString("city")
                        // The server's "name" is stored under "place", the key that getView and
                        // the row click read.
                        map["place"] = suggestion.getString("name")
                        map["point"] = suggestion.getString("point")

                        resultList.add(map)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            myListAdapter!!.notifyDataSetChanged()
        }

        /**
         * Uses SimpleAdapter for view inflation and recycling, then overwrites both text lines
         * from the row map at the same position.
         */
        class CustomAdapter(var context: Context, var arrayList: MutableList<Map<String, Any?>>, var res: Int, from: Array<String>, to: IntArray) :
            SimpleAdapter(context, arrayList, res, from, to) {

            var inflater: LayoutInflater? = null

            init {
                LayoutInflater.from(context)
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val text1 = view.findViewById<TextView>(R.id.text1)
                val text2 = view.findViewById<TextView>(R.id.text2)

                val map: Map<String, Any?> = arrayList[position]

                val addr = java.lang.String.valueOf(map["addr"])
                val region = java.lang.String.valueOf(map["region"])
                val city = java.lang.String.valueOf(map["city"])
                val place = java.lang.String.valueOf(map["place"])
                // Only rows whose "ish" value is "1" get the watch prefix; the maps built by
                // autocomplete never carry that key.
                val is_ish = if (map["ish"] == "1") "⌚ " else ""

                // Four layouts: place and addr give place over "addr, city"; place alone gives
                // place over "city, region"; addr alone gives addr over city; neither gives city
                // over region.
                if (place.length > 0 && addr.length > 0) {
                    text1.text = is_ish + place
                    text2.text = addr + ", " + city
                } else {
                    if (place.length > 0 && addr.length == 0) {
                        text1.text = is_ish + place
                        text2.text = city + ", " + region
                    } else if (addr.length > 0) {
                        text1.text = is_ish + addr
                        text2.text = city
                    } else {
                        text1.text = is_ish + city
                        text2.text = region
                    }
                }
                return view
            }

        }

    }

}
