/*
 * Runs the profile screen as a TabHost whose tabs are mirrored by a ViewPager of fragments, with
 * the tab set chosen by TApplication.auth_mode: a driver gets five tabs, anyone else gets Профиль
 * and Финансы. TabsAdapter owns the tab list, builds each page's fragment, keeps tab and page in
 * step in both directions and switches the visibility of the driver tabs as pages change. The
 * companion object holds static state shared with other classes: the running activity in c, the
 * tab host, the capture URI, the picker and mImageId. onCreate resets mImageId to 0 and the
 * capture URI to Uri.EMPTY, so both must be set again before an image result arrives.
 * onActivityResult turns that result into a file path and loads it into the image view chosen by
 * mImageId.
 */
package ru.brivatec.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TabHost

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.myhexaville.smartimagepicker.ImagePicker
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import ru.brivatec.CustomViewPager
import ru.brivatec.R
import ru.brivatec.TApplication

class TProfile : FragmentActivity() {
    private var mTabsAdapter: TabsAdapter? = null
    private var mViewPager: CustomViewPager? = null
    var v: View? = null
    /**
     * Camera and storage reads are checked and, on API 23 and above, requested together at startup
     * by checkPermissions.
     */
    var permissions: Array<String> = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE)


    /**
     * Binds a TabHost to a ViewPager. The TabHost only draws the tab strip, and the pager shows
     * the fragment for each tab. Tab index i and page index i refer to the same entry of mTabs, so
     * tabs and pages must be added only through addTab.
     */
    class TabsAdapter(activity: FragmentActivity, private val mTabHost: TabHost?, private val mViewPager: ViewPager?) : FragmentPagerAdapter(activity.supportFragmentManager), TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private val mContext: Context
        private val mTabs = ArrayList<TabInfo>()

        class DummyTabFactory(private val mContext: Context) : TabHost.TabContentFactory {

            // Each tab gets an empty view of zero minimum size, because the real content is in the
            // ViewPager and not in the TabHost's content area.
            override fun createTabContent(tag: String): View {
                val v = View(mContext)
                v.minimumWidth = 0
                v.minimumHeight = 0
                return v
            }

        }

        // Holds what getItem needs to build a page's fragment later: its class and its optional
        // argument Bundle.
        class TabInfo(private val tag: String, val clss: Class<*>, val args: Bundle?)

        // The tab is appended to mTabs before it is added to the TabHost, so when the pager is
        // told of the change, getCount already includes the new page.
        fun addTab(tabSpec: TabHost.TabSpec, clss: Class<*>, args: Bundle?) {
            tabSpec.setContent(DummyTabFactory(mContext))
            val tag = tabSpec.tag
            val info = TabInfo(tag, clss, args)
            mTabs.add(info)
            mTabHost!!.addTab(tabSpec)
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return mTabs.size
        }

        override fun getItem(position: Int): Fragment {
            val info = mTabs[position]
            // Builds the fragment by class name with the stored arguments. FragmentPagerAdapter
            // calls this only when the page's fragment is not already held by the fragment
            // manager.
            return Fragment.instantiate(mContext, info.clss.name, info.args)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            // Descendant focus is blocked while currentTab changes, so the tab widget's children
            // cannot take focus during the switch. The old focus mode is restored afterwards.
            val widget = mTabHost!!.tabWidget
            val oldFocusability = widget.descendantFocusability
            widget.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            mTabHost.currentTab = position
            widget.descendantFocusability = oldFocusability
            // The Финансы tab has a different index in each mode. Without driver mode there are
            // two tabs, so it is index 1; in driver mode there are five, so it is index 4. Either
            // way, selecting it calls TPtab3.ReLoad.
            if (position == 1 && TApplication.auth_mode != "driver") {
                TPtab3.ReLoad()
            }
            if (position == 4 && TApplication.auth_mode == "driver") {
                TPtab3.ReLoad()
            }
            setTabColor(mTabHost)
            // Selecting Профиль asks TApplication to hide the soft keyboard, using the activity
            // stored in c.
            if (position == 0) {
                TApplication.hideSoftKeyboard(c as Activity?)
            }
            // In driver mode, every page change first shows Профиль, Мое авто and Финансы and
            // hides the other two. Opening index 2 or 3 then leaves only Профиль and the opened
            // tab visible. For example, selecting page 3 shows tabs 0 and 3 and hides 1, 2 and 4.
            if (TApplication.auth_mode == "driver") {
                // Видимость закладок
                mTabHost.tabWidget.getChildAt(0).visibility = View.VISIBLE  // 1 закладка (Профиль)
                mTabHost.tabWidget.getChildAt(1).visibility = View.VISIBLE // 2 закладка (Мое авто)
                mTabHost.tabWidget.getChildAt(2).visibility = View.GONE // 3 закладка (Приоритет)
                mTabHost.tabWidget.getChildAt(3).visibility = View.GONE // 4 закладка (Индивидуальные заказы)
                mTabHost.tabWidget.getChildAt(4).visibility = View.VISIBLE // 5 закладка (Финансы)
                //----------------------------------------------------------------------------------
                if (position == 2) { // при открытии 3 закладки (Приоритет)
                    mTabHost.tabWidget.getChildAt(0).visibility = View.VISIBLE   // 1 закладка (Профиль)
                    mTabHost.tabWidget.getChildAt(1).visibility = View.GONE // 2 закладка (Мое авто)
                    mTabHost.tabWidget.getChildAt(2).visibility = View.VISIBLE // 3 закладка (Приоритет)
                    mTabHost.tabWidget.getChildAt(3).visibility = View.GONE // 4 закладка (Индивидуальные заказы)
                    mTabHost.tabWidget.getChildAt(4).visibility = View.GONE // 5 закладка (Финансы)
                }
                if (position == 3) { // при открытии 4 закладки (Индивидуальные заказы)
                    mTabHost.tabWidget.getChildAt(0).visibility = View.VISIBLE   // 1 закладка (Профиль)
                    mTabHost.tabWidget.getChildAt(1).visibility = View.GONE // 2 закладка (Мое авто)
                    mTabHost.tabWidget.getChildAt(2).visibility = View.GONE // 3 закладка (Приоритет)
                    mTabHost.tabWidget.getChildAt(3).visibility = View.VISIBLE // 4 закладка (Индивидуальные заказы)
                    mTabHost.tabWidget.getChildAt(4).visibility = View.GONE // 5 закладка (Финансы)
                }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onTabChanged(tabId: String) {
            // A tab click moves the pager to the same index, which triggers onPageSelected. A page
            // change sets the tab, so the two listeners keep each other in step.
            val position = mTabHost!!.currentTab
            mViewPager!!.setCurrentItem(position)
        }

        // Registers this adapter as the pager's adapter and as listener on both widgets. Both the
        // host and the pager must be non-null, or the !! throws.
        init {
            mContext = activity
            mTabHost!!.setOnTabChangedListener(this)
            mViewPager!!.adapter = this
            mViewPager.setOnPageChangeListener(this)

        }
    }

    /**
     * In driver mode, leaving Приоритет or Индивидуальные заказы (index 2 or 3) returns to Профиль
     * instead of closing the screen. Setting currentTab to 0 moves the pager through onTabChanged,
     * and onPageSelected(0) then applies its own driver visibility.
     */
    fun BackPressed() {
        // Only Приоритет and Индивидуальные заказы are intercepted in driver mode. From any other
        // tab, or outside driver mode, back closes the screen.
        if (TApplication.auth_mode == "driver") {
            if (mTabHost!!.currentTab == 2  || mTabHost!!.currentTab == 3 ) {
                mTabHost!!.tabWidget.getChildAt(0).visibility = View.VISIBLE  // 1й ярлык
                mTabHost!!.tabWidget.getChildAt(1).visibility = View.VISIBLE // 2й ярлык
                mTabHost!!.tabWidget.getChildAt(2).visibility = View.VISIBLE // 3й ярлык
                mTabHost!!.tabWidget.getChildAt(3).visibility = View.GONE  // 4й ярлык
                mTabHost!!.tabWidget.getChildAt(4).visibility = View.GONE  // 5й ярлык
                mTabHost!!.currentTab = 0
                return
            }
        }
        mViewPager!!.offscreenPageLimit = 0
        finish()
    }

    /**
     * The hardware back key and the action bar's home button (onOptionsItemSelected) both go
     * through BackPressed, so they behave the same.
     */
    override fun onBackPressed() {
        BackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_main)
        // c is set before any call that reads it, such as checkPermissions and dpToPx below.
        c = this
        mImageCaptureUri = Uri.EMPTY
        mImageId = 0
        imagePicker = ImagePicker(this, null, null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkPermissions itself issues the request when any permission is missing.
            if (!checkPermissions()) {
                requestPermission()
            }
        }
        mTabHost = findViewById(android.R.id.tabhost)
        // setup() must run before tabs are added, because this host is not inside a TabActivity.
        mTabHost!!.setup()
        mViewPager = findViewById(R.id.pager)
        mViewPager!!.setPagingEnabled(false)
        // A limit of 5 covers every tab, so fragments already built stay alive while the user
        // switches between tabs.
        mViewPager!!.offscreenPageLimit = 5
        mTabsAdapter = TabsAdapter(this, mTabHost, mViewPager)
        // Resulting indices in driver mode are 0 Профиль, 1 Мое авто, 2 Приоритет, 3
        // Индивидуальные заказы and 4 Финансы. Otherwise they are 0 Профиль and 1 Финансы.
        mTabsAdapter!!.addTab(mTabHost.newTabSpec("one").setIndicator("Профиль"), TPtab1_OLD::class.java, null)
        if (TApplication.auth_mode == "driver") {
            mTabsAdapter!!.addTab(mTabHost.newTabSpec("two").setIndicator("Мое авто"), TPtab2::class.java, null)
            mTabsAdapter!!.addTab(mTabHost.newTabSpec("4").setIndicator("Приоритет"), TPpriStatus::class.java, null)
            mTabsAdapter!!.addTab(mTabHost.newTabSpec("5").setIndicator("Индивидуальные заказы"), TPadvStatus::class.java, null)
        }
        mTabsAdapter!!.addTab(mTabHost.newTabSpec("6").setIndicator("Финансы"), TPtab3::class.java, null)

        // Высота закладок
        mTabHost!!.tabWidget.getChildAt(0).layoutParams.height = TApplication.dpToPx(c, 40)
        // Indices 0 and 1 exist in both modes. Indices 2 to 4 exist only in driver mode, which is
        // why they are set inside the check.
        mTabHost!!.tabWidget.getChildAt(1).layoutParams.height = TApplication.dpToPx(c, 40)
        if (TApplication.auth_mode == "driver") {
            mTabHost!!.tabWidget.getChildAt(2).layoutParams.height = TApplication.dpToPx(c, 40)
            mTabHost!!.tabWidget.getChildAt(3).layoutParams.height = TApplication.dpToPx(c, 40)
            mTabHost!!.tabWidget.getChildAt(4).layoutParams.height = TApplication.dpToPx(c, 40)
            // скрываем закладки при открывании
            mTabHost!!.tabWidget.getChildAt(2).visibility = View.GONE // 3й ярлык (Приоритет)
            mTabHost!!.tabWidget.getChildAt(3).visibility = View.GONE  // 4й ярлык (Индивидуальные заказы)
        }
        // Colours the initial tab before any page change has happened.
        setTabColor(mTabHost)

        // The optional "idx" extra is a string holding a tab index. For example, "1" opens Финансы
        // without driver mode and Мое авто in driver mode. parseInt throws NumberFormatException
        // if the text is not numeric.
        if (intent.hasExtra("idx")) {
            val idx = intent.getStringExtra("idx")!!
            val idx_i = Integer.parseInt(idx)
            mTabHost!!.currentTab = idx_i
        }

        // Show the Up button in the action bar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar!!.setHomeButtonEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // Keeps the static visibility flag in the companion object in step with the activity's
        // foreground state.
        activityResumed()
    }

    override fun onPause() {
        super.onPause()
        activityPaused()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            BackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun checkPermissions(): Boolean {
        // Collects the permissions that are not yet granted. If any are missing, the whole
        // permissions array is requested with code 100 and false is returned.
        val listPermissionsNeeded = ArrayList<String>()
        for (p in permissions) {
            val result = ContextCompat.checkSelfPermission(c!!, p)
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p)
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(c as Activity, permissions, 100)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100 && grantResults.size > 0) {
            val cameraPermission = grantResults[0]
        }
    }

    private fun requestPermission() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The image picker sees every result first. The code below then handles request code 200
        // or a pending capture URI.
        imagePicker.handleActivityResult(requestCode, resultCode, data)

        var filePath: String? = null
        // A successful result for request code 200 with a content Uri is resolved to a file path,
        // first through the MediaStore DATA column.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && null != data && data.data != null) {
            val mImageUri = data.data!!
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            var cursor = contentResolver.query(mImageUri, projection, null, null, null)!!
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(projection[0])
            filePath = cursor.getString(columnIndex)
            cursor.close()
            // When the provider gives no file path, the image is decoded and written to a new JPEG
            // in external storage, and that file's path is used instead.
            if (filePath == null) {
                val mimeType = contentResolver.getType(mImageUri)
                cursor = contentResolver.query(mImageUri, null, null, null, null)!!
                cursor.moveToFirst()
                try {
                    val ims = contentResolver.openInputStream(mImageUri)
                    val bitmap = BitmapFactory.decodeStream(ims)
                    // The name is made unique by the current time in milliseconds, giving
                    // tmp_taxi27_<millis>.jpg.
                    val suffix = "tmp_taxi27_" + System.currentTimeMillis() + ".jpg"
                    val tempFile = File(Environment.getExternalStorageDirectory(), suffix)
                    filePath = tempFile.path
                    try {
                        val out = FileOutputStream(filePath)
                        // Quality 100 keeps the copy as close to the decoded bitmap as JPEG
                        // allows.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.close()
                    } catch (e: IOException) {

                    } catch (outMems: OutOfMemoryError) {
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (outMems: OutOfMemoryError) {
                }
            }
        } else {
            // This branch covers every other request code or result. It uses the capture URI only
            // if one was set after onCreate reset it to EMPTY.
            if (mImageCaptureUri != Uri.EMPTY) {
                val cursor = contentResolver.query(mImageCaptureUri, null, null, null, null)
                if (cursor == null) {
                    // With no cursor from the resolver, the URI's own path is used directly.
                    filePath = mImageCaptureUri.path
                } else {
                    cursor.moveToFirst()
                    val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                    // getColumnIndex returns -1 when the DATA column is absent, and then filePath
                    // stays null and nothing is loaded.
                    if (idx > -1) filePath = cursor.getString(idx)
                    cursor.close()
                }
            }
        }
        // mImageId picks the target: 0 loads into the priority photo, 1 and 2 into the advertising
        // photo-control slots, and 3 into the profile avatar and then calls saveDlg.
        if (filePath != null) {
            val URL = "file://$filePath"
            if (mImageId == 0) {
                ImageLoader.getInstance().displayImage(URL, TPpriStatus.bt_car_photo2, TPpriStatus.options, object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
                        // The loaded URI is kept in TPpriStatus.d_pri_photo only after the image
                        // has actually been displayed.
                        TPpriStatus.d_pri_photo = imageUri
                    }

                }, ImageLoadingProgressListener { _, _, _, _ -> })
            }
            if (mImageId == 1 || mImageId == 2) {
                ImageLoader.getInstance().displayImage(URL, if (mImageId == 1) TPadvStatus.bt_car_photo1 else TPadvStatus.bt_car_photo2, TPadvStatus.options, object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
                        // The target view is compared by identity to decide which of the two photo
                        // fields receives the URI.
                        if (view === TPadvStatus.bt_car_photo1) TPadvStatus.car_photo1 = imageUri else TPadvStatus.car_photo2 = imageUri
                    }
                }, ImageLoadingProgressListener { _, _, _, _ -> })
            }
            if (mImageId == 3) {
                ImageLoader.getInstance().displayImage(URL, TPtab1_OLD.profile_ava, TPtab1_OLD.options, object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
                        // The avatar URI is stored before saveDlg is called, so that call can use
                        // it.
                        TPtab1_OLD.car_photo = imageUri
                        TPtab1_OLD.saveDlg()
                    }
                }, ImageLoadingProgressListener { _, _, _, _ -> })
            }
        }
    }

    companion object {
        private const val PERMISSION_REQUEST = 1
        /**
         * Holds the running TProfile activity. ExitProfile and hideSoftKeyboard cast it to
         * Activity, so it must be set before they are used.
         */
        var c: Context? = null
        lateinit var mTabHost: TabHost
        lateinit var mImageCaptureUri: Uri
        @JvmField
        var mImageId: Int = 0
        lateinit var imagePicker: ImagePicker
        /**
         * Only activityResumed and activityPaused write this flag, and other classes can read it.
         */
        var isActivityVisible: Boolean = false
            private set

        fun activityResumed() {
            TProfile.isActivityVisible = true
        }

        fun activityPaused() {
            TProfile.isActivityVisible = false
        }

        /**
         * First paints every tab with the unselected colour, then paints only currentTab with the
         * selected colour. For example, with five tabs and currentTab 2, tabs 0, 1, 3 and 4 get
         * the first colour and tab 2 gets the second.
         */
        fun setTabColor(tabhost: TabHost?) {
            val tab_count = tabhost!!.tabWidget.childCount
            for (i in 0..tab_count - 1) {
                tabhost!!.tabWidget.getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFFFF")) // unselected
            }
            val index = tabhost!!.currentTab
            tabhost!!.tabWidget.getChildAt(index).setBackgroundColor(Color.parseColor("#FFfae9af")) // selector
        }

        fun hideSoftKeyboard() {
            val activity = (c as Activity?)!!
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The token comes from the focused view of the activity in c. If nothing has focus,
            // the !! throws NullPointerException.
            imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        }

        /**
         * Closes whichever activity is held in c, which lets code outside this class end the
         * profile screen.
         */
        fun ExitProfile() {
            (c as Activity).finish();
        }

    }


}
