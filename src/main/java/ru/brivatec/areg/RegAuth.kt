/*
 * Runs a three-step registration flow in one activity: a TabHost with hidden tab buttons picks the
 * step, and a ViewPager with swiping turned off shows the matching fragment. TabsAdapter keeps the
 * two in sync, so switching the tab also switches the page, and the reverse. The companion object
 * stores the running activity and the TabHost in static fields, so its helpers for switching
 * pages, closing, showing the action bar, asking for permissions and calling can be used without
 * an instance. onCreate must run before any of these helpers, because they read those fields.
 */
package ru.brivatec.areg

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TabHost
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import ru.brivatec.CustomViewPager
import ru.brivatec.MainActivity
import ru.brivatec.MyAlertDialog
import ru.brivatec.R
import ru.brivatec.TApplication

class RegAuth : FragmentActivity() {
    /**
     * Each of the three steps is a fragment hosted by this single activity.
     */
    var dlg: AlertDialog? = null
    var ad: MyAlertDialog? = null
    lateinit var mTabsAdapter: TabsAdapter
    lateinit var mViewPager: CustomViewPager

    companion object {
        lateinit var aBar: ActionBar
        /**
         * Set in onCreate. Every companion helper reaches the activity through this field, so it
         * refers to the most recently created instance.
         */
        var form: Activity? = null
        lateinit var mTabHost: TabHost
        var permissions = arrayOf<String>("android.permission.CALL_PHONE")
        /**
         * Changing the tab calls TabsAdapter.onTabChanged, which moves the ViewPager to the same
         * index.
         */
        fun setPage(idx: Int) {
            mTabHost.setCurrentTab(idx)
        }

        /**
         * If TApplication.app_running is false, MainActivity is started first. The "p" extra is
         * added only when p is true. The activity is finished in both cases.
         */
        fun Close(p: Boolean) {
            if (!TApplication.app_running) {
                val intent = Intent(form as Context,MainActivity::class.java)
                if (p) {
                    intent.putExtra("p", p)
                }
                form?.startActivity(intent)
            }

            form?.finish()
        }

        /**
         * The action bar itself and its home and up affordances are turned on or off together.
         * aBar must already be assigned, or this throws UninitializedPropertyAccessException.
         */
        fun aBarVisible(v: Boolean) {
            if (v) {
                aBar.show()
            } else {
                aBar.hide()
            }
            aBar.setDisplayShowHomeEnabled(v)
            aBar.setHomeButtonEnabled(v)
            aBar.setDisplayHomeAsUpEnabled(v)
        }

        /**
         * Returns true only when every entry in permissions is already granted. Otherwise it
         * requests only the missing ones, with request code 99, and returns false. The user
         * answers asynchronously in onRequestPermissionsResult, not here.
         */
        fun checkPermissions(): Boolean {
            val list = ArrayList<String>()
            for (s in permissions) {
                // Only the permissions that are not yet granted are requested, with request code 99.
                if (ContextCompat.checkSelfPermission(form!!, s) != PackageManager.PERMISSION_GRANTED) {
                    list.add(s)
                }
            }
            if (!list.isEmpty()) {
                val activity = form
                val missing = list.toTypedArray()
                if (activity != null) {
                    ActivityCompat.requestPermissions(activity, missing, 99)
                }
                return false
            }
            return true
        }

        fun GoCall(tel: String?) {
            // Its return value is ignored. Because the permission request is asynchronous, the
            // check below still sees the state from before the user answers.
            checkPermissions()
            try {
                if (tel != null && tel.length == 11) {
                    val intent = Intent("android.intent.action.CALL")
                    // The first digit of an 11-character number is replaced with 8. For example,
                    // "71234567890" becomes "tel:81234567890". Any other length, or null, shows
                    // pview_txt6 instead.
                    val rest = tel.substring(1, tel.length)
                    intent.data = Uri.parse("tel:8$rest")
                    if (ActivityCompat.checkSelfPermission(
                            form!!,
                            "android.permission.CALL_PHONE"
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        Toast.makeText(
                            form!!,
                            "Необходимо разрешение телефонных вызовов.",
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    form!!.startActivity(intent)
                } else {
                    Toast.makeText(form!!, form!!.getString(R.string.pview_txt6), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(form!!, form!!.getString(R.string.pview_txt5), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tab_pager)

        form = this
        mTabHost = findViewById(android.R.id.tabhost)
        mTabHost.setup()
        mViewPager = findViewById(R.id.view_pager)
        // Steps can be changed only through setPage or the back key, never by swiping.
        mViewPager.setPagingEnabled(false)
        // A limit of 3 is enough to keep all three step fragments alive, so none of them is
        // destroyed while the user moves between steps.
        mViewPager.setOffscreenPageLimit(3)
        mTabsAdapter = TabsAdapter(this, mTabHost, mViewPager)

        val tabSpec = mTabHost.newTabSpec("phone").setIndicator("")
        mTabsAdapter.addTab(tabSpec, RegAuth_Tab1::class.java)
        val tabSpec2 = mTabHost.newTabSpec("verify").setIndicator("")
        mTabsAdapter.addTab(tabSpec2, RegAuth_Tab2::class.java)
        val tabSpec3 = mTabHost.newTabSpec("sms").setIndicator("")
        mTabsAdapter.addTab(tabSpec3, RegAuth_Tab3::class.java)

        // The tab buttons are hidden, so the TabHost acts only as a holder for the current-step
        // index.
        mTabHost.getTabWidget().getChildAt(0).visibility = View.GONE
        mTabHost.getTabWidget().getChildAt(1).visibility = View.GONE
        mTabHost.getTabWidget().getChildAt(2).visibility = View.GONE
    }

    /**
     * From step 2 this goes back to step 1, and from any other step to step 0. super is never
     * called, so the back key never closes this activity.
     */
    override fun onBackPressed() {
        if (mTabHost.currentTab == 2) {
            setPage(1)
        } else {
            setPage(0)
        }
    }

    /**
     * Unlike TabsAdapter.addTab, this sets the tab content from an Intent for cls rather than from
     * an empty view.
     */
    private fun addTab(
        tabHost: TabHost,
        tag: String,
        title: String,
        cls: Class<*>
    ) {
        val tabSpec = tabHost.newTabSpec(tag)
        tabSpec.setIndicator(title)
        tabSpec.setContent(Intent(this, cls))
        tabHost.addTab(tabSpec)
    }



    /**
     * Connects a ViewPager with a TabHost. Each tab gets an empty dummy view
     * as its content, while the fragments are shown in the ViewPager; tab
     * changes and page changes are kept in sync with each other.
     */
    class TabsAdapter(
        context: Context,
        fm: FragmentManager,
        tabHost: TabHost,
        pager: ViewPager
    ) : FragmentPagerAdapter(fm), TabHost.OnTabChangeListener,
        ViewPager.OnPageChangeListener {
        constructor(activity: FragmentActivity, tabHost: TabHost, pager: ViewPager) :
                this(activity, activity.supportFragmentManager, tabHost, pager)

        /**
         * Gives every tab an empty, zero-size view, because the visible content is the ViewPager's
         * fragment.
         */
        internal class DummyTabFactory(private val mContext: Context) :
            TabHost.TabContentFactory {
            override fun createTabContent(tag: String): View {
                val v = View(mContext)
                v.minimumWidth = 0
                v.minimumHeight = 0
                return v
            }
        }

        internal class TabInfo(private val tag: String, val clss: Class<*>)
        private val mContext: Context
        private val mTabHost: TabHost
        private val mTabs = ArrayList<TabInfo>()
        private val mViewPager: ViewPager
        override fun getCount(): Int {
            return mTabs.size
        }

        /**
         * A new fragment is created from the registered class name. FragmentPagerAdapter calls
         * this only when no fragment exists yet for that position.
         */
        override fun getItem(position: Int): Fragment {
            val info = mTabs[position]
            return Fragment.instantiate(mContext, info.clss.name)
        }

        /**
         * Tabs and pages share one index, in the order they were added.
         */
        fun addTab(tabSpec: TabHost.TabSpec, clss: Class<*>) {
            tabSpec.setContent(DummyTabFactory(mContext))
            val tag = tabSpec.tag
            val info = TabInfo(tag, clss)
            mTabs.add(info)
            mTabHost.addTab(tabSpec)
            notifyDataSetChanged()
        }

        override fun onTabChanged(tabId: String) {
            val position = mTabHost.currentTab
            mViewPager.currentItem = position
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        /**
         * Focus in the tab widget is blocked while the tab changes, so selecting a page does not
         * move focus to the hidden tab buttons. Setting the tab here calls onTabChanged again, but
         * the pager is already on that item, so the two do not keep calling each other.
         */
        override fun onPageSelected(position: Int) {
            val widget = mTabHost.tabWidget
            val oldFocusability = widget.descendantFocusability
            widget.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            mTabHost.currentTab = position
            widget.descendantFocusability = oldFocusability
        }

        override fun onPageScrollStateChanged(state: Int) {}

        /**
         * The adapter installs itself as the TabHost listener, the pager adapter and the page
         * listener, so it has to be created before any tabs are added.
         */
        init {
            mContext = context
            mTabHost = tabHost
            mViewPager = pager
            mTabHost.setOnTabChangedListener(this)
            mViewPager.adapter = this
            mViewPager.setOnPageChangeListener(this)
        }
    }

}
