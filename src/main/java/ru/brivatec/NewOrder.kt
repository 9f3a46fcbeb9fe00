/*
 * Drives the new-order screen: the user fills up to five address slots, a vehicle type and
 * parameter, a time and a wish text, then asks the server for a price calculation, confirms the
 * order or offers an own price. All state lives in the companion object, so other code can fill
 * the form through setAddrFld or repeatOrder. onCreate must run first, since it binds every
 * lateinit view field and resets the values. A calculation reply stores price, distance and the
 * inhours/indists figures, and the confirming request sends them back unchanged with accept=1.
 * Requests go out as key=value strings through NetW.getReq, and answers come back as JSON with
 * res, descr, action and data.
 */
package ru.brivatec

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.text.NumberFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import ru.brivatec.ui.cli.TClientOrders
import ru.brivatec.utils.NetW
import ru.brivatec.utils.Suggestion

class NewOrder : FragmentActivity() {
    @Deprecated("Deprecated in Java")
	override fun onBackPressed() {
        // Back just closes the screen. The static form state stays as it is until the next
        // onCreate or clearForm.
        finish()
    }
    public override fun onDestroy() {
        super.onDestroy()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_new)
        this.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Kept statically so the companion's requests and dialogs have a Context; each new
        // instance replaces the previous one.
        c = this

		order_accept = 0
        // Exactly five slots: 0 pickup, 1 destination, and 2 to 4 the extra stops behind ifld4,
        // ifld5 and ifld6. setAddrFld, the remove buttons and both requests index into all five,
        // so the list must be refilled before any of them runs.
        order_addrses.clear()
        order_addrses.add(Suggestion())
        order_addrses.add(Suggestion())
        order_addrses.add(Suggestion())
        order_addrses.add(Suggestion())
        order_addrses.add(Suggestion())
        // Defaults for a fresh calculation: no price or distance yet, type and parameter "0",
        // time_now "1" (nearest time, matching bt_time's initial tag) and no offered price.
        price = ""
        atype = "0"
        aparam = "0"
        dist = ""
        time_now = "1"
        o_offer = "0"
        indists = ""
        inhours = ""
        // Starts as the current city name and is replaced by the otc of each address picked
        // through setAddrFld. The send button refuses to send while it is empty.
        order_tarif_city = TApplication.f_city_name

        ifld1 = findViewById<TextView>(R.id.ifld1)
        // Each address field opens AddressForm with its own name in "fld", the same strings
        // setAddrFld matches to choose a slot, plus the current tarif city.
        ifld1.setOnClickListener(View.OnClickListener {
            val intent = Intent(c, AddressForm::class.java)
            intent.putExtra("fld", "ifld1")
            intent.putExtra("order_tarif_city", order_tarif_city)
            startActivity(intent)
            // The enter and exit animations are applied through MainActivity.mFActivity, not
            // through this activity.
            MainActivity.mFActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out)
        })

        ifld2 = findViewById<TextView>(R.id.ifld2)
        ifld2.setOnClickListener(View.OnClickListener {
            val intent = Intent(c, AddressForm::class.java)
            intent.putExtra("fld", "ifld2")
            intent.putExtra("order_tarif_city", order_tarif_city)
            startActivity(intent)
            MainActivity.mFActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out)
        })

        ifld4 = findViewById<TextView>(R.id.ifld4)
        ifld4.setOnClickListener {
            val intent = Intent(c, AddressForm::class.java)
            intent.putExtra("fld", "ifld4")
            intent.putExtra("order_tarif_city", order_tarif_city)
            startActivity(intent)
            MainActivity.mFActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out)
        }

        ifld5 = findViewById<TextView>(R.id.ifld5)
        ifld5.setOnClickListener {
            val intent = Intent(c, AddressForm::class.java)
            intent.putExtra("fld", "ifld5")
            intent.putExtra("order_tarif_city", order_tarif_city)
            startActivity(intent)
            MainActivity.mFActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out)
        }

        ifld6 = findViewById<TextView>(R.id.ifld6)
        ifld6.setOnClickListener {
            val intent = Intent(c, AddressForm::class.java)
            intent.putExtra("fld", "ifld6")
            intent.putExtra("order_tarif_city", order_tarif_city)
            startActivity(intent)
            MainActivity.mFActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out)
        }

        ifld3 = findViewById<EditText>(R.id.order_w)
        text_order3 = findViewById<TextView>(R.id.text_order3)

        new_order_panel2 = findViewById(R.id.new_order_panel2)
        new_order_panel3_1 = findViewById(R.id.new_order_panel3_1)
        new_order_panel3_2 = findViewById(R.id.new_order_panel3_2)
        bt_order_next = findViewById(R.id.bt_order_next)
        buttons_tab1 = findViewById(R.id.buttons_tab1)
        buttons_tab2 = findViewById(R.id.buttons_tab2)
        panel_timer = findViewById(R.id.panel_timer)

        bt_time = findViewById(R.id.bt_time)
        text_time_now = findViewById(R.id.text_time_now)
        // Tag 1 means nearest time with the picker panel hidden, and tag 0 means an exact time
        // with the panel shown. Each tap flips the tag and sets the label to the mode a further
        // tap would select. bt_order5 sends the tag as time_now.
        bt_time.tag = 1
        bt_time.setOnClickListener(View.OnClickListener {
            val w = bt_time.tag as Int
            if (w == 1) {
                panel_timer.visibility = View.VISIBLE
                text_time_now.visibility = View.GONE
                bt_time.text = "Ближайшее"
                bt_time.tag = 0
            } else {
                panel_timer.visibility = View.GONE
                text_time_now.visibility = View.VISIBLE
                bt_time.text = "Точное"
                bt_time.tag = 1
            }
        })

        addr_panel = findViewById(R.id.addr_panel)
        other_panel = findViewById(R.id.otherpanel)
        order_tab1 = findViewById(R.id.order_tab1)
        order_tab2 = findViewById(R.id.order_tab2)
        order_tab1.setOnClickListener(View.OnClickListener { setOrderTab(0) })
        order_tab2.setOnClickListener(View.OnClickListener { setOrderTab(1) })
        val tab1_next = findViewById<Button>(R.id.tab1_next)
        tab1_next.setOnClickListener(View.OnClickListener { setOrderTab(1) })

        ifld4_p = findViewById(R.id.ifld4_p)
        ifld5_p = findViewById(R.id.ifld5_p)
        ifld6_p = findViewById(R.id.ifld6_p)
        bt_addr_plus_p = findViewById(R.id.bt_addr_plus_p)
        bt_addr_plus_txt = findViewById(R.id.bt_addr_plus_txt)
        ifld6_dot = findViewById(R.id.ifld6_dot)
        bt_addr_plus = findViewById(R.id.bt_addr_plus)
        // Reveals the first hidden stop row in the order 4, 5, 6. Example: with rows 4 and 5
        // shown, a tap shows row 6 and hides the plus row and its dot, since no slot is left.
        bt_addr_plus.setOnClickListener {
            if (ifld4_p.visibility == View.GONE) {
                ifld4_p.visibility = View.VISIBLE
            } else if (ifld5_p.visibility == View.GONE) {
                ifld5_p.visibility = View.VISIBLE
            } else if (ifld6_p.visibility == View.GONE) {
                ifld6_p.visibility = View.VISIBLE
                bt_addr_plus_p.visibility = View.GONE
                ifld6_dot.visibility = View.GONE
            }
        }
        bt_addr_plus_txt.setOnClickListener(View.OnClickListener { bt_addr_plus.callOnClick() })

        rm_bt1 = findViewById(R.id.rm_bt1)
        rm_bt1.setOnClickListener {
            // The slot and its text are cleared as well as hidden, so a removed point is not
            // sent with the order nor shown when the point is added again.
            order_addrses[2].clear()
            ifld4.text = ""
            ifld4_p.visibility = View.GONE
            bt_addr_plus_p.visibility = View.VISIBLE
            ifld6_dot.visibility = View.VISIBLE
        }

        rm_bt2 = findViewById(R.id.rm_bt2)
        rm_bt2.setOnClickListener {
            order_addrses[3].clear()
            ifld5.text = ""
            ifld5_p.visibility = View.GONE
            bt_addr_plus_p.visibility = View.VISIBLE
            ifld6_dot.visibility = View.VISIBLE
        }

        rm_bt3 = findViewById(R.id.rm_bt3)
        rm_bt3.setOnClickListener {
            order_addrses[4].clear()
            ifld6.text = ""
            ifld6_p.visibility = View.GONE
            bt_addr_plus_p.visibility = View.VISIBLE
            ifld6_dot.visibility = View.VISIBLE
            // Removing the last stop also makes the ifld5 row visible, whatever its state was.
            ifld5_p.visibility = View.VISIBLE
        }

        if (TApplication.f_country_id.isNotEmpty() && TApplication.f_city_id.isNotEmpty()) {
        }

        order_offer_panel = findViewById(R.id.order_offer_panel)
        order_offer = findViewById(R.id.order_offer)

        // The info text comes from the server's sys_params "offer_info" when present, otherwise
        // from a built-in line. Pressing OK switches into offer mode (tag 2) and sets
        // offer_ad_opened. That flag is static, so the dialog is shown only until the user first
        // accepts it in this process.
        offer_ad = MyAlertDialog(c)
        if (TApplication.sys_params["offer_info"] != null) {
            offer_ad.setMessage(TApplication.sys_params.get("offer_info").toString())
        } else {
            offer_ad.setMessage("Предложить свою цену заказа для водителей")
        }
        offer_ad.setCancelable(false)
        offer_ad.setPositiveButton("OK") { dialog, id ->
            order_offer_panel.visibility = View.VISIBLE
            bt_start_order.text = "Предложить"
            bt_start_order.tag = 2 // предложение цены
            bt_order11.text = "Рассчитать"
            offer_ad_opened = true
        }

        bt_order11 = findViewById(R.id.bt_order11)
        // The button's label names the mode a tap switches to. "Предложить" enters offer mode,
        // showing the info dialog first if it was never accepted, and moves to the details tab.
        // The other label returns to calculation mode with tag 0.
        bt_order11.setOnClickListener(View.OnClickListener {
            if (bt_order11.text.toString() == "Предложить") {
                if (!offer_ad_opened) {
                    dlg = offer_ad.create()
                    dlg.setTitle("Информация")
                    dlg.setIcon(R.drawable.information)
                    dlg.show()
                }
                order_offer_panel.visibility = View.VISIBLE
                bt_start_order.text = "Предложить"
                bt_start_order.tag = 2 // предложение цены
                bt_order11.text = "Рассчитать"
                setOrderTab(1)
            } else {
                order_offer_panel.visibility = View.GONE
                bt_start_order.text = "Рассчитать"
                bt_start_order.tag = 0
                bt_order11.text = "Предложить"
            }
        })

        bt_start_order = findViewById<Button>(R.id.bt_calc)
        // The tag chooses the request: 2 sends the offered price through sendOrderOffer, and
        // anything else sends a calculation through sendOrder. An offer of "" or "0" is refused
        // with a message, and nothing is sent while order_tarif_city is empty.
        bt_start_order.setOnClickListener(View.OnClickListener {
            TApplication.hideSoftKeyboard(c as Activity?)
            // The wish text is read from the field on every send, so edits made after a
            // calculation go out with the next request.
            order_w = ifld3.text.toString()
            // Only bt_order5 confirms. A confirmation that failed must not turn this request
            // into one.
            order_accept = 0
            if (order_tarif_city.isNotEmpty()) {
                val w = bt_start_order.tag as Int
                if (w == 2) {
                    o_offer = order_offer.text.toString()
                    if (o_offer != "" && o_offer != "0" && o_offer.isNotEmpty()) {
                        CoroutineScope(Dispatchers.Main).launch {
                            sendOrderOffer()
                        }
                    } else {
                        TApplication.showmessage(c,"","Проверьте правильность цены!")
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        sendOrder()
                    }
                }
            } else TApplication.showmessage(c,"","Проверьте правильность городов в адресах!")
        })

        bt_order6 = findViewById<Button>(R.id.bt_order6)
        // Opens the client's order list and closes this screen.
        bt_order6.setOnClickListener(View.OnClickListener {
            finish()
            startActivity(Intent(c, TClientOrders::class.java))
        })

        val bt_order4 = findViewById<Button>(R.id.bt_order4)
        bt_order4.setOnClickListener(View.OnClickListener {
            // Returns from the result panel to the editable form, in calculation mode, without
            // clearing the addresses or the calculated values.
            new_order_panel2.visibility = View.VISIBLE
            new_order_panel3_2.visibility = View.GONE
            new_order_panel3_1.visibility = View.VISIBLE

            bt_start_order.text = "Рассчитать"
            bt_start_order.tag = 0
            bt_start_order.visibility = View.VISIBLE
            bt_order11.text = "Предложить"
            bt_order11.visibility = View.VISIBLE
            order_offer_panel.visibility = View.GONE
            bt_order_next.visibility = View.GONE
        })

        bt_order5 = findViewById<Button>(R.id.bt_order5)
        bt_order5.setOnClickListener(View.OnClickListener {
            // A confirmation needs a stored phone of at least 11 characters; otherwise the phone
            // dialog opens and nothing is sent. Setting order_accept to 1 turns sendOrder into a
            // confirmed order that reuses the price, distance and figures kept from the
            // calculation.
            if (TApplication.usrInfo.phone.length >= 11) {
                val w = bt_time.tag as Int
                time_now = w.toString()
                order_accept = 1
                CoroutineScope(Dispatchers.Main).launch {
                    sendOrder()
                }
            } else {
                TApplication.phoneDialog(c)
            }
        })

        val f_fields = arrayOf("name")
        val f_ids = intArrayOf(android.R.id.text1)


        // Both spinners show each map's "name" in text1 and, through MySimpleAdapter, leave out
        // the last entry of their list.
        val dataAdapter: MySimpleAdapter = MySimpleAdapter(c, TApplication.auto_params, android.R.layout.simple_spinner_item, f_fields, f_ids)

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        f_select3 = findViewById<Spinner>(R.id.spinner1)
        f_select3.setAdapter(dataAdapter)
        f_select3.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The key must be a String here, since it is cast rather than converted.
                aparam = TApplication.auto_params[position]["key"] as String
            }
            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        })

        // count is one less than the list size, so this selects the last list entry, the one the
        // adapter leaves out. Example: 4 parameters give count 3 and select index 3.
        f_select3.setSelection(dataAdapter.count)

        val f_fields2 = arrayOf("name")
        val f_ids2 = intArrayOf(android.R.id.text1)

        // Kept in a field because clearForm refreshes it.
        auto_types_adapter = MySimpleAdapter(c, TApplication.auto_types, android.R.layout.simple_spinner_item, f_fields2, f_ids2)
        auto_types_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        f_select2 = findViewById<Spinner>(R.id.spinner2)
        f_select2.setAdapter(auto_types_adapter);
        // The position indexes TApplication.auto_types, the same list the adapter wraps, so spinner
        // positions and list indexes match. A new type also resets the parameter spinner.
        f_select2.setOnItemSelectedListener(AtypeItemSelectedListener());

        val calendar = Calendar.getInstance()
        val d = calendar[Calendar.DAY_OF_MONTH]
        val m = calendar[Calendar.MONTH]
        val y = calendar[Calendar.YEAR]
        val h = calendar[Calendar.HOUR_OF_DAY]
        val i = calendar[Calendar.MINUTE]
        var out_s = ""
        // Calendar months start at 0, hence m + 1, and day and month are zero-padded: day 5 and
        // MONTH 2 give "05.03." followed by the year. order_h and order_m stay unpadded, so minute
        // 7 is sent as "7" while the button shows "07".
        if (d < 10) out_s += "0"
        out_s += "$d."
        if (m + 1 < 10) out_s += "0"
        out_s += m + 1
        out_s += "." + y
        order_date = out_s
        order_h = h.toString()
        order_m = "$i"
        val bt_datep = findViewById<Button>(R.id.bt_datep)
        bt_datep.text = out_s
        bt_datep.setOnClickListener(View.OnClickListener { v ->
            val fragment = DatePicker()
            fragment.setElement(R.id.bt_datep)
            // The date is parsed back from the button's own text, split on dots, and the month is
            // lowered by 1 to undo the + 1 above.
            val w = (v as Button).text.toString().split(Regex("\\.")).dropLastWhile { it.isEmpty() }.toTypedArray()
            fragment.setDate(w[0].toInt(), w[1].toInt() - 1, w[2].toInt())
            fragment.show(supportFragmentManager, "datePicker")
        })

        out_s = ""
        if (h < 10) out_s += "0"
        out_s += "$h:"
        if (i < 10) out_s += "0"
        out_s += "$i"
        val bt_timep = findViewById<Button>(R.id.bt_timep)
        bt_timep.text = out_s
        bt_timep.setOnClickListener(View.OnClickListener { v ->
            val fragment = TimePicker()
            fragment.setElement(R.id.bt_timep)
            // The time is parsed the same way, split on the colon into hour and minute.
            val w = (v as Button).text.toString().split(Regex(":")).dropLastWhile { it.isEmpty() }.toTypedArray()
            fragment.setTime(w[0].toInt(), w[1].toInt())
            fragment.show(supportFragmentManager, "datePicker")
        })

        formatter = NumberFormat.getNumberInstance()
        // initForm touches the bound views and auto_types_adapter, so it has to run after all the
        // findViewById calls.
        initForm()
    }
    /**
     * Every field is static: there is one form per process, rebound and reset by each onCreate,
     * which lets setAddrFld and repeatOrder be called without an activity reference.
     */
    companion object {
        lateinit var formatter: NumberFormat // разделитель разрядов
        /**
         * 0 asks the server for a calculation and 1 confirms the order; it is sent as accept.
         */
        var order_accept = 0
        var order_tarif_city = "0"
        lateinit var c: Context
        lateinit var order_date: String
        lateinit var order_h: String
        lateinit var order_m: String
        lateinit var order_w: String
        lateinit var atype: String
        lateinit var aparam: String
        /**
         * Set from bt_time's tag on confirmation: "1" means nearest and "0" means exact.
         */
        lateinit var time_now: String
        lateinit var dist: String
        lateinit var o_offer: String
        /**
         * price, dist, indists and inhours are filled from a calculation reply that carries
         * "price" and are sent back unchanged on confirmation. clearForm empties them.
         */
        lateinit var price: String
        lateinit var indists: String
        lateinit var inhours: String
        lateinit var pp_hours: ArrayList<Map<String, Any>>
        lateinit var pp_minutes: ArrayList<Map<String, Any>>
        lateinit var ad: MyAlertDialog
        var offer_ad_opened = false

        // объекты на панели 1
        lateinit var ifld1: TextView
        lateinit var ifld2: TextView
        lateinit var ifld4: TextView
        lateinit var ifld5: TextView
        lateinit var ifld6: TextView
        lateinit var rm_bt1: ImageButton
        lateinit var rm_bt2: ImageButton
        lateinit var rm_bt3: ImageButton
        lateinit var ifld4_p: LinearLayout
        lateinit var ifld5_p: LinearLayout
        lateinit var ifld6_p: LinearLayout
        lateinit var ifld3: EditText
        lateinit var f_select3: Spinner
        lateinit var f_select2: Spinner
        lateinit var auto_types_adapter: MySimpleAdapter

        lateinit var bt_order5: Button
        lateinit var bt_order6: Button
        private lateinit var bt_order11: Button // Предложить
        lateinit var bt_start_order: Button
        lateinit var bt_order_next: LinearLayout
        lateinit var buttons_tab1: RelativeLayout
        lateinit var buttons_tab2: LinearLayout
        lateinit var text_time_now: TextView
        lateinit var bt_time: Button
        lateinit var panel_timer: LinearLayout

        lateinit var bt_addr_plus_p: LinearLayout
        lateinit var bt_addr_plus_txt: TextView
        lateinit var ifld6_dot: ImageView
        lateinit var bt_addr_plus: ImageButton

        lateinit var addr_panel: LinearLayout
        lateinit var other_panel: LinearLayout
        lateinit var order_tab1: Button
        lateinit var order_tab2: Button
        lateinit var new_order_panel2: RelativeLayout
        lateinit var new_order_panel3_1: RelativeLayout
        lateinit var new_order_panel3_2: RelativeLayout
        lateinit var order_offer_panel: LinearLayout
        lateinit var order_offer: EditText
        lateinit var text_order3: TextView
        /**
         * Holds five Suggestion slots once onCreate has filled it; the requests read full and
         * point from each slot.
         */
        var order_addrses = ArrayList<Suggestion>()
        lateinit var dlg: AlertDialog
        lateinit var offer_ad: MyAlertDialog

        /**
         * Requires onCreate to have run, since it writes to the view fields. clearForm resets
         * order_accept to 0, so the request that follows is a calculation, not a confirmed order.
         * The two addresses go into their slots as well, since sendOrder sends the slots.
         */
        @JvmStatic
        fun repeatOrder(addr1: String, addr2: String, what: String, at: String, addr1Loc: String, addr2Loc: String) {
            new_order_panel2.visibility = View.VISIBLE
            clearForm()
            ifld1.text = addr1
            ifld1.tag = addr1Loc
            order_addrses[0].full = addr1
            order_addrses[0].point = addr1Loc
            ifld2.text = addr2
            ifld2.tag = addr2Loc
            order_addrses[1].full = addr2
            order_addrses[1].point = addr2Loc
            ifld3.setText(what)
            order_w = what
            val s = TApplication.auto_types.size
            for (i in 0 until s) {
                // Selects the first auto type whose key equals at. If none matches, the spinner
                // keeps its current selection. The spinner's listener runs only on its next
                // layout, after sendOrder has read atype, so atype is set here too.
                if (TApplication.auto_types[i]["key"] as String == at) {
                    f_select2.setSelection(i)
                    atype = at
                    break
                }
            }
            CoroutineScope(Dispatchers.Main).launch {
                sendOrder()
            }
        }

        /**
         * Index 0 shows the address panel and its buttons, and any other value shows the details
         * panel. The active tab gets the highlighted background and bold black text, the other a
         * plain background and grey normal text.
         */
        fun setOrderTab(idx: Int) {
            if (idx == 0) {
                buttons_tab1.visibility = View.VISIBLE
                buttons_tab2.visibility = View.GONE
                addr_panel.visibility = View.VISIBLE
                other_panel.visibility = View.GONE
                order_tab1.setBackgroundResource(R.drawable.bg_border_bottom_h)
                order_tab1.setTextColor(Color.parseColor("#000000"))
                order_tab1.setTypeface(order_tab1.typeface, Typeface.BOLD)
                order_tab2.setBackgroundResource(R.drawable.bg_border_bottom)
                order_tab2.setTextColor(Color.parseColor("#444444"))
                order_tab2.setTypeface(order_tab2.typeface, Typeface.NORMAL)
            } else {
                buttons_tab2.visibility = View.VISIBLE
                buttons_tab1.visibility = View.GONE
                addr_panel.visibility = View.GONE
                other_panel.visibility = View.VISIBLE
                order_tab2.setBackgroundResource(R.drawable.bg_border_bottom_h)
                order_tab2.setTextColor(Color.parseColor("#000000"))
                order_tab2.setTypeface(order_tab2.typeface, Typeface.BOLD)
                order_tab1.setBackgroundResource(R.drawable.bg_border_bottom)
                order_tab1.setTextColor(Color.parseColor("#444444"))
                order_tab1.setTypeface(order_tab1.typeface, Typeface.NORMAL)
            }
        }

        /**
         * The Suggestion is copied field by field, so a slot never shares the caller's object and
         * a later clear() on the slot leaves the caller's copy intact. order_tarif_city is
         * overwritten on every call, even for an unknown fld that fills no slot, so the last
         * address picked decides the tarif city.
         */
        fun setAddrFld(fld: String, otc: String, s: Suggestion) {
            order_tarif_city = otc
            val s2 = Suggestion()
            s2.addr = s.addr
            s2.full = s.full
            s2.city = s.city
            s2.place = s.place
            s2.ish = s.ish
            s2.istarget = s.istarget
            s2.point = s.point
            s2.region = s.region
            if (fld == "ifld1") {
                ifld1.text = s.full
                order_addrses[0] = s2
            }
            if (fld == "ifld2") {
                ifld2.text = s.full
                order_addrses[1] = s2
            }
            if (fld == "ifld4") {
                ifld4.text = s.full
                order_addrses[2] = s2
            }
            if (fld == "ifld5") {
                ifld5.text = s.full
                order_addrses[3] = s2
            }
            if (fld == "ifld6") {
                ifld6.text = s.full
                order_addrses[4] = s2
            }
        }
        /**
         * Resets the form and empties all five address slots; onCreate calls it on creation.
         */
        fun initForm() {
            clearForm()
            order_addrses[0].clear()
            order_addrses[1].clear()
            order_addrses[2].clear()
            order_addrses[3].clear()
            order_addrses[4].clear()
        }
        /**
         * Returns the form to calculation mode on the address tab. The offer and result panels and
         * the optional stop rows are hidden, accept goes back to 0, and the previous calculation's
         * price and distance are dropped, so a later confirmation cannot send stale figures.
         */
        fun clearForm() {
            order_offer_panel.visibility = View.GONE
            new_order_panel2.visibility = View.GONE
            new_order_panel3_1.visibility = View.VISIBLE
            new_order_panel3_2.visibility = View.GONE
            bt_order6.visibility = View.GONE // Просмотр моих заказов
            text_order3.text = ""

            bt_order11.text = "Предложить"
            bt_start_order.text = "Рассчитать"
            bt_start_order.visibility = View.VISIBLE
            bt_order11.visibility = View.VISIBLE
            bt_order_next.visibility = View.GONE

            bt_addr_plus_p.visibility = View.VISIBLE
            ifld4_p.visibility = View.GONE
            ifld5_p.visibility = View.GONE
            ifld6_p.visibility = View.GONE
            ifld6_dot.visibility = View.VISIBLE
            o_offer = "0" // предложение цены
            order_accept = 0
            order_addrses[0].clear()
            order_addrses[1].clear()
            order_addrses[2].clear()
            order_addrses[3].clear()
            order_addrses[4].clear()
            price = ""
            dist = ""
            indists = ""
            inhours = ""
            auto_types_adapter.notifyDataSetChanged()
            new_order_panel2.visibility = View.VISIBLE
            bt_start_order.tag = 0
            setOrderTab(0)
        }
		// расчет цены и оформление заказа
		suspend fun sendOrder() {
			// The loader is shown before the request and hidden once NetW.getReq returns, whatever
			// the reply.
			TApplication.showLoader(c)
			// The first entry is the path, the second the method, and the rest are key=value
			// pairs. atype and aparam go as "0" until a spinner or repeatOrder sets them.
			val ss = arrayOf(
				"/orders/add",
				"post",
				"uid=" + TApplication.usrInfo.uid,
				"otc=$order_tarif_city",
				"order_w=$order_w",
				"dtime=$order_date",
				"order_m=$order_m",
				"order_h=$order_h",
				"atype=$atype",
				"aparam=$aparam",
				"ofrom=" + order_addrses[0].full,
				"oto=" + order_addrses[1].full,
				"addr3=" + order_addrses[2].full,
				"addr4=" + order_addrses[3].full,
				"addr5=" + order_addrses[4].full,
				"oto_coord=" + order_addrses[1].point,
				"addr3_coord=" + order_addrses[2].point,
				"addr4_coord=" + order_addrses[3].point,
				"addr5_coord=" + order_addrses[4].point,
				"ofrom_coord=" + order_addrses[0].point,
				"price=$price",
				"o_dist=$dist",
				"accept=$order_accept",
				"time_now=$time_now",
				"inhours=$inhours",
				"indists=$indists"
			)
			val s = NetW.getReq(*ss)
			TApplication.hideLoader()
			// An empty reply or "ERR" ends here without any message.
			if (s.isNotEmpty() && s != "ERR") {
				try {
					val jObject = JSONObject(s)
					val res = jObject.getString("res")
					// descr is read before res is tested, so any reply without descr goes to the
					// error message below even when res is OK.
					val descr = jObject.getString("descr")
					if (res == "OK") {
						new_order_panel3_2.visibility = View.VISIBLE
						new_order_panel3_1.visibility = View.GONE
						val action = jObject.getString("action")
						val data = jObject.getString("data")
						val accept = if (jObject.has("accept")) jObject.getInt("accept") else 0
						val p = URLImageParser(text_order3, c)
						// data is HTML, and its images are loaded into text_order3 through
						// URLImageParser.
						@Suppress("DEPRECATION") val htmlSpan = Html.fromHtml(data, p, null)
						text_order3.text = htmlSpan
						bt_start_order.visibility = View.GONE
						bt_order11.visibility = View.GONE
						// A "calc" action keeps the next-step row for confirming or going back.
						// Any other action means the order was placed, so only the order-list
						// button is offered.
						if (action == "calc") {
							bt_order_next.visibility = View.VISIBLE
							// accept defaults to 0 when the reply lacks it, which keeps the
							// confirm button hidden.
							if (accept == 1) bt_order5.visibility = View.VISIBLE
							else bt_order5.visibility = View.GONE
							// The figures are kept only when the reply has "price"; otherwise the
							// previous ones stay. o_dist, indists and inhours must then all be
							// present, or parsing fails.
							if (jObject.has("price")) {
								price = jObject.getString("price")
								dist = jObject.getString("o_dist")
								indists = jObject.getString("indists")
								inhours = jObject.getString("inhours")
							}
						} else {
							bt_order6.visibility = View.VISIBLE
							bt_order_next.visibility = View.GONE
						}
						// Only successful replies store the five slots in the address history.
						TApplication.setAddrsHist(c, order_addrses)
					} else {
						TApplication.showmessage(c,"",descr)
					}
				} catch (e: JSONException) {
					// Malformed JSON or a missing key ends here with a generic error message.
					TApplication.showmessage(c,"","Ошибка!")
				}
			}
		}
        // отправка предложения цены заказа
        suspend fun sendOrderOffer() {
            TApplication.showLoader(c)
            // Sends the same addresses and options as sendOrder, plus price_offer, but inhours and
            // indists are sent as 0 and time_now is left out.
            val ss = arrayOf(
                "/orders/offer",
                "post",
                "uid=" + TApplication.usrInfo.uid,
                "otc=$order_tarif_city",
                "ofrom=" + order_addrses[0].full,
                "oto=" + order_addrses[1].full,
                "addr3=" + order_addrses[2].full,
                "addr4=" + order_addrses[3].full,
                "addr5=" + order_addrses[4].full,
                "oto_coord=" + order_addrses[1].point,
                "addr3_coord=" + order_addrses[2].point,
                "addr4_coord=" + order_addrses[3].point,
                "addr5_coord=" + order_addrses[4].point,
                "ofrom_coord=" + order_addrses[0].point,
                "price_offer=$o_offer",
                "order_w=$order_w",
                "dtime=$order_date",
                "order_m=$order_m",
                "order_h=$order_h",
                "atype=$atype",
                "aparam=$aparam",
                "price=$price",
                "o_dist=$dist",
                "accept=$order_accept",
                "inhours=0",
                "indists=0"
            )
            val s = NetW.getReq(*ss)
            TApplication.hideLoader()
            if (s.isNotEmpty() && s != "ERR") {
                try {
                    val jObject = JSONObject(s)
                    val res = jObject.getString("res")
                    // Success always ends the flow here, with the order-list button shown and no
                    // confirm step. descr is read only when res is not OK.
                    if (res == "OK") {
                        new_order_panel3_2.visibility = View.VISIBLE
                        new_order_panel3_1.visibility = View.GONE
                        val data = jObject.getString("data")
                        val p = URLImageParser(text_order3, c)
                        @Suppress("DEPRECATION") val htmlSpan = Html.fromHtml(data, p, null)
                        text_order3.text = htmlSpan
                        bt_start_order.visibility = View.GONE
                        bt_order11.visibility = View.GONE
                        bt_order6.visibility = View.VISIBLE // Просмотр моих заказов
                        bt_order_next.visibility = View.GONE
                    } else {
                        TApplication.showmessage(c,"",jObject.getString("descr"))
                    }
                } catch (e: JSONException) {
                    TApplication.showmessage(c,"","Ошибка!")
                }
            }
        }
        // последний элемент данных в выпадающем списке не показывается
        class MySimpleAdapter(context: Context?, data: ArrayList<Map<String, Any>>, resource: Int, from: Array<String>, to: IntArray?) :
            SimpleAdapter(context, data, resource, from, to) {
            var dcount: Int = data.size

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return super.getView(position, convertView, parent)
            }

            override fun getCount(): Int {
                val count = super.getCount()
                // Hides the last entry: 5 entries report 4, while an empty list stays at 0.
                return if (count > 0) count - 1 else count
            }
        }
    }
}
