/*
 * Shows which of the three modes (mode_drv, mode_ldr, mode_ul) the current user holds, lets them
 * open TAppRegmode for a mode they lack, and starts MainActivity's app mode. onCreate binds the
 * views into companion-object fields, draws the screen once from the cached TApplication.usrInfo,
 * then launches getProfile on the main dispatcher. getProfile posts to "/app/profile", copies the
 * JSON reply into TApplication.usrInfo, the three status TextViews and carmarks, and calls
 * setProfileInfo to redraw. Because the views and context live in the companion object,
 * reLoadStatus can refresh the screen from elsewhere, but only after onCreate has assigned them.
 */
package ru.brivatec.ui.modes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import ru.brivatec.MainActivity
import ru.brivatec.R
import ru.brivatec.TApplication
import ru.brivatec.utils.NetW

class TAppMode : Activity() {

    public var v:View? = null


    companion object{
        /**
         * Set to the activity in onCreate; used as the Context for the loader, messages, SaveAuth
         * and the TAppRegmode intents.
         */
        var c : Context? = null


        /**
         * Every lateinit view is assigned in onCreate; reaching setProfileInfo or getProfile (for
         * example through reLoadStatus) before that throws UninitializedPropertyAccessException.
         */
        lateinit var info_txt      : TextView
        lateinit var info_txt2     : TextView
        lateinit var m_drv_no      : TextView
        lateinit var m_ldr_no      : TextView
        lateinit var m_ul_no       : TextView
        lateinit var m_drv_yes     : TextView
        lateinit var m_ldr_yes     : TextView
        lateinit var m_ul_yes      : TextView

        lateinit var m_drv_status_info      : TextView
        lateinit var m_ldr_status_info      : TextView
        lateinit var m_ul_status_info       : TextView


        lateinit var m_drv_bt      : Button
        lateinit var m_ldr_bt      : Button
        lateinit var m_ul_bt       : Button
        lateinit var mode_bt_start : Button

        /**
         * Each successful getProfile clears this list and refills it with one map per element of
         * the "carmarks" array, keyed cmId, cmName, cmTitle and cmType.
         */
        var carmarks = ArrayList<Map<String,String>>()

        @JvmStatic
        fun getCmarks() : ArrayList<Map<String,String>> {
            return carmarks
        }


        @JvmStatic
        fun reLoadStatus(){
            // Runs on Dispatchers.Main because getProfile writes to the views; each call creates a
            // new scope.
            CoroutineScope(Dispatchers.Main).launch {
                getProfile()
            }
        }

        /**
         * Redraws from the usrInfo flags and the current status texts, so getProfile must set
         * those texts first. The start button is enabled when mode_drv or mode_ldr is true;
         * mode_ul never affects it.
         */
        fun setProfileInfo(){
            mode_bt_start.isEnabled = false
            if (TApplication.usrInfo.mode_drv || TApplication.usrInfo.mode_ldr){
                mode_bt_start.isEnabled = true
            }

            if (TApplication.usrInfo.mode_drv){
                m_drv_no.visibility = View.GONE
                m_drv_yes.visibility = View.VISIBLE
                m_drv_bt.visibility = View.GONE
                // This text can be overwritten below: the mode_ldr text replaces it, and when both
                // flags are true, the combined text at the end replaces either.
                mode_bt_start.text = "Начать режим водителя"
            }else{
                m_drv_yes.visibility = View.GONE
                m_drv_no.visibility = View.VISIBLE
                m_drv_bt.visibility = View.VISIBLE
                // Example: an empty status text leaves the button enabled; any status text from
                // the server disables it, so the user cannot request the same mode again.
                m_drv_bt.isEnabled = !(m_drv_status_info.text.isNotEmpty())
            }

            if (TApplication.usrInfo.mode_ldr){
                m_ldr_no.visibility = View.GONE
                m_ldr_yes.visibility = View.VISIBLE
                m_ldr_bt.visibility = View.GONE
                mode_bt_start.text = "Начать режим грузчика"
            }else{
                m_ldr_yes.visibility = View.GONE
                m_ldr_no.visibility = View.VISIBLE
                m_ldr_bt.visibility = View.VISIBLE
                m_ldr_bt.isEnabled = !(m_ldr_status_info.text.isNotEmpty())
            }

            // Example: mode_drv=true and mode_ldr=true set the text three times, and this combined
            // label is what remains.
            if (TApplication.usrInfo.mode_drv && TApplication.usrInfo.mode_ldr){
                mode_bt_start.text = "Режим водителя/грузчика"
            }

            if (TApplication.usrInfo.mode_ul){
                m_ul_no.visibility = View.GONE
                m_ul_yes.visibility = View.VISIBLE
                m_ul_bt.visibility = View.GONE
            }else{
                m_ul_yes.visibility = View.GONE
                m_ul_no.visibility = View.VISIBLE
                m_ul_bt.visibility = View.VISIBLE
                m_ul_bt.isEnabled = !(m_ul_status_info.text.isNotEmpty())
            }

            // Each status label shows only when it has text, whatever the mode flag says.
            if ((m_drv_status_info.text.isNotEmpty())){
                m_drv_status_info.visibility = View.VISIBLE
            }else{
                m_drv_status_info.visibility = View.GONE
            }

            if ((m_ldr_status_info.text.isNotEmpty())){
                m_ldr_status_info.visibility = View.VISIBLE
            }else{
                m_ldr_status_info.visibility = View.GONE
            }

            if ((m_ul_status_info.text.isNotEmpty())){
                m_ul_status_info.visibility = View.VISIBLE
            }else{
                m_ul_status_info.visibility = View.GONE
            }

        }

        /**
         * Shows the loader, sends the path, the method and four key=value parameters, and hides
         * the loader once a reply string comes back. An empty reply or "ERR" leaves all state
         * unchanged and shows no message.
         */
        suspend fun getProfile(
            ) {

            TApplication.showLoader(c)
            val res_arr = arrayOf(
                "/app/profile",
                "post",
                "uid=${TApplication.usrInfo.uid}",
                "loc=${TApplication.gv_location}",
                "minfo=1",
                "amode=${TApplication.auth_mode}"
            )

            var resp = NetW.getReq(*res_arr)
            TApplication.hideLoader()

            if (resp.isNotEmpty() && !resp.equals("ERR")){
                try {
                    // Every key read with getString, getBoolean or getJSONObject is required. A
                    // missing key throws JSONException, lands in the catch and shows the error
                    // message, while fields assigned before it keep their new values.
                    val jo_d = JSONObject(resp)
                    val res = jo_d.getString("res")
                    val descr = jo_d.getString("descr")
                    if (res=="OK"){
                        val as_auth = jo_d.getString("amode")

                        val usrinfo_obj = jo_d.getJSONObject("usrinfo")

                        TApplication.usrInfo.phone   = usrinfo_obj.getString("phone")
                        TApplication.usrInfo.name    = usrinfo_obj.getString("name")
                        TApplication.usrInfo.balance = usrinfo_obj.getString("c_balance")

                        // These three flags drive all of setProfileInfo's visibility and enabled
                        // states.
                        TApplication.usrInfo.mode_drv = usrinfo_obj.getBoolean("m_drv")
                        TApplication.usrInfo.mode_ldr = usrinfo_obj.getBoolean("m_ldr")
                        TApplication.usrInfo.mode_ul  = usrinfo_obj.getBoolean("m_ul")

                        TApplication.usrInfo.urfdata.orgname = usrinfo_obj.getString("orgname")
                        TApplication.usrInfo.urfdata.inn = usrinfo_obj.getString("inn")
                        TApplication.usrInfo.urfdata.bik = usrinfo_obj.getString("bik")
                        TApplication.usrInfo.urfdata.kpp = usrinfo_obj.getString("kpp")
                        TApplication.usrInfo.urfdata.racc = usrinfo_obj.getString("racc")
                        TApplication.usrInfo.urfdata.uaddr = usrinfo_obj.getString("uaddr")
                        TApplication.usrInfo.email = usrinfo_obj.getString("email")

                        TApplication.usrInfo.drvdata.rate = usrinfo_obj.getString("d_rate")
                        TApplication.usrInfo.drvdata.tax = usrinfo_obj.getString("d_tax")
                        TApplication.usrInfo.drvdata.car_photo = usrinfo_obj.getString("car_photo")
                        TApplication.usrInfo.drvdata.d_photo = usrinfo_obj.getString("d_photo")
                        TApplication.usrInfo.drvdata.pass_photo = usrinfo_obj.getString("pass_photo")

                        val m_drv_dt = jo_d.getString("m_drv_dt")
                        val m_ldr_dt = jo_d.getString("m_ldr_dt")
                        val m_ul_dt = jo_d.getString("m_ul_dt")

                        // The texts are set before setProfileInfo, because it decides visibility
                        // and button enabling from whether they are empty.
                        m_drv_status_info.text = m_drv_dt
                        m_ldr_status_info.text = m_ldr_dt
                        m_ul_status_info.text = m_ul_dt

                        // Called after usrInfo has been updated, so what it stores reflects the
                        // new profile.
                        TApplication.SaveAuth(c)
                        setProfileInfo()

                        // The list is cleared only after the profile has been applied; if
                        // "carmarks" is missing, the list stays empty and the catch reports an
                        // error.
                        carmarks.clear()

                        val jcarmarks = jo_d.getJSONArray("carmarks")
                        for (i in 0 until jcarmarks.length()) {
                            val jcarmark = jcarmarks.getJSONObject(i)
                            val cmId = jcarmark.getString("cmId")
                            val cmName = jcarmark.getString("cmName")
                            val cmType = jcarmark.getString("cmType")
                            val cmTitle = jcarmark.getString("cmTitle")

                            val m = HashMap<String,String>()
                            m["cmId"]      = cmId
                            m["cmName"]    = cmName
                            m["cmTitle"]   = cmTitle
                            m["cmType"]    = cmType

                            carmarks.add(m)
                        }


                    }else{
                        // Shows the "res" value itself as the message text.
                        TApplication.showmessage(c,"", res)
                    }
                }catch (e:JSONException){
                    TApplication.showmessage(c,"","Ошибка!")
                }
            }
        }
    }



    /**
     * Closes the activity directly, without calling super.
     */
    override fun onBackPressed() {
        finish()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow closes the screen like the back button; other items go to the
        // default handling.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_mode)
        // Assigned before the listeners and getProfile, which all use c as their Context.
        c = this

        // The double-bang throws if the theme provides no action bar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar!!.setHomeButtonEnabled(true)



        info_txt = findViewById(R.id.info_txt)
        info_txt2 = findViewById(R.id.info_txt2)
        m_drv_no = findViewById(R.id.m_drv_no)
        m_drv_yes = findViewById(R.id.m_drv_yes)
        m_ldr_no = findViewById(R.id.m_ldr_no)
        m_ldr_yes = findViewById(R.id.m_ldr_yes)

        m_ul_no = findViewById(R.id.m_ul_no)
        m_ul_yes = findViewById(R.id.m_ul_yes)
        m_drv_status_info = findViewById(R.id.m_drv_status_info)
        m_ldr_status_info = findViewById(R.id.m_ldr_status_info)
        m_ul_status_info = findViewById(R.id.m_ul_status_info)

        m_drv_bt = findViewById(R.id.m_drv_bt)
        m_ldr_bt = findViewById(R.id.m_ldr_bt)
        m_ul_bt = findViewById(R.id.m_ul_bt)
        mode_bt_start = findViewById(R.id.mode_bt_start)



        // The drv and ldr buttons pass pass_photo along with for_open; the ul button passes only
        // for_open. Each button is visible only while its mode flag is false.
        m_drv_bt.setOnClickListener {
            val intent = Intent(c, TAppRegmode::class.java)
            intent.putExtra("for_open", "isdrv")
            intent.putExtra("pass_photo", TApplication.usrInfo.drvdata.pass_photo)
            startActivity(intent)
        }

        m_ldr_bt.setOnClickListener {
            val intent = Intent(c, TAppRegmode::class.java)
            intent.putExtra("for_open", "isldr")
            intent.putExtra("pass_photo", TApplication.usrInfo.drvdata.pass_photo)
            startActivity(intent)
        }

        m_ul_bt.setOnClickListener {
            val intent = Intent(c, TAppRegmode::class.java)
            intent.putExtra("for_open", "isurl")
            startActivity(intent)
        }

        // Reachable only while the button is enabled, that is, when mode_drv or mode_ldr is true.
        mode_bt_start.setOnClickListener {
            MainActivity.setAppMode(1)
            finish()
        }

        // The template turns the map value into text; the block runs only when that text is
        // non-empty, and otherwise info_txt2 keeps its layout visibility.
        val reg_info2 = "${TApplication.sys_params["reg_info2"]}"
        if (reg_info2.isNotEmpty()) {
            info_txt2.visibility = View.VISIBLE
            // API 24 and later need the flags overload of fromHtml; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                info_txt2.text = Html.fromHtml(reg_info2, Html.FROM_HTML_MODE_LEGACY)
            } else {
                info_txt2.text = Html.fromHtml(reg_info2)
            }
            // Without LinkMovementMethod, links in the HTML text would not respond to taps.
            info_txt2.movementMethod = LinkMovementMethod.getInstance()

        }

        // Draws first from the cached usrInfo, with the status texts still as the layout defines
        // them, so the screen is filled in before the request finishes.
        setProfileInfo()
        CoroutineScope(Dispatchers.Main).launch {
            getProfile()
        }
    }



}
