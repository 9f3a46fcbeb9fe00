/*
 * Lets the user pick a city from TApplication.gcities, narrowing the list as text is typed into a
 * search field. Typing into f_search drives the inner PoiAdapter's filter, which swaps the rows it
 * shows; a tap on a row stores the chosen city in TApplication and shared preferences, then
 * reloads catalogs. When the screen is opened with from_profile set to 1, the tap instead shows a
 * confirmation dialog whose positive button moves the push-topic subscription, saves the city and
 * restarts MainActivity. The selection and several views sit in companion fields, so other code
 * can reach them and they outlive this instance.
 */
package ru.brivatec

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import com.google.firebase.messaging.FirebaseMessaging
import ru.brivatec.areg.RegAuth
import ru.brivatec.ui.drv.TDrvOrder1
import ru.brivatec.ui.profile.TProfile

class MainFilterPage : AppCompatActivity() {
    var pr: AppCompatActivity = this@MainFilterPage
    var country_first_set = false
    var create_event = true

    /**
     * Back closes the screen only once a default city exists, meaning def_ci_id is not -1. Before
     * the first pick the press is ignored, so the user cannot leave without choosing a city.
     */
    override fun onBackPressed() {
        if(TApplication.def_ci_id!=-1) {
            finish()
        }

    }

    companion object {
        var c: Context? = null
        var autoText:AutoCompleteTextView?=null
        var country_id = 0
        var country_id_code = ""
        var city_id = ""
        var city_name = ""
        var pp_types: ArrayList<Map<String?, Any?>?>?=null
        var pp_sale: ArrayList<Map<String?, Any?>?>?=null
        var pdialog :ProgressDialog?=null

        var f_select2: ListView?=null
        var f_select3: Spinner?=null
        var tb3_select2: EditText?=null
        var countries :ArrayList<Map<String, Any?>>?=null
        var ListData: ArrayList<Map<String, Any?>>?=null
        var country_city_name: String=""
        var bt_city:ImageButton?=null
        var bt_city_kill: Button?=null

        var from_splash =0
        /**
         * Read from the launching intent in onCreate. A value of 1 sends a row tap through the
         * confirmation dialog instead of saving the city at once.
         */
        var from_profile =0

        var f_search: EditText?=null
    }
    var cities= ArrayList<Map<String,Any>>()
    var myListAdapter: PoiAdapter?=null
    var ad_close: MyAlertDialog?=null
    var dlg: AlertDialog?=null

    override fun onDestroy() {
        // From the splash screen the next screen is opened by the splash itself: the city pick
        // re-runs TSplashScreen.get_catalogs(), whose continue_open starts RegAuth or MainActivity.
        super.onDestroy()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_filter_news)
        title="Выберите город"
        c=this

        cities.addAll(TApplication.gcities.filterNotNull())


        // The companion selection starts as the currently saved city, so the search field can be
        // prefilled with its name further down.
        country_id_code=TApplication.f_country_id
        city_id=TApplication.f_city_id
        city_name=TApplication.f_city_name


        from_splash = intent.getIntExtra("from_splash", 0)

        from_profile = intent.getIntExtra("from_profile", 0)


        f_select2 = findViewById(R.id.f_select2) as ListView
        f_search = findViewById(R.id.f_search) as EditText

        findViewById<RelativeLayout>(R.id.p1).visibility=View.GONE

        ad_close = MyAlertDialog(this@MainFilterPage)
        ad_close!!.setMessage("Сменить город и перезапустить приложение?")

        // Runs only from the profile path. It uses the companion city_id and city_name set by the
        // row tap that opened this dialog.
        ad_close!!.setPositiveButton("Да") { _, _ ->
            val messaging=FirebaseMessaging.getInstance()
            // The old topic is taken from TApplication.f_city_id before it is overwritten below,
            // so this unsubscribe must stay ahead of the assignment. Clients use the cli_ topics.
            val tp=if(TApplication.auth_mode.length==0) "cli_" else "drv_"
            messaging.unsubscribeFromTopic(tp+ TApplication.f_city_id)
            messaging.subscribeToTopic(tp+ city_id)


            TApplication.f_city_id =city_id
            TApplication.f_city_name =city_name
            TApplication.SaveSPref(c,"f_city_id", TApplication.f_city_id )
            TApplication.SaveSPref(c,"f_city_name", TApplication.f_city_name )
            TApplication.hideSoftKeyboard(c as MainFilterPage)

            finish()

            // ExitProfile is called only while TProfile holds a context, that is, while a profile
            // screen instance has registered itself.
            if(TProfile.c!=null) {
                TProfile.ExitProfile()
            }

            MainActivity.MainRestart()
        }
        ad_close!!.setNegativeButton("Нет") { _, _ ->
        }


        myListAdapter= PoiAdapter(
            this,
            R.layout.city_filter_item,
            TApplication.gcities
        )
        f_select2!!.adapter  = myListAdapter

        f_select2!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = parent.getItemAtPosition(position) as Map<String, Any>
            // This local shadows the companion field. The companion value is replaced only when
            // the tapped id is non-empty; otherwise the previous selection is kept.
            var city_id= item["c_id"].toString()
            city_name=item["c_name"].toString()
            if (city_id !=null){
        if(city_id.length>0)
            {
                MainFilterPage.city_id=city_id
            }

        if(from_profile==1){
            dlg = ad_close!!.create()
            dlg!!.setTitle("Подтверждение действия")
            dlg!!.show()
        }
        else {

            TApplication.f_city_id = MainFilterPage.city_id
            TApplication.f_city_name = city_name
            TApplication.SaveSPref(c,"f_city_id", TApplication.f_city_id)
            TApplication.SaveSPref(c,"f_city_name", TApplication.f_city_name)

            // A def_ci_id of -1 means no default city has been stored yet. The pick becomes the
            // default, and toInt requires c_id to be numeric. For example, "42" stores 42, while a
            // non-numeric id would throw here.
            if (TApplication.def_ci_id == -1){
                TApplication.def_ci_id = TApplication.f_city_id.toInt()
                TApplication.last_addr = city_name
                TApplication.SaveIPref(c, "def_ci_id", TApplication.def_ci_id)
                TApplication.SaveSPref(c,"last_addr", TApplication.last_addr)

                finish()

            TSplashScreen.get_catalogs()
            } else {
                // Here a default city already exists. The main list, the driver order list (only
                // when its view is present) and the main title are refreshed with the new city
                // before the catalogs are reloaded.
                MainActivity.adapter.notifyDataSetChanged()

                if(TDrvOrder1.view!=null) {
                    TDrvOrder1.refreshPList(c)
                }
                MainActivity.setTitle2(city_name)

                if(TApplication.auth_mode=="driver" || TApplication.auth_mode=="ldr"){
                }

                finish()
                TSplashScreen.get_catalogs()
            }
        }
        }
    }

        // Prefills the search box with the current city's name. The text is set before the
        // TextWatcher is attached, so the watcher does not fire for it.
        for (city in TApplication.gcities) {
            if (city["c_id"].toString() == city_id) {
                f_search!!.setText(city["c_name"].toString())
                break
            }
        }
        f_search!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }
            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int
            ) {

            }
            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) {
                    myListAdapter!!.filter.filter(s)
            }
        })

        // Applies the prefilled text once, so the list opens narrowed to the current city's name.
        // An empty field leaves the full list.
        myListAdapter!!.filter.filter( f_search!!.text.toString())

    }

    /**
     * Keeps allPois as the full, untouched source and mPois as the visible subset. getCount,
     * getItem, getItemId and getView all read mPois, so every position refers to the filtered
     * list.
     */
    inner class PoiAdapter(
        context: Context,
        private val layoutResource: Int,
        allPois: List<Map<String, Any>>
    ) :
        ArrayAdapter<Map<String, Any>>(context, layoutResource, allPois), Filterable {
        private val allPois: List<Map<String, Any>>
        private var mPois: List<Map<String, Any>>
        override fun getCount(): Int {
            return mPois.size
        }

        override fun getItem(i: Int): Map<String, Any> {
            return mPois[i]
        }

        override fun getItemId(i: Int): Long {
            // The row id is c_id parsed as a Long, so each city's c_id must hold digits.
            return mPois[i]["c_id"].toString().toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(layoutResource, parent, false)

            val text1 = view.findViewById<View>(R.id.text1) as TextView
            val text2 = view.findViewById<View>(R.id.text2) as TextView

            text1.text=mPois[position]["c_name"].toString()
            text2.text=mPois[position]["c_region"].toString()
            return view
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                override fun publishResults(
                    charSequence: CharSequence?,
                    filterResults: FilterResults
                ) {
                    // Replaces the visible list with the filter result, then notifies the ListView
                    // so it redraws with the new count and rows.
                    mPois = filterResults.values as ArrayList<Map<String, Any>>
                    this@PoiAdapter.notifyDataSetChanged()
                }

                /**
                 * Android's Filter runs this method off the UI thread and then hands the result to
                 * publishResults. For example, typing "Мос" becomes "мос", and every city whose
                 * lowercased c_name contains it is kept. A null or empty query returns allPois
                 * unchanged.
                 */
                override fun performFiltering(charSequence: CharSequence?): FilterResults {
                    val query =
                        charSequence?.toString()?.lowercase()
                    val filterResults = FilterResults()
                    val lista =
                    if (query != null && query.isNotEmpty()) {

                        // case-insensitive match on the city name only
                        allPois.filter {
                            it["c_name"].toString().lowercase()
                                .contains(query)
                        }
                    }
                    else allPois
                    filterResults.values=lista
                    return filterResults
                }
            }
        }

        /**
         * Both lists start as the same list, so every city is shown before any filtering happens.
         */
        init {
            this.allPois = allPois
            mPois = allPois
        }
    }
}
