/*
 * Runs the second step of sign-in: it shows the verification options the server offers, sends the
 * chosen one and finishes or moves the flow on. Other code resets the options with clear_bt and
 * adds each with set_bt. Each entry turns on one of four buttons chosen by its type. A
 * once-a-second timer calls BtTextUpd, which counts down the waits on the rcall and sms buttons
 * and, while wcalled is set, polls waitcall. A click sends its mode to /app/auth/step2 in
 * SMScheck. The views sit in companion statics, so set_bt and clear_bt only work after
 * onCreateView has assigned them.
 */
package ru.brivatec.areg

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import ru.brivatec.R
import ru.brivatec.TApplication
import ru.brivatec.utils.NetW

class RegAuth_Tab2: Fragment() {
    lateinit var v: View
    lateinit var c:Context

    lateinit var bt3:Button
    /**
     * Created in onCreateView and cancelled in onDestroyView, so each view lifetime has its own
     * timer.
     */
    lateinit var timer: Timer

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        v = inflater.inflate(R.layout.reg_2, container, false)
        c = v.context

        // These are companion statics, so each new view replaces the ones set_bt, clear_bt and the
        // timer updates.
        info_txt = v.findViewById(R.id.reg2_info_txt)
        counter_txt = v.findViewById(R.id.reg3_counter_txt)

        bt3 = v.findViewById(R.id.reg3_bt1)

        rb1 = v.findViewById(R.id.rb1)
        rb2 = v.findViewById(R.id.rb2)
        rb2_txt = v.findViewById(R.id.rb2_txt)
        rb3 = v.findViewById(R.id.rb3)
        rb3_txt = v.findViewById(R.id.rb3_txt)
        rb4 = v.findViewById(R.id.rb4)
        rb4_txt = v.findViewById(R.id.rb4_txt)

        rb1.setOnClickListener {
            // Uses the first "tg" entry; if set_bt never added one, the click does nothing.
            val btn=buttons_arr.firstOrNull {
                it.typ=="tg"
            }

            btn?:return@setOnClickListener

            // With an empty url nothing is launched, but the description is still shown and the
            // flow still moves to page 2.
            if(btn.url!=""){
                // Tries the app package set on the intent first. If that fails, for example
                // because no app handles it, a plain VIEW intent without a package is used
                // instead; that second launch is not caught.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setPackage("org.telegram.messenger")
                    intent.data = Uri.parse(btn.url)
                    startActivity(intent)
                } catch (ex: Exception) {
                    Log.e("ERROR telegram",ex.toString())
                    val viewIntent = Intent("android.intent.action.VIEW", Uri.parse(btn.url))
                    startActivity(viewIntent)
                }
            }
            RegAuth_Tab3.info_txt.setText(btn.descr)
            RegAuth_Tab3.counter_txt.setText("")
            RegAuth.setPage(2)
        }

        rb2.setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                SMScheck("wcall")
            }
        }
        rb3.setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                SMScheck("rcall")
            }
        }
        rb4.setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                SMScheck("sms")
            }
        }




        // Goes back to page 0 of the RegAuth flow.
        bt3.setOnClickListener {
            RegAuth.setPage(0)
        }

        // Starts from an empty option list with every option hidden, so set_bt calls must come
        // after the view is created.
        clear_bt()
        // Refresh button states on the UI thread once a second, until the view goes
        timer = Timer()
        timer.schedule(object : TimerTask() {
            // This Handler belongs to the thread that runs onCreateView, the main thread.
            // TimerTask.run itself runs on the Timer thread, and the post moves each tick back to
            // the main thread.
            var handler: Handler = Handler()
            override fun run() {
                handler.post(doUpdateGUI)
            }
            private val doUpdateGUI = Runnable { BtTextUpd() }
        }, 0, 1000)

        return v
    }

    override fun onDestroyView() {
        // Without this, ticks would keep posting updates to views that are no longer shown.
        timer.cancel()
        super.onDestroyView()
    }

    fun BtTextUpd() {
        // With no options, the tick returns early and intr does not advance.
        if(buttons_arr.size==0)return

        buttons_arr.firstOrNull {
            it.typ=="wcall"
        }?.let {
            // While wcalled is true, every tick starts a new poll without waiting for the previous
            // one to finish.
            if(wcalled){
                CoroutineScope(Dispatchers.Main).launch {
                    wcallUpd()
                }
            }
        }

        buttons_arr.firstOrNull {
            it.typ=="rcall"
        }?.let {
            // Example: tmr 60 and intr 45 give a remainder of 15, so rb3 stays disabled and shows
            // the formatted remainder. At intr 60 it is enabled and shows its hint.
            val ostatok=it.tmr-intr
            rb3.setEnabled(intr>=it.tmr)
            if(intr>=it.tmr)rb3_txt.setText(rb3.hint)
            else rb3_txt.setText("Доступно через: "+TApplication.IntToTimeOstatok(ostatok.toLong()))

        }

        buttons_arr.firstOrNull {
            it.typ=="sms"
        }?.let {
            val ostatok=it.tmr-intr
            rb4.setEnabled(intr>=it.tmr)
            if(intr>=it.tmr)rb4_txt.setText(rb4.hint)
            else rb4_txt.setText("Доступно через: "+TApplication.IntToTimeOstatok(ostatok.toLong()))

        }

        // Counts ticks, about one per second, while options exist; it is shared by every instance.
        intr++
    }


    /**
     * Polls /app/waitcall for the current request. On "OK" it disables rb2 and, if wcalled is
     * still set, repeats step2 in wcall mode to collect the token. An empty reply, "ERR" or bad
     * JSON is ignored, and the next tick tries again.
     */
    suspend fun wcallUpd(){
        val parameters: Array<String> = arrayOf(
            "/app/waitcall", "post",
            "devId=" + TApplication.devId,
            "reqUniq=" + RegAuth_Tab1.reqUniq,
        )

        val res = NetW.getReq(*parameters)
        if (res.length > 0 && res != "ERR") {

            try {
                val json = JSONObject(res)

                if (json.getString("res") == "OK") {
                    rb2.setEnabled(false)
                    if(wcalled){
                        CoroutineScope(Dispatchers.Main).launch {
                            SMScheck("wcall")
                        }
                    }
                }
            } catch (e: JSONException) {}
        }

    }

    /**
     * Shows the loader and posts the mode together with the device and request ids. What happens
     * next depends on the reply: a token plus user info, a page change, a call, or an error
     * message.
     */
    suspend fun SMScheck( mode:String) {
        TApplication.showLoader(c)

        val parameters: Array<String> = arrayOf(
            "/app/auth/step2", "post",
            "mode=$mode",
            "devId=" + TApplication.devId,
            "reqUniq=" + RegAuth_Tab1.reqUniq,
        )

        val res = NetW.getReq(*parameters)

        if (res.length > 0 && res != "ERR") {

            try {
                val json = JSONObject(res)

                // A missing "res" or "descr" throws JSONException and ends in the connection-error
                // message below.
                val opres = json.getString("res")        //Результат операции
                val descr = json.getString("descr")
                if (opres == "OK") {
                    // Any OK reply stops the wcall polling, until the wcall branch sets the flag
                    // again.
                    wcalled=false
                    val utoken = if (json.has("utoken")) {
                        json.getString("utoken")
                    } else ""

                    // Both a token longer than one character and a usrinfo object are needed.
                    // Missing fields inside usrinfo throw JSONException.
                    if (utoken.length>1 && json.optJSONObject("usrinfo")!=null) {
                        val usrinfo=json.getJSONObject("usrinfo")

                        TApplication.app_token=utoken
                        TApplication.usrInfo.let {
                            it.uid = usrinfo.getString("uid")
                            it.phone = usrinfo.getString("phone")
                            it.name = usrinfo.getString("name")
                            it.mode_drv=usrinfo.getBoolean("m_drv")
                            it.mode_ldr=usrinfo.getBoolean("m_ldr")
                            it.mode_ul=usrinfo.getBoolean("m_ul")
                        }

                        // Stores the token and auth data using the context held by RegAuth_Tab1,
                        // then closes the flow.
                        TApplication.SaveSPref(RegAuth_Tab1.c,"app_token",utoken)
                        TApplication.SaveAuth(RegAuth_Tab1.c)


                        RegAuth.Close(true)

                    }

                    // The mode branches run only when no token came back and none is stored, that
                    // is, when app_token has one character or fewer.
                    if(mode=="rcall" && utoken==""&&TApplication.app_token.length<=1){
                       RegAuth_Tab3.info_txt.setText("")
                        RegAuth_Tab3.counter_txt.setText("")
                        RegAuth_Tab3.info_txt.setText(rb3_txt.hint.toString())
                        RegAuth.setPage(2)
                    }

                    if(mode=="sms" && utoken==""&&TApplication.app_token.length<=1){
                        RegAuth_Tab3.info_txt.setText("")
                        RegAuth_Tab3.counter_txt.setText("")
                        RegAuth_Tab3.info_txt.setText(rb4_txt.hint.toString())
                        RegAuth.setPage(2)
                    }

                    // Sets wcalled so the timer starts polling, and hides the loader before the
                    // call starts. The reply must then contain "phone".
                    if(mode=="wcall" && utoken==""&&TApplication.app_token.length<=1){
                        wcalled=true
                        TApplication.hideLoader()
                        val phone= json.getString("phone")
                        RegAuth.GoCall(phone)
                    }
                }else{
                    // When the reply is not OK, the server's descr is shown.
                    TApplication.showmessage(c, "", descr)
                }


                } catch (e: JSONException) {
                    TApplication.hideLoader()
                    TApplication.showmessage(c, "", "Ошибка подключения!")
                }

            } else {
                TApplication.showmessage(c, "", "Ошибка подключения!")
            }



        // Runs on every path, so after a JSON error the loader is hidden twice.
        TApplication.hideLoader()
    }

    companion object {
        var mode:Int=0

        /**
         * Set after a wcall request and cleared by the next OK step2 reply; BtTextUpd reads it to
         * decide whether to poll.
         */
        var wcalled=false

        /**
         * lateinit: reading it before clear_bt has run throws. set_bt grows it by copying into a
         * new array.
         */
        lateinit var buttons_arr:Array<btinfo>

        lateinit var info_txt: TextView
        lateinit var counter_txt: TextView

        lateinit var rb1: Button
        lateinit var rb2: Button
        lateinit var rb2_txt: TextView
        lateinit var rb3: Button
        lateinit var rb3_txt: TextView
        lateinit var rb4: Button
        lateinit var rb4_txt: TextView

        /**
         * Tick counter for the countdowns; clear_bt does not reset it.
         */
        var intr:Int=0

        /**
         * Needs the rb views assigned by onCreateView; otherwise the lateinit access throws.
         */
        fun clear_bt(){
            buttons_arr= emptyArray<btinfo>()
            rb1.setVisibility(View.GONE)
            rb2.setVisibility(View.GONE)
            rb2_txt.setVisibility(View.GONE)
            rb3.setVisibility(View.GONE)
            rb3_txt.setVisibility(View.GONE)
            rb4.setVisibility(View.GONE)
            rb4_txt.setVisibility(View.GONE)
        }
        /**
         * Every call appends an entry, but only tp values "tg", "wcall", "rcall" and "sms" show a
         * button. An empty tt or d keeps the text from the layout. If a type is added twice, the
         * button shows the last text, but clicks and countdowns use the first entry through
         * firstOrNull.
         */
        fun set_bt(tt:String, d:String, tm:String, tp:String, u:String){
            buttons_arr+=btinfo(tt,d,tm,tp,u)
            if(tp=="tg"){
                if(tt!="")rb1.setText(tt)
                rb1.setVisibility(View.VISIBLE)
            }
            if(tp=="wcall"){
                if(tt!="")rb2.setText(tt)
                if(d!="")rb2_txt.setText(d)
                rb2.setVisibility(View.VISIBLE)
                rb2_txt.setVisibility(View.VISIBLE)
            }

            if(tp=="rcall"){
                if(tt!="")rb3.setText(tt)
                if(d!="")rb3_txt.setText(d)
                rb3.setVisibility(View.VISIBLE)
                rb3_txt.setVisibility(View.VISIBLE)
            }
            if(tp=="sms"){
                if(tt!="")rb4.setText(tt)
                if(d!="")rb4_txt.setText(d)
                rb4.setVisibility(View.VISIBLE)
                rb4_txt.setVisibility(View.VISIBLE)
            }

        }
    }
}
