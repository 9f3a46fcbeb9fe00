package ru.brivatec.ui.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import ru.brivatec.R
import ru.brivatec.TApplication
import ru.brivatec.ui.adapters.SectionCustomAdapter
import ru.brivatec.ui.adapters.models.TransactionObject3
import ru.brivatec.utils.NetW

/**
 * Profile "Финансы" tab: balance, bonuses and the account operations from /app/finance, grouped
 * under a header per day. TProfile reloads it each time the tab is opened.
 */
class TPtab3 : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.tptab3, container, false)
        c = v.context
        fin_balance = v.findViewById(R.id.fin_balance)
        fin_bonuses = v.findViewById(R.id.fin_bonuses)
        fin_list = v.findViewById(R.id.fin_list)
        ReLoad()
        return v
    }

    override fun onDestroyView() {
        fin_list = null
        super.onDestroyView()
    }

    companion object {
        var c: Context? = null
        var fin_balance: TextView? = null
        var fin_bonuses: TextView? = null
        var fin_list: ListView? = null

        /**
         * Does nothing until the tab's view exists; onCreateView loads it then.
         */
        fun ReLoad() {
            if (fin_list == null) return
            CoroutineScope(Dispatchers.Main).launch { getFinance() }
        }

        private fun showBalance() {
            fin_balance?.text = "Баланс: " + TApplication.usrInfo.balance + " ₽"
            fin_bonuses?.text = "Бонусы: " + TApplication.usrInfo.bonuses + " Б"
        }

        /**
         * Reply: balance, bonuses and items of {dt, name, info, logo, amount}, newest first. A new
         * dt starts a header; a positive amount is an income.
         */
        suspend fun getFinance() {
            showBalance()
            val res = NetW.getReq("/app/finance", "post", "uid=" + TApplication.usrInfo.uid, "mode=" + TApplication.auth_mode)
            if (res.length > 0 && res != "ERR") {
                try {
                    val json = JSONObject(res)
                    if (json.getString("res") == "OK") {
                        TApplication.usrInfo.balance = json.getString("balance")
                        TApplication.usrInfo.bonuses = json.getString("bonuses")
                        showBalance()
                        val adapter = SectionCustomAdapter(c, "\u0420.")
                        val items = json.getJSONArray("items")
                        var day = ""
                        for (i in 0 until items.length()) {
                            val item = items.getJSONObject(i)
                            if (item.getString("dt") != day) {
                                day = item.getString("dt")
                                adapter.addSectionHeaderItem(TransactionObject3(day, "", "", 0.0))
                            }
                            adapter.addItem(TransactionObject3(item.getString("name"), item.getString("info"),
                                    item.getString("logo"), item.getDouble("amount")))
                        }
                        fin_list?.adapter = adapter
                    } else {
                        TApplication.showmessage(c, "", json.getString("descr"))
                    }
                } catch (e: JSONException) {
                    TApplication.showmessage(c, "", "Ошибка!")
                }
            } else {
                TApplication.showmessage(c, "", c!!.getString(R.string.net_error))
            }
        }
    }
}
