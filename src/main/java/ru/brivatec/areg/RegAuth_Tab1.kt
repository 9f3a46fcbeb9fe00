/*
 * The first login step: it takes a 10-digit phone number through an input mask and posts it, with
 * device details, to the auth step1 endpoint. The Send button is enabled only while exactly ten
 * digits are entered. A reply with a user token stores the user data and closes the registration
 * screen. A reply without a token stores reqUniq, fills RegAuth_Tab2 with buttons and moves to
 * page 1. onCreateView must run before SMSsend, because it sets the shared context c, reg_phone
 * and the mask watcher that SMSsend and both listeners read.
 */
package ru.brivatec.areg

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.santalu.maskedittext.MaskEditText
import com.santalu.maskedittext.MaskTextWatcher

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import ru.brivatec.R
import ru.brivatec.TApplication
import ru.brivatec.utils.NetW

class RegAuth_Tab1 : Fragment() {
    lateinit var v: View
    lateinit var reg_phone: MaskEditText
    /**
     * The click handler and afterTextChanged both read textWatchers[0], so the mask watcher added
     * in onCreateView must stay first and present while the view is alive.
     */
    var textWatchers: ArrayList<MaskTextWatcher> = arrayListOf<MaskTextWatcher>()
    var prfx = "7"
    var phone = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        v = inflater.inflate(R.layout.reg_1, container, false)
        // c lives in the companion object, so SMSsend and later message dialogs use the context of
        // the most recently created view.
        c = v.context

        val reg3_info_txt = v.findViewById<TextView>(R.id.reg3_info_txt)
        val privacy_info = v.findViewById<TextView>(R.id.privacy_info)
        val bt2 = v.findViewById<Button>(R.id.reg3_bt1)
        reg_phone = v.findViewById<MaskEditText>(R.id.reg2_phone)


        var s = "Подтверждаю ознакомление и согласие с"
        s += "<br><a href=\"https://privacy.example/privacy\">Политикой конфиденциальности</a>"
        privacy_info.setText(Html.fromHtml(s), TextView.BufferType.NORMAL)
        privacy_info.movementMethod = LinkMovementMethod.getInstance()


        // The mask holds exactly ten digit slots, which is why a complete number unformats to ten
        // characters.
        addTextWatcher(
            MaskTextWatcher(
                reg_phone,
                "(###) ### ## ##"
            )
        )


        bt2.setOnClickListener {
            // For example, "(912) 345 67 89" unformats to "9123456789", which has length 10, so
            // RegAuth_Tab3.phone becomes "+79123456789" once prfx is "+7".
            phone = textWatchers[0].unformat(reg_phone.getText()).toString()
            if (phone != null && phone.length == 10) {
                RegAuth_Tab3.phone = prfx + phone
                RegAuth_Tab3.mode = 0
                CoroutineScope(Dispatchers.Main).launch {
                    SMSsend(0)
                }
            } else {
                TApplication.showmessage(c, "", "Некорректный номер телефона!")
            }
        }

        val items = arrayOf("+7")
        // This overwrites the initial "7" with "+7", so both RegAuth_Tab3.phone and the userphone
        // parameter carry the plus sign.
        prfx = items[0]
        val adapter = ArrayAdapter<String>(c, R.layout.spinner_item1, items)
        adapter.setDropDownViewResource(R.layout.spinner_item1)

        // This runs on every edit. It keeps the button state in step with the digit count, and it
        // hides the keyboard as soon as the tenth digit is typed.
        reg_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                var phone = textWatchers[0].unformat(reg_phone.getText()).toString()
                if (phone != null && phone.length == 10) {
                    bt2.isEnabled = true
                    TApplication.hideSoftKeyboard(c as Activity)
                } else {
                    bt2.isEnabled = false
                }
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }
        }
        )

        TApplication.hideSoftKeyboard(RegAuth.form)
        return v
    }

    /**
     * A null watcher is ignored. A non-null one is added both to the list and to the field, so
     * removeAllTextWatchers can later detach exactly what was attached.
     */
    fun addTextWatcher(textWatcher: MaskTextWatcher?) {
        if (textWatcher != null) {
            textWatchers.add(textWatcher)
            reg_phone.addTextChangedListener(textWatcher)
        }
    }

    /**
     * Watchers are detached in insertion order until the list is empty. Afterwards, any edit or
     * click that reads textWatchers[0] would fail.
     */
    fun removeAllTextWatchers() {
        while (!textWatchers.isEmpty()) {
            reg_phone.removeTextChangedListener(textWatchers.removeAt(0))
        }
    }

    suspend fun SMSsend(mode: Int) {
        // The loader is hidden right after the request returns, before any branch. Every outcome
        // therefore clears it, unless a JSON error is thrown earlier.
        TApplication.showLoader(c)
        val display = activity!!.windowManager.defaultDisplay
        val width = display.width
        val height = display.height
        // The first two entries are the path and the method, and the rest are key=value
        // parameters. devInfo packs the OS release, model, brand and screen size in pixels, such
        // as "1080x1920".
        val res = arrayOf<String>(
            "/app/auth/step1",
            "post",
            "userphone=$prfx$phone",
            "city=" + TApplication.f_city_id,
            "devId=" + TApplication.devId,
            "appVerName=" + TApplication.app_ver_name,
            "devInfo=Android: " + Build.VERSION.RELEASE + "\nMODEL: " + Build.MODEL + "\nBRAND: " + Build.BRAND + "\nDISPLAY: " + width + "x" + height
        )
        var res_ = NetW.getReq(*res)
        TApplication.hideLoader()
        // An empty reply or the literal "ERR" is treated as a connection failure.
        if (res_.length > 0 && res_ != "ERR") {
            try {
                var dataJsonObj = JSONObject(res_)
                var res_res = dataJsonObj.getString("res")
                var res_descr = dataJsonObj.getString("descr")
                if (res_res == "OK") {
                    var utoken = ""
                    var l_utoken = false
                    if (dataJsonObj.has("utoken")) {
                        utoken = dataJsonObj.getString("utoken")
                    }
                    // A missing or empty utoken both select the code-entry path.
                    if (utoken.length == 0) {
                        l_utoken = false
                    } else {
                        l_utoken = true
                    }
                    if (l_utoken == false) {
                        // reqUniq is kept in the companion object for the next auth steps. intr is
                        // handed to RegAuth_Tab2.
                        reqUniq = dataJsonObj.getString("reqUniq")
                        var intr = dataJsonObj.getInt("intr")

                        if (res_descr.length > 0) {
                            TApplication.showmessage(c, "", res_descr)
                        }
                        val jsarr = dataJsonObj.getJSONArray("buttons")
                        // The old code and buttons are cleared first, so a repeated request does
                        // not add buttons on top of the previous set.
                        RegAuth_Tab3.clear_code()
                        RegAuth_Tab2.clear_bt()
                        RegAuth_Tab2.intr = intr
                        if (jsarr.length() > 0) {
                            for (i in 0 until jsarr.length()) {
                                val jsobj = jsarr.getJSONObject(i)
                                val tt = jsobj.getString("tt")
                                var tm = jsobj.getString("tm")
                                val tp = jsobj.getString("tp")
                                val d = jsobj.getString("d")
                                val u = jsobj.getString("u")
                                // An empty tm is replaced with "0" before the button is created.
                                if (tm == "") {
                                    tm = "0"
                                }
                                RegAuth_Tab2.set_bt(tt, d, tm, tp, u)
                            }
                        }
                        RegAuth.setPage(1)
                    } else {
                        // If usrinfo is missing or is not an object, nothing is stored and the
                        // screen stays open. Only the descr message below is shown.
                        val usrdata = dataJsonObj.optJSONObject("usrinfo")
                        if (usrdata != null) {
                            val jsobj = dataJsonObj.getJSONObject("usrinfo")
                            TApplication.app_token = utoken
                            TApplication.usrInfo.uid = jsobj.getString("uid")
                            TApplication.usrInfo.phone = jsobj.getString("phone")
                            TApplication.usrInfo.name = jsobj.getString("name")
                            TApplication.usrInfo.mode_drv = jsobj.getBoolean("m_drv")
                            TApplication.usrInfo.mode_ldr = jsobj.getBoolean("m_ldr")
                            TApplication.usrInfo.mode_ul = jsobj.getBoolean("m_ul")
                            // The token is saved to preferences and the auth data is saved before
                            // RegAuth.Close, so the session outlives the closed screen.
                            TApplication.SaveSPref(c, "app_token", utoken)
                            TApplication.SaveAuth(c)
                            RegAuth_Tab2.wcalled = false
                            RegAuth.Close(true)
                        }
                    }
                    // Without a token descr was already shown above, before the buttons.
                    if (l_utoken && res_descr.length > 0) {
                        TApplication.showmessage(c, "", res_descr)
                    }
                } else {
                    TApplication.showmessage(c, "", res_descr)//Error
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                TApplication.showmessage(c, "", "Ошибка подключения!")
            }
        } else {
            TApplication.showmessage(c, "", "Ошибка подключения!")
        }
    }

    companion object {
        /**
         * This stays "0" until a step1 reply without a token supplies a value.
         */
        var reqUniq = "0"
        lateinit var c: Context
    }
}
