/*
 * Shows a user's profile screen inside a tab: status lines, city, phone, balance, bonuses, driver
 * rate and tax, legal-entity details, an avatar or car photo, and a list of driver settings.
 * onCreateView inflates the layout and stores every view in companion fields, fills them from
 * TApplication.usrInfo, and then starts a refresh. refreshProfile launches getProfile on the main
 * dispatcher. getProfile fetches "/app/profile", copies the JSON into usrInfo and TPtab2, and
 * redraws through setProfileInfo. Because the views live in the companion, onCreateView must have
 * run before any companion function is called, or the lateinit and !! accesses throw.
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
import ru.brivatec.UrikPayment
import ru.brivatec.mySwipeRefreshLayout
import ru.brivatec.utils.NetW

/**
 * Implements the swipe listener so that a pull gesture re-requests the profile; all view
 * references and list data are kept in the companion object and shared with static callers.
 */
class TPtab1_OLD : Fragment(), mySwipeRefreshLayout.OnRefreshListener  {
    protected var imageLoader = ImageLoader.getInstance()
    /**
     * Holds the host activity taken from TProfile.c when the view is created.
     */
    var inst: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

         // The inflated root and its context are stored statically so that companion functions
         // such as setProfile1 and getProfile can show messages through c.
         v = inflater.inflate(R.layout.ptb1, container, false)
         c = v.context
        // This cast throws ClassCastException if TProfile.c holds a context that is not an
        // Activity.
        inst = TProfile.c as Activity
         setHasOptionsMenu(true)

          // The same blank-square drawable is used while loading, for an empty URI and on failure,
          // so setProfileInfo can pass "" and still get a placeholder avatar. Images are cached in
          // memory and on disk and decoded as RGB_565.
          options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.profile_picture_blank_square)
                .showImageForEmptyUri(R.drawable.profile_picture_blank_square)
                .showImageOnFail(R.drawable.profile_picture_blank_square)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()

         d_status = v.findViewById<TextView>(R.id.d_status)
         city_name = v.findViewById<TextView>(R.id.city_name)
         d_phone = v.findViewById<TextView>(R.id.d_phone);
         d_balance = v.findViewById<TextView>(R.id.d_balance)
         d_bonuses = v.findViewById<TextView>(R.id.d_bonuses)
         d_bonuses_help = v.findViewById<TextView>(R.id.d_bonuses_help)
         d_rate = v.findViewById<TextView>(R.id.d_rate)
         d_tax = v.findViewById<TextView>(R.id.d_tax)

        c_name = v.findViewById<TextView>(R.id.c_name)
        c_inn = v.findViewById<TextView>(R.id.c_inn)
        c_bik = v.findViewById<TextView>(R.id.c_bik)
        c_kpp = v.findViewById<TextView>(R.id.c_kpp)
        c_racc = v.findViewById<TextView>(R.id.c_racc)
        c_uraddr = v.findViewById<TextView>(R.id.c_uaddr)
        c_email = v.findViewById<TextView>(R.id.c_email)

         profile_ava = v.findViewById<ImageView>(R.id.profile_ava)
         u_name =v.findViewById<TextView>(R.id.u_name)

        c_panel = v.findViewById<RelativeLayout>(R.id.c_panel)
        ext_panel1 = v.findViewById<RelativeLayout>(R.id.ext_panel1)
        profile_pn2 = v.findViewById<RelativeLayout>(R.id.profile_pn2)

      shimmer_container = v.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
        swipeLayout = v.findViewById<mySwipeRefreshLayout>(R.id.swipeRefresh)
        // Registers this fragment's onRefresh, which runs refreshProfile; getProfile later clears
        // isRefreshing whatever the server answers.
        swipeLayout!!.setOnRefreshListener(this)

        // Tapping the avatar resets TProfile's capture URI and image id before choosePicture runs,
        // so the picker starts with those two TProfile fields already set.
        profile_ava.setOnClickListener{
            TProfile.mImageCaptureUri = Uri.EMPTY
            TProfile.mImageId =3
            TProfile.imagePicker.choosePicture(true)


        }

        v.findViewById<Button>(R.id.bt_balance_add).setOnClickListener {
            val intent = Intent(c, TInetBrowser::class.java)
            // The payment page URL is gv_payment_url with the app token added as the tkn query
            // parameter, and it is handed to TInetBrowser under the "url" extra.
            intent.putExtra("url", TApplication.gv_payment_url +"?tkn=" +TApplication.app_token)
            c.startActivity(intent)
        }
        bt_schet_add = v.findViewById<Button>(R.id.bt_schet_add)
        bt_schet_add!!.setOnClickListener {
            TApplication.showForm(c, UrikPayment::class.java)
        }

        // The bonus value and its help label both show the same text; the minimum is read from
        // sys_params under "client_min_bonus" each time the user taps.
        d_bonuses!!.setOnClickListener {
            TApplication.showmessage(c, "", "Бонусами можно оплатить заказ.\nМинимальная сумма для списания " +
                    TApplication.sys_params.get("client_min_bonus") +" бонусов.")

        }

        d_bonuses_help!!.setOnClickListener {
            TApplication.showmessage(c, "", "Бонусами можно оплатить заказ.\nМинимальная сумма для списания " +
                    TApplication.sys_params.get("client_min_bonus") +" бонусов.")

        }

        v.findViewById<Button>(R.id.city_bt).setOnClickListener {
            val  intent = Intent(c, MainFilterPage::class.java)
            // The "from_profile" extra, set to 1, tells MainFilterPage where it was opened from;
            // the activity is started from the fragment.
            intent.putExtra("from_profile", 1)
            this.startActivity(intent)
        }

        // The confirmation dialog is built once here and shown later through saveDlg. Its "Да"
        // button launches setProfile1 in a main-thread coroutine to upload the photo held in
        // car_photo.
        ad2 = MyAlertDialog(c)
        ad2!!.setMessage("Сохранить в профиле добавленное фото?")
        ad2!!.setPositiveButton("Да") { dialog, which ->
            CoroutineScope(Dispatchers.Main).launch {
                setProfile1()
            }
        }

        val lv = v.findViewById<ListView>(R.id.list_sett)
        // sdata is the backing list for the settings ListView. It is created empty here and filled
        // with placeholder driver rows below, then replaced with server values in getProfile.
        sdata = java.util.ArrayList()

        var from = arrayOf("sett_name", "sett_value")
        var to = intArrayOf(R.id.sett_name, R.id.sett_value)

        sAdapter  = MySimpleAdapter(c, sdata, R.layout.sett_list_item, from, to)
        lv.adapter = sAdapter
        lv.choiceMode = ListView.CHOICE_MODE_SINGLE

        // These panels start hidden, or shown for profile_pn2, and setProfileInfo decides their
        // final visibility from auth_mode and the usrInfo mode flags.
        ext_panel1!!.visibility = View.GONE
        profile_pn2.visibility = View.VISIBLE
        bt_schet_add!!.visibility = View.GONE
        c_panel!!.visibility = View.GONE

        // Driver mode gets two placeholder rows, priority and car advertising, each with more=1 so
        // the arrow panel is visible until the server data arrives.
        if (TApplication.auth_mode=="driver") {
            var m = HashMap<String, Any>()
            m.put("sett_name", "Приоритет")
            m.put("sett_value", "не активен")
            m.put("more",  1)
            m.put("sett_id", "pri_status")
            sdata!!.add(m)

            var m1 = HashMap<String, Any>()
            m1.put("sett_name", "Реклама на авто")
            m1.put("sett_value", "не активна")
            m1.put("more", 1)
            m1.put("sett_id", "adv_status")
            sdata!!.add(m1)

            sAdapter!!.notifyDataSetChanged()

        }

        formatter = NumberFormat.getNumberInstance()
        formatter = NumberFormat.getNumberInstance()

        d_phone!!.setText(TApplication.usrInfo.phone)

        // A car photo takes priority over the driver photo; if both are empty, car_photo stays ""
        // and the placeholder image is shown.
        if (TApplication.usrInfo.drvdata.car_photo.length > 0 ) {
            car_photo = TApplication.usrInfo.drvdata.car_photo
        } else car_photo = TApplication.usrInfo.drvdata.d_photo

        // Cached usrInfo is drawn first under a shimmer, and then refreshProfile replaces it with
        // fresh server data.
        shimmer_container!!.showShimmer(true)
        setProfileInfo()
         refreshProfile()

         return v
    }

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

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
         inflater.inflate(R.menu.profile1_menu,menu)
    }

    /**
     * The action_settings menu item is used as a manual refresh; any other item goes to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == R.id.action_settings) // handle button activities
        {
            refreshProfile()
            return  true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Extends SimpleAdapter so that each settings row can show or hide its "more" panel and route
     * its arrow button to another TProfile tab.
     */
    inner class MySimpleAdapter(
            context: Context?,
            data: ArrayList<HashMap<String, Any>>?,
            resource: Int,
            from: Array<String>,
            to: IntArray?
    ) : SimpleAdapter(context, data, resource, from, to) {

        var dcount = 0


        init {
            if (data != null) {
                dcount = data.size
            }

        }

        /**
         * Reads the "more" and "sett_id" keys straight from the companion sdata list, so that list
         * must be the same one passed to the constructor, as it is in onCreateView.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // заполняем view в соответствии с позицией
            val view = super.getView(position, convertView, parent)

            var ss= sdata!![position]["more"].toString()
            // parseInt of the stored value: rows built in this file store 0 or 1, and a value that
            // is not a number would throw NumberFormatException.
            var more= Integer.parseInt(ss)
            var ll= view.findViewById<RelativeLayout>(R.id.pn_more)
            var bt= view.findViewById<ImageButton>(R.id.sett_next)
            if (more==1)   {
                ll.visibility= View.VISIBLE
            }  else ll.visibility= View.GONE



            // The row position is stored as the button's tag, and the click handler reads it back,
            // so a recycled view always acts on the row it is currently showing.
            bt.setTag(position)
            bt.setOnClickListener{p->
                val pos=p.getTag() as Int
                var sett_id= sdata!![pos]["sett_id"].toString()
                // "pri_status" switches TProfile to tab 2, and "adv_status" switches to tab 3 and
                // asks TPadvStatus to reload; any other id does nothing.
                if (sett_id=="pri_status") {
                    TProfile.mTabHost.setCurrentTab(2);
                }
                if (sett_id=="adv_status") {
                    TProfile.mTabHost.setCurrentTab(3);
                    TPadvStatus.refreshStatus()
                }

            }

            return view
        }
    }


    companion object {
        /**
         * Context of the inflated layout. It is lateinit, so it is usable only after onCreateView.
         */
        lateinit var c: Context
        var adapter: SimpleAdapter? = null
         lateinit var v: View
        var options: DisplayImageOptions? = null
        /**
         * URL or path of the photo shown in profile_ava: the car photo when present, otherwise the
         * driver photo. After a successful upload it holds the URL the server returns.
         */
        var car_photo: String = ""

        lateinit      var profile_ava: ImageView
        var ad: MyAlertDialog? = null
         var ad2: MyAlertDialog? = null
        var dlg: AlertDialog? = null

        var shimmer_container: ShimmerFrameLayout? = null

        var cards = ArrayList<Card>()
         var mCardArrayAdapter: CardGridArrayAdapter? = null
        var m: HashMap<String, Any>? = null
        var hm: Map<String, Any>? = null


        var d_rate: TextView? = null
        var d_tax: TextView? = null
        var u_name: TextView? = null
        var rate_panel: LinearLayout? = null
        var ext_panel1: RelativeLayout? = null
        var formatter: NumberFormat? = null
        var pdialog: ProgressDialog? = null
        var city_name:TextView? = null

        var d_status:TextView? = null
        var d_phone:TextView? = null
        var d_balance:TextView? = null
        var d_bonuses:TextView? = null
        var d_bonuses_help:TextView? = null

        var c_panel: RelativeLayout? = null
        var c_name:TextView? = null
        var c_inn:TextView? = null
        var c_bik:TextView? = null
        var c_kpp:TextView? = null
        var c_racc:TextView? = null
        var c_uraddr:TextView?=null
        var c_email:TextView?=null

        lateinit var profile_pn2: RelativeLayout

        var sdata: java.util.ArrayList<HashMap<String, Any>>? = null
        /**
         * The adapter instance created in onCreateView; getProfile calls notifyDataSetChanged on
         * it after rebuilding sdata.
         */
        var sAdapter: MySimpleAdapter? = null
        var bt_schet_add: Button? = null


        var swipeLayout: mySwipeRefreshLayout? = null

        /**
         * A new AlertDialog is created from ad2 on each call, so calling this before onCreateView
         * fails on ad2!!.
         */
        fun saveDlg() {
            dlg = ad2!!.create()
            dlg!!.setTitle("Подтверждение действия")
            dlg!!.show()
        }

        /**
         * Builds the status text line by line, for example mode_ul and mode_drv both true give "✔
         * Клиент\n✔ Юридическое лицо\n✔ Водитель". It then fills the contact and money fields from
         * usrInfo, with bonuses "120" shown as "120 Б".
         */
        fun setProfileInfo() {
            var status=""
            if (TApplication.usrInfo.mode_ul) status = "✔ Клиент\n✔ Юридическое лицо" else status = "✔ Клиент"
            if (TApplication.usrInfo.mode_drv) status =status+"\n✔ Водитель"
            if (TApplication.usrInfo.mode_ldr)  status=status+"\n✔ Грузчик"
            d_status!!.text = status
            city_name!!.text = TApplication.f_city_name
            d_phone!!.setText(TApplication.usrInfo.phone)
            d_bonuses!!.setText(TApplication.usrInfo.bonuses +" Б")
            d_balance!!.setText(TApplication.usrInfo.balance +" ₽")
            u_name!!.setText(TApplication.usrInfo.name)

            // Rate and tax are shown only when the app runs in driver mode and the account has the
            // driver flag; tax "10" is shown as "10 %".
            if (TApplication.auth_mode=="driver" && TApplication.usrInfo.mode_drv) {
                ext_panel1!!.visibility = View.VISIBLE
                d_rate!!.text = TApplication.usrInfo.drvdata.rate
                d_tax!!.text = TApplication.usrInfo.drvdata.tax +" %"
            } else {
                ext_panel1!!.visibility = View.GONE
           }

            // The legal-entity panel and the invoice button appear only when auth_mode is "" and
            // the account has the mode_ul flag.
            if (TApplication.auth_mode=="" && TApplication.usrInfo.mode_ul) {
                bt_schet_add!!.visibility = View.VISIBLE
                c_panel!!.visibility = View.VISIBLE
                c_name!!.setText(TApplication.usrInfo.urfdata.orgname)
                c_inn!!.setText(TApplication.usrInfo.urfdata.inn)
                c_bik!!.setText(TApplication.usrInfo.urfdata.bik)
                c_kpp!!.setText(TApplication.usrInfo.urfdata.kpp)
                c_racc!!.setText(TApplication.usrInfo.urfdata.racc)
                c_uraddr!!.setText(TApplication.usrInfo.urfdata.uaddr)
                c_email!!.setText(TApplication.usrInfo.email)

            }  else {
                bt_schet_add!!.visibility = View.GONE
                c_panel!!.visibility = View.GONE
             }


            // "&wh=" is appended to any non-empty photo URL; an empty one goes to the loader as
            // "", which shows the empty-URI placeholder from options.
            if (car_photo.length >0) {
                ImageLoader.getInstance().displayImage(car_photo+"&wh=", profile_ava, options);
            } else ImageLoader.getInstance().displayImage("", profile_ava, options);

        }

        /**
         * Uploads the local image named in car_photo as the profile photo, then shows the photo
         * URL the server returns in MainActivity's avatar.
         */
        suspend fun setProfile1() {
            // Strips the "file:" scheme, so "file:/storage/a.jpg" becomes "/storage/a.jpg", and
            // passes it to NetW.getReqJF with the "[f]fls=" prefix.
            var fn=car_photo.replace("file:", "")
            var fn_file="[f]fls="+fn
            // The mode is "car" when usrInfo already has a car photo and "drv" otherwise, matching
            // the choice onCreateView made for car_photo.
            var mode = if (TApplication.usrInfo.drvdata.car_photo.length > 0 ) {"car"}
            else {"drv"}
            shimmer_container!!.showShimmer(true)
            val res_txt = NetW.getReqJF(*arrayOf("/app/profilephoto", "uid="+ TApplication.usrInfo.uid,
                    "mode="+mode, fn_file))
            shimmer_container!!.stopShimmer()
            shimmer_container!!.hideShimmer()
            // An empty reply or "ERR" ends the call silently after the shimmer stops. Malformed
            // JSON or a missing key shows "Ошибка!", and a res other than "OK" shows the server's
            // descr text.
            if (res_txt.length > 0) {
                if (res_txt != "ERR") {
                    try {
                        val obj = JSONObject(res_txt)
                        val res = obj.getString("res")
                        val msg1 = obj.getString("descr")
                        if (res.equals("OK")) {
                            var ava_photo = obj.getString("photo")
                            car_photo = ava_photo

                            ImageLoader.getInstance().displayImage(car_photo+"&wh=", MainActivity.profile_ava, MainActivity.options);


                        } else TApplication.showmessage(c, "", msg1)
                    } catch (e: JSONException) {
                        TApplication.showmessage(c, "", "Ошибка!")
                    }
                }
            }

        }

        /**
         * Fetches the profile and copies every field into the shared usrInfo object, then redraws
         * this tab and refreshes TPtab2. In driver mode it also rebuilds the car parameters and
         * the settings rows.
         */
        suspend fun getProfile() {
            shimmer_container!!.showShimmer(true)
            val res_txt = NetW.getReq(*arrayOf("/app/profile", "post", "uid="+ TApplication.usrInfo.uid,
                    "loc="+TApplication.gv_location, "amode="+TApplication.auth_mode))
            shimmer_container!!.stopShimmer()
            shimmer_container!!.hideShimmer()
            // The swipe spinner is cleared before the response is checked, so it stops on failure
            // too.
            swipeLayout!!.isRefreshing = false
            if (res_txt.length > 0) {
                if (res_txt != "ERR") {
                    try {
                        val obj = JSONObject(res_txt)
                        val res = obj.getString("res")
                        val msg1 = obj.getString("descr")
                        // A non-OK result shows the res value itself, not descr. The amode field
                        // is read but the local amode variable is not used afterwards.
                        if (res.equals("OK")) {
                            var amode = obj.getString("amode")

                            // разборка данных из usrinfo
                            val jusrinfo = obj.getJSONObject("usrinfo")
                            // getString and getBoolean throw JSONException on a missing key.
                            // Fields assigned before that key keep their new values, the rest keep
                            // their old ones, and the catch shows "Ошибка!".
                            TApplication.usrInfo.phone = jusrinfo.getString("phone")
                            TApplication.usrInfo.name = jusrinfo.getString("name")
                            TApplication.usrInfo.balance = jusrinfo.getString("c_balance")
                            TApplication.usrInfo.bonuses = jusrinfo.getString("c_bonuses")
                            TApplication.usrInfo.mode_drv = jusrinfo.getBoolean("m_drv")
                            TApplication.usrInfo.mode_ldr = jusrinfo.getBoolean("m_ldr")
                            TApplication.usrInfo.mode_ul = jusrinfo.getBoolean("m_ul")

                            TApplication.usrInfo.urfdata.orgname =jusrinfo.getString("orgname")
                            TApplication.usrInfo.urfdata.inn =jusrinfo.getString("inn")
                            TApplication.usrInfo.urfdata.bik =jusrinfo.getString("bik")
                            TApplication.usrInfo.urfdata.kpp =jusrinfo.getString("kpp")
                            TApplication.usrInfo.urfdata.racc =jusrinfo.getString("racc")
                            TApplication.usrInfo.urfdata.uaddr =jusrinfo.getString("uaddr")
                            TApplication.usrInfo.email =jusrinfo.getString("email")

                            TApplication.usrInfo.drvdata.rate = jusrinfo.getString("d_rate")
                            TApplication.usrInfo.drvdata.tax = jusrinfo.getString("d_tax")

                            TApplication.usrInfo.drvdata.adv_status = jusrinfo.getString("adv_status")
                            // An empty advertising status is stored as "не активна" so the
                            // settings row never shows a blank value.
                            if (TApplication.usrInfo.drvdata.adv_status.length==0) TApplication.usrInfo.drvdata.adv_status="не активна"
                            TApplication.usrInfo.drvdata.d_atype = jusrinfo.getString("d_atype")
                            TApplication.usrInfo.drvdata.vip = jusrinfo.getString("vip")
                            TApplication.usrInfo.drvdata.vip_dt = jusrinfo.getString("vip_dt")

                            TApplication.usrInfo.drvdata.car_photo = jusrinfo.getString("car_photo")
                            TApplication.usrInfo.drvdata.d_photo = jusrinfo.getString("d_photo")
                            // The same car-over-driver photo choice as in onCreateView is repeated
                            // here, so the avatar follows the fresh data when setProfileInfo runs
                            // next.
                            if (TApplication.usrInfo.drvdata.car_photo.length > 0 ) {
                                car_photo = TApplication.usrInfo.drvdata.car_photo
                            } else car_photo = TApplication.usrInfo.drvdata.d_photo

                            // TPtab2 is updated before setProfileInfo so that both tabs reflect
                            // the same server response.
                            TPtab2.car_photo = TApplication.usrInfo.drvdata.car_photo
                            TPtab2.setAtype(TApplication.usrInfo.drvdata.d_atype)

                            setProfileInfo()

                            if (TApplication.auth_mode=="driver") {
                                // carsparams is cleared first so that repeated refreshes do not
                                // add duplicate rows. An empty "cparams" array makes 0..-1 an
                                // empty range and leaves the list empty.
                                TPtab2.carsparams.clear()
                                val jparams = obj.getJSONArray("cparams")
                                for (ii in 0..jparams.length() - 1) {
                                    val e = jparams.getJSONObject(ii)
                                    val id_param = e.getString("id")
                                    val id_name = e.getString("name")
                                    val vl = e.getString("vl")
                                    val hm = HashMap<String, Any>()
                                    hm.put("id", id_param)
                                    hm.put("name", id_name)
                                    hm.put("value", vl)
                                    TPtab2.carsparams.add(hm)
                                }
                                TPtab2.setCarParams()
                                // The placeholder rows from onCreateView are replaced. Priority
                                // shows vip_dt and keeps its arrow only when vip is "0", while the
                                // advertising row always keeps its arrow.
                                sdata!!.clear()
                                var m = HashMap<String, Any>()
                                m.put("sett_name", "Приоритет")
                                var s1=""
                                s1 = TApplication.usrInfo.drvdata.vip_dt
                                m.put("sett_value", s1)
                                if (TApplication.usrInfo.drvdata.vip=="0") {
                                    m.put("more", 1)
                                } else {
                                    m.put("more", 0)
                                }
                                m.put("sett_id", "pri_status")
                                sdata!!.add(m)

                                var m1 = HashMap<String, Any>()
                                m1.put("sett_name", "Реклама на авто")

                                 s1 = TApplication.usrInfo.drvdata.adv_status
                                m1.put("sett_value", s1)
                                m1.put("more", 1)
                                m1.put("sett_id", "adv_status")
                                sdata!!.add(m1)

                                sAdapter!!.notifyDataSetChanged()

                            }


                        } else TApplication.showmessage(c, "", res)
                    } catch (e: JSONException) {
                        TApplication.showmessage(c, "", "Ошибка!")
                    }
                }
            }
        }

        @JvmStatic
        fun refreshProfile() {
                CoroutineScope(Dispatchers.Main).launch {
                    getProfile()
                }
            }

    }

}
