/*
 * Shows and edits the signed-in user's profile in one tab. onCreateView inflates the layout and
 * stores every view, the list data and its adapter in companion-object fields. It then fills the
 * views from the cached TApplication.usrInfo through setProfileInfo and calls refreshProfile,
 * which launches getProfile. getProfile fetches fresh data with NetW.getReq, writes it back into
 * usrInfo, pushes car data to TPtab2 and rebuilds the settings rows. The avatar click starts
 * TProfile.imagePicker, and the ad2 dialog uploads the chosen photo through setProfile1. The
 * companion functions dereference those fields with !! or lateinit, so onCreateView must have run
 * before any of them is called.
 */
package ru.brivatec.ui.profile

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.facebook.shimmer.ShimmerFrameLayout
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

import it.gmariotti.cardslib.library.internal.Card
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter

import java.text.NumberFormat
import java.util.ArrayList
import java.util.HashMap

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import ru.brivatec.MainActivity
import ru.brivatec.MainFilterPage
import ru.brivatec.MyAlertDialog
import ru.brivatec.R
import ru.brivatec.TApplication
import ru.brivatec.TInetBrowser
import ru.brivatec.mySwipeRefreshLayout
import ru.brivatec.utils.NetW

/**
 * Pull-to-refresh through onRefresh and the menu item both lead to the same refreshProfile call.
 */
class TPtab1 : Fragment(), mySwipeRefreshLayout.OnRefreshListener  {
    /**
     * Set in onCreateView by casting TProfile.c, so the cast throws ClassCastException if
     * TProfile.c is not an Activity.
     */
    var inst: Activity? = null
    protected var imageLoader = ImageLoader.getInstance()
    override fun onRefresh() {
        refreshProfile()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The menu appears only because onCreateView calls setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.profile1_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The action_settings item reloads the profile from the server instead of opening
            // another screen.
            refreshProfile()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The order matters: all companion view fields are bound before setProfileInfo and
     * refreshProfile run, because both dereference those fields with !!.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout file for this fragment
        v = inflater.inflate(R.layout.ptb1, container, false)
        // Stored in the companion so the static functions can use it later for showmessage and
        // dialogs.
        c = v.context
        inst = TProfile.c as Activity
        setHasOptionsMenu(true)
        // One placeholder drawable covers loading, empty URI and failure. RGB_565 stores 2 bytes
        // per pixel instead of 4 for ARGB_8888.
        options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.profile_picture_blank_square)
                .showImageForEmptyUri(R.drawable.profile_picture_blank_square)
                .showImageOnFail(R.drawable.profile_picture_blank_square)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()
        d_status = v.findViewById(R.id.d_status)
        city_name = v.findViewById(R.id.city_name)
        d_phone = v.findViewById(R.id.d_phone)
        d_balance = v.findViewById(R.id.d_balance)
        d_bonuses = v.findViewById(R.id.d_bonuses)
        d_bonuses_help = v.findViewById(R.id.d_bonuses_help)
        d_rate = v.findViewById(R.id.d_rate)
        d_tax = v.findViewById(R.id.d_tax)
        profile_ava = v.findViewById(R.id.profile_ava)
        u_name = v.findViewById(R.id.u_name)
        ext_panel1 = v.findViewById(R.id.ext_panel1)
        profile_pn2 = v.findViewById(R.id.profile_pn2)
        shimmer_container = v.findViewById(R.id.shimmer_view_container)
        // Clears any previous capture URI and sets the image id before opening the picker, so the
        // picker's result handling starts from this state.
        profile_ava.setOnClickListener {
            TProfile.mImageCaptureUri = Uri.EMPTY
            TProfile.mImageId = 3
            TProfile.imagePicker.choosePicture(true)
        }
        v.findViewById<Button>(R.id.bt_balance_add).setOnClickListener {
            val intent = Intent(c, TInetBrowser::class.java)
            // The token is added with "?", so the payment URL must not already contain a query
            // string.
            intent.putExtra("url", TApplication.gv_payment_url + "?tkn=" + TApplication.app_token)
            c.startActivity(intent)
        }
        // The bonus value and its help icon show the same message. sys_params!! throws if the
        // parameters have not been loaded.
        d_bonuses!!.setOnClickListener(View.OnClickListener {
            TApplication.showmessage(c, "", "Бонусами можно оплатить заказ." +
                    "\nМинимальная сумма для списания " + TApplication.sys_params!!["client_min_bonus"].toString() + " бонусов.")
        })
        d_bonuses_help!!.setOnClickListener(View.OnClickListener {
            TApplication.showmessage(c, "", "Бонусами можно оплатить заказ." +
                    "\nМинимальная сумма для списания " + TApplication.sys_params!!["client_min_bonus"].toString() + " бонусов.")
        })
        v.findViewById<Button>(R.id.city_bt).setOnClickListener {
            val intent = Intent(c, MainFilterPage::class.java)
            // The extra tells MainFilterPage that it was opened from the profile.
            intent.putExtra("from_profile", 1)
            startActivity(intent)
        }
        // The dialog builder is made once per view creation. The positive button uploads the photo
        // on the main dispatcher, and saveDlg turns this builder into a visible dialog.
        ad2 = MyAlertDialog(c)
        ad2!!.setMessage("Сохранить в профиле добавленное фото?")
        ad2!!.setPositiveButton("Да") { dialog, which -> CoroutineScope(Dispatchers.Main).launch{setProfile1()} }

        val lv = v.findViewById<ListView>(R.id.list_sett)
        sdata = ArrayList<HashMap<String, Any>>()
        val from = arrayOf("sett_name", "sett_value")
        val to = intArrayOf(R.id.sett_name, R.id.sett_value)
        // The adapter and the companion hold the same sdata list, so later clear/add calls
        // followed by notifyDataSetChanged update the list in place.
        sAdapter = MySimpleAdapter(c, sdata, R.layout.sett_list_item, from, to)
        lv.adapter = sAdapter
        lv.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        // Hidden until setProfileInfo decides from the user's mode whether the driver panel is
        // shown.
        ext_panel1!!.visibility = View.GONE
        profile_pn2.setVisibility(View.VISIBLE)
        // Placeholder rows for drivers, shown until getProfile replaces them with server values.
        // The second row is added only when city_usegrid is "1".
        if (TApplication.auth_mode == "driver") {
            var m: HashMap<String, Any>
            m = HashMap()
            m.put("sett_name", "Приоритет")
            m.put("sett_value", "Не активен")
            m.put("more", 1)
            m.put("sett_id", "pri_status")
            sdata!!.add(m)
            if (TApplication.city_usegrid == "1") {
                m = HashMap()
                m.put("sett_name", "Объявление индивидуальных заказов")
                m.put("sett_value", "Не активно")
                m.put("more", 1)
                m.put("sett_id", "advcard_status")
                sdata!!.add(m)
            }
            sAdapter!!.notifyDataSetChanged()
        }
        formatter = NumberFormat.getNumberInstance()
        formatter = NumberFormat.getNumberInstance()
        d_phone!!.text = TApplication.usrInfo.phone
        // Uses the car photo when present and otherwise the driver photo. For example, an empty
        // car_photo picks d_photo. drvdata!! throws for any user whose drvdata is null.
        val ph: String =
            if (TApplication.usrInfo.drvdata!!.car_photo.length > 0) TApplication.usrInfo.drvdata!!.car_photo else TApplication.usrInfo.drvdata!!.d_photo
        car_photo = ph
        // Started here and stopped by getProfile once the request returns.
        shimmer_container!!.showShimmer(true)

        // Cached values are shown at once, and the asynchronous refresh overwrites them later.
        setProfileInfo()
        refreshProfile()


        return v
    }

    /**
     * getView reads "more" and "sett_id" from the companion sdata, not from the data argument, so
     * both must be the same list.
     */
    inner class MySimpleAdapter(
            context: Context?,
            data: ArrayList<HashMap<String, Any>>?,
            resource: Int,
            from: Array<String>,
            to: IntArray?
    ) :
            SimpleAdapter(context, data, resource, from, to) {
        /**
         * Size taken once at construction; it does not follow later changes to the list.
         */
        var dcount = 0
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getView(position, convertView, parent)
            // Rows store "more" as the Int 1 or 0. A value that is not numeric would throw
            // NumberFormatException.
            val more = sdata!![position]["more"].toString().toInt()
            val pn = v.findViewById<RelativeLayout>(R.id.pn_more)
            val b1 = v.findViewById<ImageButton>(R.id.sett_next)
            if (more == 1) pn.visibility = View.VISIBLE else pn.visibility = View.GONE
            // The position is stored as a tag because row views are recycled, and the listener
            // reads the current tag when clicked.
            b1.setTag(position)
            b1.setOnClickListener(View.OnClickListener { v ->
                val p = v.tag as Int
                val id = sdata!![p]["sett_id"].toString()
                // Routes by row id: pri_status opens tab 2, and the status ids open tab 3 and
                // refresh TPadvStatus. Any other id does nothing.
                if (id == "pri_status") {
                    TProfile.mTabHost.setCurrentTab(2)
                }
                if (id == "adv_status") {
                    TProfile.mTabHost.setCurrentTab(3)
                    TPadvStatus.refreshStatus()
                }
                if (id == "advcard_status") {
                    TProfile.mTabHost.setCurrentTab(3)
                    TPadvStatus.refreshStatus()
                }
            })
            return v
        }

        init {
            // A null list leaves dcount at 0.
            if (data != null) dcount = data.size
        }
    }

    /**
     * All state is static, so only one bound view exists at a time, and a new onCreateView
     * replaces the references the functions use.
     */
    companion object {
        lateinit var v: View
        lateinit var c: Context
        var swipeLayout: mySwipeRefreshLayout? = null
        var adapter: SimpleAdapter? = null
        var cards: ArrayList<Card> = ArrayList()
        var mCardArrayAdapter: CardGridArrayAdapter? = null
        var shimmer_container: ShimmerFrameLayout? = null
        var d_status: TextView? = null
        var city_name: TextView? = null
        var d_phone: TextView? = null
        var d_balance: TextView? = null
        var d_bonuses: TextView? = null
        var d_bonuses_help: TextView? = null
        var d_rate: TextView? = null
        var d_tax: TextView? = null
        lateinit var profile_ava: ImageView
        lateinit var profile_pn2: RelativeLayout
        var u_name: TextView? = null
        var ext_panel1: RelativeLayout? = null
        var rate_panel: LinearLayout? = null
        var options: DisplayImageOptions? = null
        var sdata: ArrayList<HashMap<String, Any>>? = null
        var sAdapter: MySimpleAdapter? = null
        var dlg: AlertDialog? = null
        var ad2: MyAlertDialog? = null
        var m: HashMap<String, Any>? = null
        var formatter: NumberFormat? = null
        var car_photo: String = ""
        var pdialog: ProgressDialog? = null
        var hm: Map<String, Any>? = null
        var ad: MyAlertDialog? = null
        /**
         * Each call creates a new AlertDialog from the shared ad2 builder, which must have been
         * set in onCreateView.
         */
        fun saveDlg() {
            dlg = ad2!!.create()
            dlg!!.setTitle("Подтверждение действия")
            dlg!!.show()
        }

        /**
         * Builds one check-marked line per role. With mode_drv and mode_ldr both true, the text
         * has three lines; with neither, it has one.
         */
        fun setProfileInfo() {
            var s: String? = ""
            if (TApplication.usrInfo.mode_drv) s =
                "\u2714 Клиент\n\u2714 Водитель"  else s =
                "\u2714 Клиент"
            if (TApplication.usrInfo.mode_ldr) s += "\n\u2714 Грузчик"
            d_status!!.text = s
            city_name!!.text = TApplication.f_city_name
            d_phone!!.text = TApplication.usrInfo.phone
            d_bonuses!!.text = TApplication.usrInfo.bonuses + " Б"
            d_balance!!.text = TApplication.usrInfo.balance + " ₽"
            u_name!!.text = TApplication.usrInfo.name
            // The rate and tax panel appears only when both the app mode is "driver" and the user
            // has driver mode.
            if (TApplication.auth_mode == "driver" && TApplication.usrInfo.mode_drv) {
                ext_panel1!!.visibility = View.VISIBLE
                d_rate!!.text = TApplication.usrInfo.drvdata!!.rate
                d_tax!!.text = TApplication.usrInfo.drvdata!!.tax + " %"
            } else ext_panel1!!.visibility = View.GONE
            if (car_photo.length > 0) {
                // The "&wh=" suffix is appended directly, so car_photo is expected to already
                // carry a query string.
                ImageLoader.getInstance().displayImage(car_photo + "&wh=", profile_ava, options)
            } else {
                // An empty URI makes the loader show the showImageForEmptyUri placeholder.
                ImageLoader.getInstance().displayImage("", profile_ava, options)
            }
        }
        /**
         * Uploads the picked photo. The mode is "car" if the user already has a car photo and
         * "drv" otherwise, and the local path loses its "file:" prefix, so "file:/a/b.jpg" becomes
         * "/a/b.jpg".
         */
        suspend fun setProfile1() {
            val ss = arrayOfNulls<String>(4)
            ss[0] = "/app/profilephoto"
            ss[1] = "uid=" + TApplication.usrInfo.uid
            var photo_mode: String? = if (TApplication.usrInfo.drvdata!!.car_photo.length > 0) "car" else "drv"
            ss[2] = "mode=" + photo_mode
            val uploadFile = car_photo.replace("file:", "")
            ss[3] = "[f]fls=$uploadFile"
            shimmer_container!!.showShimmer(true)
            // requireNoNulls would throw if any of the four slots were unset; all four are filled
            // above.
            var res = NetW.getReqJF(*ss.requireNoNulls())
            // The shimmer is stopped whatever the outcome, including an empty or "ERR" response.
            shimmer_container!!.stopShimmer()
            shimmer_container!!.hideShimmer()
            // An empty response or "ERR" is dropped without any message.
            if (res.length > 0 && res != "ERR") {
                try {
                    val dataJsonObj = JSONObject(res)
                    res = dataJsonObj.getString("res")
                    val descr = dataJsonObj.getString("descr")
                    if (res == "OK") {
                        // The returned URL replaces car_photo and is shown in MainActivity's
                        // avatar, not in this tab's profile_ava.
                        car_photo = dataJsonObj.getString("photo")
                        ImageLoader.getInstance().displayImage(car_photo + "&wh=", MainActivity.profile_ava, MainActivity.options)
                    }
                    else{
                        // Shows the server's descr.
                        TApplication.showmessage(c, "", descr)
                    }

                } catch (e: JSONException) {
                    // Malformed JSON or a missing "res" or "descr" key ends here, even when the
                    // upload succeeded.
                    TApplication.showmessage(c, "", "Ошибка!")
                }
            }
        }

        /**
         * Reloads the profile for the current uid, location and auth mode, then updates the shared
         * user data, this tab and TPtab2.
         */
        suspend fun getProfile() {
            shimmer_container!!.showShimmer(true)
            val param = arrayOfNulls<String>(5)
            param[0] = "/app/profile"
            param[1] = "post"
            param[2] = "uid=" + TApplication.usrInfo.uid
            param[3] = "loc=" + TApplication.gv_location
            param[4] = "amode=" + TApplication.auth_mode
            var res = NetW.getReq(*param.requireNoNulls())
            shimmer_container!!.stopShimmer()
            shimmer_container!!.hideShimmer()
            // An empty response or "ERR" leaves the cached data and the views unchanged, with no
            // message.
            if (res.length > 0 && res != "ERR") {
                try {
                    val dataJsonObj = JSONObject(res)
                    res = dataJsonObj.getString("res")
                    val descr = dataJsonObj.getString("descr")
                    if (res == "OK") {
                        val amode = dataJsonObj.getString("amode")
                        val usrinfo = dataJsonObj.getJSONObject("usrinfo")
                        TApplication.usrInfo.phone = usrinfo.getString("phone")
                        TApplication.usrInfo.name = usrinfo.getString("name")
                        TApplication.usrInfo.balance = usrinfo.getString("c_balance")
                        TApplication.usrInfo.bonuses = usrinfo.getString("c_bonuses")
                        TApplication.usrInfo.mode_drv = usrinfo.getBoolean("m_drv")
                        TApplication.usrInfo.mode_ldr = usrinfo.getBoolean("m_ldr")
                        TApplication.usrInfo.mode_ul = usrinfo.getBoolean("m_ul")
                        TApplication.usrInfo.drvdata!!.rate = usrinfo.getString("d_rate")
                        TApplication.usrInfo.drvdata!!.tax = usrinfo.getString("d_tax")
                        TApplication.usrInfo.drvdata!!.advcard_status = usrinfo.getString("advcard_status")
                        // An empty status from the server becomes the default inactive text, so
                        // the row never shows a blank value.
                        if (TApplication.usrInfo.drvdata!!.advcard_status.length == 0) TApplication.usrInfo.drvdata!!.advcard_status =
                            "Не активно"
                        TApplication.usrInfo.drvdata!!.d_atype = usrinfo.getString("d_atype")
                        TApplication.usrInfo.drvdata!!.vip = usrinfo.getString("vip")
                        TApplication.usrInfo.drvdata!!.vip_dt = usrinfo.getString("vip_dt")
                        TApplication.usrInfo.drvdata!!.car_photo = usrinfo.getString("car_photo")
                        TApplication.usrInfo.drvdata!!.d_photo = usrinfo.getString("d_photo")
                        // Uses the same car-then-driver photo fallback as onCreateView.
                        car_photo =
                            if (TApplication.usrInfo.drvdata!!.car_photo.length > 0) TApplication.usrInfo.drvdata!!.car_photo else TApplication.usrInfo.drvdata!!.d_photo
                        // Writes into TPtab2's companion state, so TPtab2 must already be
                        // initialised; carsparams!! below also relies on this.
                        TPtab2.car_photo = TApplication.usrInfo.drvdata!!.car_photo
                        TPtab2.setAtype(TApplication.usrInfo.drvdata!!.d_atype)
                        setProfileInfo()
                        // Only drivers get their car parameters and settings rows rebuilt. Other
                        // users keep whatever rows are already in sdata.
                        if (TApplication.auth_mode == "driver") {
                            TPtab2.carsparams!!.clear()
                            val cparams = dataJsonObj.getJSONArray("cparams")
                            // Each server entry becomes a map with the keys id, name and value,
                            // replacing the previous contents of carsparams.
                            for (i in 0 until cparams.length()) {
                                val carjo = cparams.getJSONObject(i)
                                val c_id = carjo.getString("id")
                                val c_name = carjo.getString("name")
                                val c_vl = carjo.getString("vl")
                                val cp: MutableMap<String, Any> = HashMap()
                                cp["id"] = c_id
                                cp["name"] = c_name
                                cp["value"] = c_vl
                                TPtab2.carsparams!!.add(cp)
                            }
                            TPtab2.setCarParams()
                            sdata!!.clear()
                            var m: HashMap<String, Any> = HashMap()
                            m.put("sett_name", "Приоритет")
                            m.put("sett_value", TApplication.usrInfo.drvdata!!.vip_dt)
                            // The arrow to the priority tab appears only when vip is "0". For
                            // example, vip "0" gives more=1 and vip "1" gives more=0.
                            m.put("more", if (TApplication.usrInfo.drvdata!!.vip == "0") 1 else 0)
                            m.put("sett_id", "pri_status")
                            sdata!!.add(m)
                            if (TApplication.city_usegrid == "1") {
                                m = HashMap()
                                m.put("sett_name", "Объявление индивидуальных заказов")
                                m.put("sett_value", TApplication.usrInfo.drvdata!!.advcard_status ?: "")
                                m.put("more", 1)
                                m.put("sett_id", "advcard_status")
                                sdata!!.add(m)
                            }
                            sAdapter!!.notifyDataSetChanged()
                        }
                    } else {
                        // On a response that is not OK, the raw res value is shown as the message.
                        TApplication.showmessage(c, "", res)
                    }
                } catch (e: JSONException) {
                    // A missing key anywhere in usrinfo or cparams aborts the update partway,
                    // after some usrInfo fields have already been written.
                    TApplication.showmessage(c, "", "Ошибка!")
                }
            }
        }
        @JvmStatic
        fun refreshProfile() {
            CoroutineScope(Dispatchers.Main).launch{getProfile()}
        }
    }
}
