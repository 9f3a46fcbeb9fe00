/*
 * Shows a list of places grouped under category headers. get_clist parses a JSON payload into
 * TApplication.ctgrs and TApplication.cpns, saves them to preferences when the payload hash
 * changes, and calls DrawItems, which turns those lists into sections for the RecyclerView
 * adapter. The companion object holds the views, the adapter and the section list, so the static
 * functions and updCity can reach them. onCreate must run first to fill every lateinit field and
 * allSampleData. Loads start from onCreate, the swipe gesture and the reload button, each launched
 * on the main dispatcher.
 */
package ru.brivatec.main_pages

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import ru.brivatec.R
import ru.brivatec.TApplication
import ru.brivatec.adapters.RecyclerViewDataAdapter
import ru.brivatec.models.SectionDataModel
import ru.brivatec.models.SingleItemModel

class PlaceMarket : Activity() {
    /**
     * Shared static state: each onCreate overwrites these references, and reading a lateinit field
     * before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    companion object{
        lateinit var page_loader: RelativeLayout
        lateinit var swipeRefresh: SwipeRefreshLayout
        lateinit var city_title: TextView
        lateinit var adapter: RecyclerViewDataAdapter
        /**
         * The same list instance is handed to the adapter in onCreate, so DrawItems refills it in
         * place rather than replacing it.
         */
        var allSampleData: ArrayList<SectionDataModel>? = null//лист для выбора (полная выборка)
        /**
         * Set to the activity in onCreate; used for the layout manager, the adapter and the
         * preference saves in get_clist.
         */
        lateinit var c: Context
        lateinit var _reload: LinearLayout
        lateinit var _nores: LinearLayout

        /**
         * Has no suspension point, so it runs start to finish on the main thread once its
         * coroutine is dispatched.
         */
        suspend fun get_clist(){
            // The refresh spinner and page loader are turned off before parsing, so every path
            // ends with them off: unchanged hash, wrong status or a JSON error.
            swipeRefresh.isRefreshing = false
            page_loader.visibility=RelativeLayout.GONE
            try {
                // The payload carries status, chash, ctgrs (id, name, img) and cpns (id, name,
                // cash, cat_id, scores, logo); img and scores are never read below.
                val obj = JSONObject("{\"status\":\"OK\",\"messages\":\"\",\"chash\":84,\"ctgrs\":[{\"id\":1,\"name\":\"Комиссионка\", \"img\":\"https://api.youla.io/files/icons/icon-cat-appliance-rotator.png\"},{\"id\":2,\"name\":\"Запчасти, Грузовики\", \"img\":\"https://api.youla.io/files/icons/icon-cat-automoto-rotator.png\"},{\"id\":3,\"name\":\"Стройматериалы и инструменты\", \"img\":\"https://api.youla.io/files/icons/icon-cat-tools-rotator.png\"},{\"id\":4,\"name\":\"Автомобили\", \"img\":\"https://api.youla.io/files/icons/icon-cat-automobiles-rotator.png\"}],\"cpns\":[{\"id\":\"549755865628\",\"name\":\"13 RULES\",\"cash\":\"3\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/2f06179e4c46c0223636cc9c45308cd8.jpg\"},{\"id\":\"549755986943\",\"name\":\"24 часа Крымский Ветеринарный Центр\",\"cash\":\"3\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/1027eb0216a9774be5a3c6c31850948e.jpg\"},{\"id\":\"549756051728\",\"name\":\"ADRESS\",\"cash\":\"10\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/2576e09b41042e0e6da15b7075348885.jpg\"},{\"id\":\"549756002167\",\"name\":\"Angel Art\",\"cash\":\"5\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/1d960951494b71d7496b5c4646e0ad40.jpg\"},{\"id\":\"549756050158\",\"name\":\"BABOR Beauty SPA\",\"cash\":\"3\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/64c5a08c41166b126df5cafd47736de7.jpg\"},{\"id\":\"549755838433\",\"name\":\"Banzai\",\"cash\":\"10\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/eb524fec91fd01ebc1aebcdbd62313d2.jpg\"},{\"id\":\"549755990875\",\"name\":\"Beauty Logia\",\"cash\":\"5\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/dbfd098c7213051da4848e41af4764e9.jpg\"},{\"id\":\"549755980686\",\"name\":\"BEST\",\"cash\":\"5\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/77656b45067a4c7b06231f13059c61fd.jpg\"},{\"id\":\"549755998610\",\"name\":\"Best Bags\",\"cash\":\"10\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/ee972ed5ce837b02fa98399af6116510.jpg\"},{\"id\":\"549756020351\",\"name\":\"Bombshell\",\"cash\":\"10\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/5374f5ec9beb75ba9c0e79045415b6e0.jpg\"},{\"id\":\"549756010322\",\"name\":\"flowers.example\",\"cash\":\"5\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/11a9a3188f9ce4bca51f75ac4f0912cf.jpg\"},{\"id\":\"549756060304\",\"name\":\"ELENA MOROZOVA\",\"cash\":\"8\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/81faff7af6a3110f2c465dc77e0b8e92.jpg\"},{\"id\":\"549756053266\",\"name\":\"Coffeelele\",\"cash\":\"10\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/5caf6c4290b1ba4d7a8567056c2e0a04.jpg\"},{\"id\":\"549756050680\",\"name\":\"COSMO PRO\",\"cash\":\"2\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/20460e23df2d0b56bb2b8a44f3addfa0.jpg\"},{\"id\":\"549755883831\",\"name\":\"DOMBO\",\"cash\":\"5\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/0a84c216f73d5e85537874766b79d3c0.jpg\"},{\"id\":\"549756062592\",\"name\":\"EVOLA\",\"cash\":\"5\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/3599fcd486c28db257d25ddcc67831ee.jpg\"},{\"id\":\"549756054501\",\"name\":\"IQ007\",\"cash\":\"5\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/bdfb195e280b68bd1bfa37177f834203.jpg\"},{\"id\":\"549756033769\",\"name\":\"Kinder Store\",\"cash\":\"10\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/91d8df04739f2f6332b0a0b01aea3ea5.jpg\"},{\"id\":\"549756041377\",\"name\":\"KRASKIVINO\",\"cash\":\"10\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/46dfb1f1cb4d7bdb654c0542537bc094.jpg\"},{\"id\":\"549756058492\",\"name\":\"Medical Park\",\"cash\":\"5\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/3dd69e68c2ddbb83b790b096b68c49fe.jpg\"},{\"id\":\"549756017402\",\"name\":\"MIZON.UU\",\"cash\":\"5\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/c91fee956540a1df574208bc5d3fd798.jpg\"},{\"id\":\"549756056811\",\"name\":\"Nur- Sultan\",\"cash\":\"7\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/6ae6ac471586e9ffad482321aa745761.jpg\"},{\"id\":\"549755916923\",\"name\":\"PRO CONSULTING\",\"cash\":\"10\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/951d8c842fb1002d664a417e855bb9ab.jpg\"},{\"id\":\"549755831405\",\"name\":\"PetrovShow\",\"cash\":\"5\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/20f2f55290d92c64c41d4803b2c5e4fa.jpg\"},{\"id\":\"549756056444\",\"name\":\"DILNOZA KARIMOVA\",\"cash\":\"5\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/895ab4e05d5b7f5733d89eb6c4887780.jpg\"},{\"id\":\"549756031846\",\"name\":\"Smoke House\",\"cash\":\"10\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/e38bbf05313bb7907435b30693ceb95a.jpg\"},{\"id\":\"549756042636\",\"name\":\"Sova\",\"cash\":\"10\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/6ce1ed8f9a8c367767c3cff429de25cb.jpg\"},{\"id\":\"549756046332\",\"name\":\"Studio U\",\"cash\":\"7\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/44c5597b149cd11f7cd0eafc0d3f8a6d.jpg\"},{\"id\":\"549756054039\",\"name\":\"Testик\",\"cash\":\"10\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/50667368c4c137d9c8eeadf54ceb731e.jpg\"},{\"id\":\"549756040871\",\"name\":\"Welcome Кафе\",\"cash\":\"8\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/045dbcc0592abc54acfa7a44488ee6f9.jpg\"},{\"id\":\"549756041394\",\"name\":\"АЛЛАДИН\",\"cash\":\"5\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/cd548da70c02891086c23c12b61e2cdc.jpg\"},{\"id\":\"549755920479\",\"name\":\"АНГАР 17\",\"cash\":\"10\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/1748fa61a21a25ab3f5965d4f171ce5a.jpg\"},{\"id\":\"549755958050\",\"name\":\"БАРИС\",\"cash\":\"5\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/6bbed34599a71969deba7f9ab71bb75a.jpg\"},{\"id\":\"549756040030\",\"name\":\"Беларускiя Прадукты\",\"cash\":\"5\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/1ba9ba527760fa034eb5bc7117457ba5.jpg\"},{\"id\":\"549756031447\",\"name\":\"Бригантина\",\"cash\":\"8\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/015a7059ab4a2ce02846ac2dfac1465d.jpg\"},{\"id\":\"549756030537\",\"name\":\"Галерея мебели!\",\"cash\":\"5\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/5eae148a1ef165b6fabd69cd08c715ed.jpg\"},{\"id\":\"549755914144\",\"name\":\"Ганеша\",\"cash\":\"7\",\"cat_id\":\"1\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/802c0cdf0373953f3abe7b0e7e37dfbd.jpg\"},{\"id\":\"549756034468\",\"name\":\"Главхимчистка\",\"cash\":\"5\",\"cat_id\":\"3\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/ff1c3d6944951e30cc4536eff1289835.jpg\"},{\"id\":\"549755914901\",\"name\":\"Игротека\",\"cash\":\"10\",\"cat_id\":\"2\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/410397c712219b2886fdaa61163b21c4.jpg\"},{\"id\":\"549756048294\",\"name\":\"Красивые ноготки\",\"cash\":\"3\",\"cat_id\":\"4\",\"scores\":\"\",\"logo\":\"http:\\/\\/media.example\\/fs\\/lgs\\/d0b6358ac5cc77ea392ec39e79a61e52.jpg\"}]}")
                if (obj.getString("status") == "OK") {
                    // getString turns the numeric chash 84 into the string "84", which is what
                    // gets compared and stored.
                    val chash = obj.getString("chash")
                    // When the hash matches the stored one, nothing further happens: the lists,
                    // preferences and screen keep their current content.
                    if (chash != TApplication.clist_hash) { // compare hash and update lists
                        TApplication.clist_hash = chash;
                        // Both lists are emptied before refilling, so repeated loads with a new
                        // hash never stack duplicate entries.
                        TApplication.ctgrs.clear()
                        TApplication.cpns.clear()
                        var jarr = obj.getJSONArray("ctgrs")
                        val ctgrs_count = jarr.length()
                        var id: String; var name: String
                        for (i in 0 until ctgrs_count) {
                            val category: JSONObject = jarr.getJSONObject(i)
                            // Numeric ids such as 1 come back as "1", the form DrawItems compares
                            // against each place's cat_id string.
                            id = category.getString("id")
                            name = category.getString("name")
                            val cat: MutableMap<String, Any> = HashMap()
                            cat.put("id", id)
                            cat.put("name", name)
                            TApplication.ctgrs.add(cat)
                        }
                        jarr = obj.getJSONArray("cpns")
                        val cpns_count = jarr.length()
                        var logo: String; var cat_id: String
                        for (i in 0 until cpns_count) {
                            // A missing key in any entry throws JSONException and abandons the
                            // rest of the loop, the saves and the redraw.
                            val kp: JSONObject = jarr.getJSONObject(i)
                            id = kp.getString("id")
                            name = kp.getString("name")
                            logo = kp.getString("logo")
                            cat_id = kp.getString("cat_id")
                            val cpn: MutableMap<String, Any> = HashMap()
                            cpn.put("id", id)
                            cpn.put("name", name)
                            // The JSON cash value is not copied; every stored entry gets an empty
                            // string under "cash".
                            cpn.put("cash", "")
                            cpn.put("logo", logo)
                            cpn.put("cat_id", cat_id)
                            TApplication.cpns.add(cpn)
                        }
                        // Saved only after both lists are fully rebuilt, so the preferences
                        // receive the hash together with complete lists.
                        TApplication.SaveSPref(c, "clist_hash",TApplication.clist_hash);
                        TApplication.SaveAPref(c, "cpns",TApplication.cpns);
                        TApplication.SaveAPref(c, "ctgrs",TApplication.ctgrs);
                        // Runs on the main thread, which is required because DrawItems touches
                        // views and the adapter.
                        DrawItems() //redraw list
                    }
                }
            } catch (e: JSONException) {
                // Only JSONException is caught, covering malformed text, missing keys and wrong
                // types. The spinner and loader were already hidden at the top.
                e.printStackTrace()
            }
        }

        /**
         * Rebuilds allSampleData with one section per category that has at least one place,
         * scanning every place for every category. For example, category "1" collects every place
         * whose cat_id is "1", and a category with no matches produces no section.
         */
        fun DrawItems(){
            // The !! requires onCreate to have assigned the list; calling this earlier throws
            // NullPointerException.
            allSampleData!!.clear()
            var id: String; var name: String; var cat_id: String; var logo: String
            for (item in TApplication.ctgrs) {
                // Map values are stored as Any, so toString recovers the strings put in by
                // get_clist.
                id = (item["id"].toString())
                name = (item["name"].toString())
                val dm = SectionDataModel()
                dm.setHeaderTitle(name)
                dm.setHeaderId(id)
                val singleItem: ArrayList<SingleItemModel> = ArrayList()
                for (kp in TApplication.cpns) {
                    val kp_id = kp["id"].toString()
                    name = kp["name"].toString()
                    // cash is read but not passed on; each SingleItemModel gets an empty string as
                    // its third argument.
                    val cash = kp["cash"].toString()
                    cat_id = kp["cat_id"].toString()
                    logo = kp["logo"].toString()
                    // only items belonging to the current category
                    if (cat_id == id)
                        singleItem.add(SingleItemModel(kp_id, name, "", logo))
                }
                dm.setAllItemsInSection(singleItem)
                // Empty sections are left out, so a category only shows a header when it has
                // places under it.
                if (singleItem.size>0) {
                    allSampleData!!.add(dm)
                }
            }
            // A full refresh is needed because the list is cleared and refilled rather than
            // changed item by item.
            adapter.notifyDataSetChanged()
            // With no sections, page_loader is shown together with the no-results panel. Otherwise
            // all three are hidden, so the reload panel stays hidden in both branches.
            if (allSampleData!!.size == 0) {
                page_loader.visibility = RelativeLayout.VISIBLE
                _nores.visibility = LinearLayout.VISIBLE
                _reload.visibility = LinearLayout.GONE
            } else {
                page_loader.visibility = RelativeLayout.GONE
                _nores.visibility = LinearLayout.GONE
                _reload.visibility = LinearLayout.GONE
            }
        }

        /**
         * Refreshes the city title from TApplication.def_ci_id and then reloads the list. It needs
         * onCreate to have run, and the list is only redrawn if the payload hash differs from the
         * stored one.
         */
        fun updCity() {
            city_title.text = TApplication.getCityName(TApplication.def_ci_id)
            CoroutineScope(Dispatchers.Main).launch { get_clist()  }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before DrawItems at the end of onCreate, and before the adapter is
        // built around it.
        allSampleData= ArrayList()
        // Launched before any view is found, which is safe because Dispatchers.Main posts the
        // coroutine instead of running it inline. get_clist therefore starts only after onCreate
        // returns and every lateinit view is set.
        CoroutineScope(Dispatchers.Main).launch { get_clist() }
        //inflate view from fragment
        setContentView(R.layout.fragment_card)

        // Assigned before the adapter and layout manager use it, and before any launched get_clist
        // can reach the preference saves.
        c=this

        swipeRefresh=findViewById(R.id.swipeRefresh)
        // The spinner is cleared at the start of get_clist, so the gesture ends even when the hash
        // has not changed.
        swipeRefresh.setOnRefreshListener {
            CoroutineScope(Dispatchers.Main).launch { get_clist() }
        }
        city_title=findViewById(R.id.city_title)
        city_title.text = TApplication.getCityName(TApplication.def_ci_id)
        val rvItems=findViewById<RecyclerView>(R.id.cardView)
        // Tells the RecyclerView that adapter changes do not alter its own size.
        rvItems.setHasFixedSize(true)
        val llm = LinearLayoutManager(c, LinearLayoutManager.VERTICAL, false)


        // Receives the very list that DrawItems clears and refills, which is why
        // notifyDataSetChanged alone updates the screen.
        adapter = RecyclerViewDataAdapter(c, allSampleData)

        rvItems.setLayoutManager(llm)
        rvItems.setAdapter(adapter)

        // These three views are looked up after the adapter is set but before DrawItems, which
        // toggles their visibility.
        page_loader=findViewById(R.id.page_loader)
        _reload=findViewById(R.id._reload)
        _nores=findViewById(R.id._nores)
        val bt_reload=findViewById<Button>(R.id.bt_reload)
        // Runs the same load as the swipe gesture, repeating the hash check on each press.
        bt_reload.setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch { get_clist() }
        }

        // Draws whatever TApplication.ctgrs and cpns hold right now, before the launched get_clist
        // has had a chance to run.
        DrawItems()

     }
}
