/*
 * Runs the step of the registration and auth flow where the user enters a four-character code. The
 * fragment inflates its layout, keeps its views in companion fields, and watches the PinView. When
 * four characters are present, it stores them in smscode and starts SMScheck on the main
 * dispatcher. SMScheck posts the code, phone, device and location ids to "/app/auth" through
 * NetW.getReq. If the JSON reply carries a token and usrinfo, it stores them in TApplication and
 * closes RegAuth. Companion fields are shared static state, so phone must be set before the check
 * runs.
 */
package ru.brivatec.areg

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.chaos.view.PinView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import ru.brivatec.R
import ru.brivatec.TApplication
import ru.brivatec.utils.NetW

class RegAuth_Tab3 : Fragment() {

    lateinit var v:View
    lateinit var c:Context
    lateinit var reg3_code: EditText
    lateinit var bt3: Button


    /**
     * The lateinit views here are only usable after onCreateView has run on an instance.
     */
    companion object {
        var intr3: Int = 0
        lateinit var info_txt: TextView
        lateinit var counter_txt: TextView
        var phone:String = ""
        var email:String = ""
        var mode: Int = 0
        var smscode:String = ""
        lateinit var pinView: PinView

        /**
         * The isInitialized check lets this be called before any view exists, and then only
         * smscode is reset.
         */
        fun clear_code() {
            smscode = ""
            if (::pinView.isInitialized) pinView.setText("")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.reg_3, container, false)
        c = v.context

        info_txt = v.findViewById(R.id.reg3_info_txt)
        counter_txt = v.findViewById(R.id.reg3_counter_txt)

        bt3 = v.findViewById(R.id.reg3_bt1)
        bt3.setOnClickListener {
            RegAuth.setPage(1)
        }

        pinView = v.findViewById<PinView>(R.id.reg3_code)
        pinView.setAnimationEnable(true)
        pinView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only a length of exactly four starts a check, so typing the fourth digit sends
                // one request and deleting back to three sends none.
                if(s.length == 4) {
                    smscode = s.toString()
                    CoroutineScope(Dispatchers.Main).launch {
                        SMScheck()
                    }
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })

        return v
    }

    /**
     * Request values go to NetW.getReq as a path, then a method, then key=value strings. An empty
     * reply or "ERR" shows a connection error instead of being parsed.
     */
    suspend fun SMScheck(){
        TApplication.showLoader(c)
            val ss: Array<String> = arrayOf<String>("/app/auth","post","devId=${TApplication.devId}"
                ,"scode=${smscode}", "userphone=${phone}", "country=${TApplication.f_country_id}", "city=${TApplication.f_city_id}")
            val s: String = NetW.getReq(*ss)
            if(s.length > 0 && s != "ERR") {
                try {
                    val obj = JSONObject(s)
                    val res: String? = obj.getString("res")
                    val descr: String? = obj.getString("descr")
                    if (res == "OK") {
                        val utoken: String? = obj.getString("utoken")
                        // Login finishes only when usrinfo exists and utoken is non-empty;
                        // otherwise just descr is shown.
                        if(obj.optJSONObject("usrinfo") != null) {
                            val usrinfo: JSONObject = obj.getJSONObject("usrinfo")
                            if (utoken!!.length > 0) {
                                TApplication.app_token = utoken
                                TApplication.usrInfo.uid = usrinfo.getString("uid")
                                TApplication.usrInfo.phone = usrinfo.getString("phone")
                                TApplication.usrInfo.name = usrinfo.getString("name")
                                TApplication.usrInfo.mode_drv = usrinfo.getBoolean("m_drv")
                                TApplication.usrInfo.mode_ldr = usrinfo.getBoolean("m_ldr")
                                TApplication.usrInfo.mode_ul = usrinfo.getBoolean("m_ul")
                                TApplication.SaveSPref(c, "app_token", utoken!!)
                                TApplication.SaveAuth(c)
                                RegAuth.Close(true)
                            }
                        }
                        // A non-empty descr is shown on success too, whether or not the login
                        // finished.
                        if(descr!!.length > 0) TApplication.showmessage(c,"", descr)

                    } else {
                        TApplication.showmessage(c,"", descr)
                    }
                } catch (e: JSONException) {
                    TApplication.hideLoader()
                    TApplication.showmessage(c,"", "Ошибка подключения!")
                }
            } else{
                TApplication.showmessage(c,"", "Ошибка подключения!")

            }
        // This runs on every path that does not throw, so the loader is always hidden after a
        // normal return.
        TApplication.hideLoader()
    }

}
