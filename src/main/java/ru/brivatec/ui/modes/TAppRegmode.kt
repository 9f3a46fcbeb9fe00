/*
 * Runs a registration screen with a chooser panel and three forms (isdrv, isldr, isurl). It
 * collects text, city and type spinners and photos, checks them on the device and posts them as
 * one request. Almost all state lives in the companion object, so onCreate must reset the field
 * lists and photo paths first, and sendRegData reads those statics. A photo goes from a button
 * click that records udp_img_idx, through ImagePicker, to onActivityResult; that method resolves a
 * file path, shows the picture with ImageLoader and stores the path only once loading completes.
 * sendRegData picks its fields by the visible panel, so a panel must be open before a submit
 * button is used.
 */
package ru.brivatec.ui.modes

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.myhexaville.smartimagepicker.ImagePicker
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import ru.brivatec.MainActivity
import ru.brivatec.MyAlertDialog
import ru.brivatec.R
import ru.brivatec.TApplication
import ru.brivatec.Utils
import ru.brivatec.utils.NetW

/**
 * Activity hosting the registration forms; its instance methods share the companion's views and
 * values with the static sendRegData.
 */
class TAppRegmode : Activity() {
    /**
     * Inside member functions this list takes precedence over the companion's three-entry
     * permissions, so checkPermissions checks and requests only CAMERA and READ_EXTERNAL_STORAGE.
     */
    var permissions: Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Resets the shared static state, fills the HTML info texts, builds photo blocks for extra
     * form fields, binds buttons, spinners and photo pickers, then applies intent extras and asks
     * for permissions. The static view references set here point at the latest created instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.regforms)
        // c is the context used by sendRegData, CloseRegForm and the messages; each new instance
        // replaces it.
        c = this
        // One picker serves every photo button; which button the result belongs to is told by
        // udp_img_idx, set just before choosePicture.
        imagePicker = ImagePicker(this, null, null)
        actionBar!!.setHomeButtonEnabled(true)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        // These lists outlive the activity, so without clearing them a second opening would keep
        // old entries whose buttons belong to a destroyed layout, and the driver check would
        // demand photos for them.
        regform_flds.clear()
        regform_flds_links.clear()
        // An empty string means no photo chosen yet; the submit checks and sendRegData test for
        // emptiness, and their !! calls need these to be non-null.
        passport_photo = ""
        drv_photo = ""
        // Default sent as fld1_0 when the switch is never toggled; the listener below sets "1" or
        // "0".
        fld1_0 = "0"
        d_car_photo = ""
        info_txt = findViewById(R.id.info_txt)
        var info = ""
        // A missing reg_info key leaves info empty, and the text view keeps whatever the layout
        // gives it.
        if (TApplication.sys_params.containsKey("reg_info")
        ) info =
            TApplication.sys_params["reg_info"].toString()
        if (info.isNotEmpty()) {
            // API 24 and above use the flag-taking fromHtml; older versions only have the
            // deprecated one-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                info_txt!!.text =
                    Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                info_txt!!.text = Html.fromHtml(info)
            }
            // Needed so links inside the HTML react to taps.
            info_txt!!.movementMethod =
                LinkMovementMethod.getInstance()
        }
        val info2Text: TextView =
            findViewById(R.id.info_txt2)
        var info2 = ""
        if (TApplication.sys_params.containsKey("reg_info2")
        ) info2 =
            TApplication.sys_params["reg_info2"].toString()
        // The second text is made visible only when reg_info2 has content.
        if (info2.isNotEmpty()) {
            info2Text.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= 24) {
                info2Text.text =
                    Html.fromHtml(info2, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                info2Text.text = Html.fromHtml(info2)
            }
            info2Text.movementMethod =
                LinkMovementMethod.getInstance()
        }
        // Panel 0 is the mode chooser; panels 1 to 3 are the forms opened by bt_r1, bt_r2 and
        // bt_r3 through openPanel.
        reg_panel0 = findViewById(R.id.reg_panel0)
        reg_panel1 = findViewById(R.id.reg_panel1)
        reg_panel2 = findViewById(R.id.reg_panel2)
        reg_panel3 = findViewById(R.id.reg_panel3)
        reg_panel0!!.visibility = View.VISIBLE
        reg_panel1!!.visibility = View.GONE
        reg_panel2!!.visibility = View.GONE
        reg_panel3!!.visibility = View.GONE
        val pass_photo_layout1: RelativeLayout =
            findViewById(R.id.pass_photo_layout1)
        val pass_photo_layout2: RelativeLayout =
            findViewById(R.id.pass_photo_layout2)
        // Container on the driver panel that receives the extra photo blocks.
        val fld_container1: LinearLayout =
            findViewById(R.id.fld_container1)
        // Build a photo picker block for every extra registration form field
        for (fldData in TApplication.regforms) {
            // Each regforms entry is read as a map with id, name and form; name becomes the
            // caption and form decides whether the block is shown.
            val fldId = fldData["id"] as String?
            val fldNm = fldData["name"] as String?
            val fldFrm = fldData["form"] as String?
            val fld_pane = RelativeLayout(this)
            val lp1 = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Outer block margins are 20 dp at the sides and 10 dp above and below, converted to
            // pixels.
            lp1.setMargins(TApplication.dpToPx(this, 20), TApplication.dpToPx(this, 10), TApplication.dpToPx(this, 20), TApplication.dpToPx(this, 10))
            fld_pane.layoutParams = lp1
            val lPanel = LinearLayout(this)
            val lp2 = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lPanel.orientation = LinearLayout.VERTICAL
            lp2.setMargins(0, 0, TApplication.dpToPx(this, 10), 0)
            lPanel.layoutParams = lp2
            val txtvw = TextView(this)
            val lp3 = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            txtvw.text = fldNm
            txtvw.setTypeface(txtvw.typeface, Typeface.BOLD)
            val pane_img_holder = RelativeLayout(this)
            val lp4 = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp1.setMargins(0, TApplication.dpToPx(this, 5), 0, 0)
            pane_img_holder.layoutParams = lp4
            val imgb = ImageButton(this)
            val lp6 = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The generated id is both the button's view id and the key into regform_flds_links,
            // so a click reports it through view.id and onActivityResult can find the entry again.
            val fid = Utils.genViewId()
            imgb.id = fid
            // A 100 by 100 dp button at the top centre of its holder, with a transparent
            // background so only the add_photo image shows.
            lp6.width = TApplication.dpToPx(this, 100)
            lp6.height = TApplication.dpToPx(this, 100)
            lp6.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            lp6.addRule(RelativeLayout.CENTER_HORIZONTAL)
            imgb.setBackgroundColor(Color.parseColor("#00000000"))
            imgb.scaleType = ImageView.ScaleType.FIT_CENTER
            imgb.setImageResource(R.drawable.add_photo)
            // Clearing mImageCaptureUri keeps a URI left from an earlier pick from being used when
            // this result carries no data.
            imgb.setOnClickListener { view ->
                mImageCaptureUri = null
                udp_img_idx = view.id
                imagePicker!!.choosePicture(true /* show camera intents */)
            }
            imgb.layoutParams = lp6
            // Record kept per field: id goes to the server as formfld_<id>, vid matches the picked
            // photo back, ibt is where the photo is shown, and form marks which entries are driver
            // fields.
            val data = HashMap<String, Any?>()
            data["id"] = fldId
            data["vid"] = fid.toString()
            data["ibt"] = imgb
            data["form"] = fldFrm
            regform_flds.add(data)
            // An empty link means no photo yet; onActivityResult fills it after the image loads,
            // and bt_auth1 and sendRegData read it.
            regform_flds_links[fid.toString()] = ""
            pane_img_holder.addView(imgb)
            lPanel.addView(txtvw)
            lPanel.addView(pane_img_holder)
            fld_pane.addView(lPanel)
            // Only driver fields are put on screen, yet every entry stays in regform_flds; the
            // submit check and sendRegData look only at driver entries, so entries of other forms
            // are neither required nor sent.
            if (fldFrm == "driver") fld_container1.addView(fld_pane)
        }

        reg_fld1_1 =
            findViewById(R.id.reg_fld1_1)
        reg_fld1_2 =
            findViewById(R.id.reg_fld1_2)
        reg_fld1_3 =
            findViewById(R.id.reg_fld1_3)
        reg_fld1_4 =
            findViewById(R.id.reg_fld1_4)
        reg_fld1_5 =
            findViewById(R.id.reg_fld1_5)
        reg_fld1_7 =
            findViewById(R.id.reg_fld1_7)
        reg_fld1_8 =
            findViewById(R.id.reg_fld1_8)
        reg_fld1_10 =
            findViewById(R.id.reg_fld1_10)
        reg_fld1_11 =
            findViewById(R.id.reg_fld1_11)
        reg_fld1_12 =
            findViewById(R.id.reg_fld1_12)
        reg_fld1_0 = findViewById(R.id.reg_fld1_0)
        // The switch state is kept as a string because sendRegData writes it straight into
        // fld1_0=...
        reg_fld1_0!!.setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked) {
                fld1_0 = "1"
            } else {
                fld1_0 = "0"
            }
        }

        reg_fld2_1 =
            findViewById(R.id.reg_fld2_1)

        reg_fld3_1 =
            findViewById(R.id.reg_fld3_1)
        reg_fld3_2 =
            findViewById(R.id.reg_fld3_2)
        reg_fld3_3 =
            findViewById(R.id.reg_fld3_3)
        reg_fld3_4 =
            findViewById(R.id.reg_fld3_4)
        reg_fld3_5 =
            findViewById(R.id.reg_fld3_5)
        reg_fld3_7 =
            findViewById(R.id.reg_fld3_7)

        reg_fld3_8 = findViewById(R.id.reg_fld3_8)
        reg_fld3_9 = findViewById(R.id.reg_fld3_9)
        reg_fld3_10 = findViewById(R.id.reg_fld3_10)
        reg_fld3_11 = findViewById(R.id.reg_fld3_11)
        // All three phone boxes start with the user's known phone; each submit reads its own box.
        reg_fld1_1!!.setText(TApplication.usrInfo.phone)
        reg_fld3_1!!.setText(TApplication.usrInfo.phone)
        reg_fld2_1!!.setText(TApplication.usrInfo.phone)
        val bt_1: Button = findViewById(R.id.bt_r1)
        // Each chooser button only switches panels; the panel left visible later decides the
        // reg_mode that is sent.
        bt_1.setOnClickListener { openPanel("isdrv") }
        val bt_2: Button = findViewById(R.id.bt_r2)
        bt_2.setOnClickListener { openPanel("isldr") }
        val bt_3: Button = findViewById(R.id.bt_r3)
        bt_3.setOnClickListener { openPanel("isurl") }
        val bt_back1: Button = findViewById(R.id.bt_back1)
        // Each back button closes the whole screen, not just the current panel.
        bt_back1.setOnClickListener { finish() }
        val bt_auth1: Button = findViewById(R.id.bt_auth1)
        // Driver submit: copies the text boxes into the statics that sendRegData reads, requires
        // every driver photo and text value, checks the phone, then sends. fld1_8 is copied and
        // sent but is not among the required values.
        bt_auth1.setOnClickListener {
            fld1_2 = reg_fld1_2!!.text.toString()
            fld1_3 = reg_fld1_3!!.text.toString()
            fld1_4 = reg_fld1_4!!.text.toString()
            fld1_5 = reg_fld1_5!!.text.toString()
            fld1_7 = reg_fld1_7!!.text.toString()
            fld1_8 = reg_fld1_8!!.text.toString()
            fld1_11 = reg_fld1_11!!.text.toString()
            fld1_12 = reg_fld1_12!!.text.toString()
            var fields_is_ok = true
            // Every driver field must have a photo link; flnk is non-null because every vid got an
            // entry when its block was built.
            for (fld in regform_flds) {
                val fvid = fld["vid"].toString()
                val ffrm = fld["form"].toString()
                val flnk: String? = regform_flds_links[fvid]
                if (ffrm == "driver") {
                    if (flnk!!.isEmpty()) fields_is_ok = false
                }
            }

            // Both the passport photo and d_car_photo are required; the else only skips the second
            // test once the first has already failed.
            if (passport_photo!!.isEmpty()) fields_is_ok = false
            else if (d_car_photo!!.isEmpty()) fields_is_ok = false
            if (fld1_2!!.isEmpty()) fields_is_ok = false
            if (fld1_3!!.isEmpty()) fields_is_ok = false
            if (fld1_4!!.isEmpty()) fields_is_ok = false
            if (fld1_5!!.isEmpty()) fields_is_ok = false
            if (fld1_7!!.isEmpty()) fields_is_ok = false
            // fld1_10 is not read from a text box in this handler; it holds the car mark chosen in
            // the spinner.
            if (fld1_10!!.isEmpty()) fields_is_ok = false
            if (fld1_11!!.isEmpty()) fields_is_ok = false
            if (fld1_12!!.isEmpty()) fields_is_ok = false
            if (fields_is_ok) {
                // Strip phone formatting; a valid number has 11 digits and starts with 7
                phone1 = reg_fld1_1!!.text.toString().replace("+", "")
                        .replace(" ", "")
                        .replace("-", "")
                        .replace(")", "")
                        .replace("(", "")
                // Example: "+7 (912) 345-67-89" becomes "79123456789", first character 7 and
                // length 11, so it passes; "8 912 345 67 89" becomes "89123456789" and fails on
                // the first character.
                var phone_is_ok = true
                // Tested before substring so an empty box gives the phone message instead of an
                // exception.
                if (phone1!!.isEmpty()) phone_is_ok = false
                if (phone_is_ok) {
                    val firstDigit =
                        phone1!!.substring(0, 1)
                    if (firstDigit != "7") phone_is_ok = false
                    if (phone1!!.length != 11) phone_is_ok = false
                    // sendRegData is a suspend function, so it runs inside a coroutine; the global
                    // city id is set from fld1_6 only after the request returns.
                    if (phone_is_ok) CoroutineScope(Dispatchers.Main).launch {
                        // do in main thread
                        sendRegData()
                        TApplication.f_city_id = fld1_6
                    } else
                        TApplication.showmessage(
                            c,
                            "",
                            "Проверьте правильность телефона!"
                        )
                } else TApplication.showmessage(
                    c,
                    "",
                    "Проверьте правильность телефона!"
                )
            } else TApplication.showmessage(
                c,
                "",
                "Все поля обязательны для заполнения!"
            )
        }

        val bt_back2: Button = findViewById(R.id.bt_back2)
        bt_back2.setOnClickListener { finish() }
        val bt_auth2: Button = findViewById(R.id.bt_auth2)
        // The second form has no text fields to check: it needs the passport photo and drv_photo,
        // then the same phone rule on reg_fld2_1.
        bt_auth2.setOnClickListener {
            var fields_is_ok = true
            // Same else-if shape as the driver form: drv_photo is tested only when the passport is
            // present, and either one missing shows the photo message.
            if (passport_photo!!.isEmpty()) fields_is_ok = false
            else if (drv_photo!!.isEmpty()) fields_is_ok = false
            if (fields_is_ok) {
                phone2 = reg_fld2_1!!.text.toString().replace("+", "")
                        .replace(" ", "")
                        .replace("-", "")
                        .replace(")", "")
                        .replace("(", "")
                var phone_is_ok = true
                if (phone2!!.isEmpty()) phone_is_ok = false
                if (phone_is_ok) {
                    val firstDigit =
                        phone2!!.substring(0, 1)
                    if (firstDigit != "7") phone_is_ok = false
                    if (phone2!!.length != 11) phone_is_ok = false
                    if (phone_is_ok) CoroutineScope(Dispatchers.Main).launch {
                        // do in main thread
                        sendRegData()
                    } else TApplication.showmessage(
                        c,
                        "",
                        "Проверьте правильность телефона!"
                    )
                } else TApplication.showmessage(
                    c,
                    "",
                    "Проверьте правильность телефона!"
                )
            } else TApplication.showmessage(
                c,
                "",
                "Проверьте добавление фото!"
            )
        }

        val bt_back3: Button = findViewById(R.id.bt_back3)
        bt_back3.setOnClickListener { finish() }
        val bt_auth3: Button = findViewById(R.id.bt_auth3)
        // The third form has no photos; it requires nine text fields, 3_2 to 3_11 without 3_6,
        // plus a valid phone in reg_fld3_1.
        bt_auth3.setOnClickListener {
            fld3_2 = reg_fld3_2!!.text.toString()
            fld3_3 = reg_fld3_3!!.text.toString()
            fld3_4 = reg_fld3_4!!.text.toString()
            fld3_5 = reg_fld3_5!!.text.toString()
            fld3_7 = reg_fld3_7!!.text.toString()
            fld3_8 = reg_fld3_8!!.text.toString()
            fld3_9 = reg_fld3_9!!.text.toString()
            fld3_10 = reg_fld3_10!!.text.toString()
            fld3_11 = reg_fld3_11!!.text.toString()
            var fields_is_ok = true
            if (fld3_2!!.isEmpty()) fields_is_ok = false
            if (fld3_3!!.isEmpty()) fields_is_ok = false
            if (fld3_4!!.isEmpty()) fields_is_ok = false
            if (fld3_5!!.isEmpty()) fields_is_ok = false
            if (fld3_7!!.isEmpty()) fields_is_ok = false
            if (fld3_8!!.isEmpty()) fields_is_ok = false
            if (fld3_9!!.isEmpty()) fields_is_ok = false
            if (fld3_10!!.isEmpty()) fields_is_ok = false
            if (fld3_11!!.isEmpty()) fields_is_ok = false
            if (fields_is_ok) {
                phone3 = reg_fld3_1!!.text.toString().replace("+", "")
                        .replace(" ", "")
                        .replace("-", "")
                        .replace(")", "")
                        .replace("(", "")
                var phone_is_ok = true
                if (phone3!!.isEmpty()) phone_is_ok = false
                if (phone_is_ok) {
                    val firstDigit =
                        phone3!!.substring(0, 1)
                    if (firstDigit != "7") phone_is_ok = false
                    if (phone3!!.length != 11) phone_is_ok = false
                    // Same flow as the driver form, with fld3_6 written to the global city after
                    // sending.
                    if (phone_is_ok) CoroutineScope(Dispatchers.Main).launch {
                        // do in main thread
                        sendRegData()
                        TApplication.f_city_id = fld3_6
                    } else
                        TApplication.showmessage(
                            c,
                            "",
                            "Проверьте правильность телефона!"
                        )
                } else TApplication.showmessage(
                    c,
                    "",
                    "Проверьте правильность телефона!"
                )
            } else TApplication.showmessage(
                c,
                "",
                "Все поля обязательны для заполнения!"
            )
        }

        f_select1 = findViewById(R.id.f_select1)
        f_select2 = findViewById(R.id.f_select2)
        f_select3 = findViewById(R.id.f_select3)
        // Preselect the currently chosen city in the city spinners
        var f_idx = -1
        // i counts positions in gcities, so f_idx becomes the list index of the entry whose c_id
        // equals the current city; with no match f_idx stays -1.
        var i = -1
        for (mMap in TApplication.gcities) {
            i++
            val sid =
                mMap["c_id"].toString()
            val sCNm =
                mMap["c_name"].toString()
            if (sid == TApplication.f_city_id) {
                f_idx = i
                break
            }
        }
        // One adapter over gcities, showing c_name, serves all three city spinners, so they share
        // the same item list and positions.
        val adapter1 = SimpleAdapter(
            c,
            TApplication.gcities,
            R.layout.simple_spinner_item,
            arrayOf("c_name"),
            intArrayOf(R.id.text1)
        )
        adapter1.setDropDownViewResource(R.layout.simple_spinner_item)
        f_select1!!.setAdapter(adapter1)
        f_select1!!.setSelection(f_idx)
        // All three city spinners write the same global f_city_id and f_city_name, so the last
        // selection made wins; each also keeps its own form's city, sent as ci_id.
        f_select1!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Position i indexes gcities directly because the adapter shows that list in order.
            // The shown label is recoloured black and set to the city name, then
            // City1SelectedListener gets the same arguments.
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View,
                i: Int,
                l: Long
            ) {
                val tHashMap =
                    TApplication.gcities[i]
                val cid = tHashMap["c_id"].toString()
                val ncity = tHashMap["c_name"].toString()
                val f_city_label: TextView =
                    view.findViewById(R.id.text1)
                f_city_label.setTextColor(Color.BLACK)
                TApplication.f_city_id = cid
                TApplication.f_city_name = ncity
                f_city_label.text = TApplication.f_city_name
                City1SelectedListener().onItemSelected(adapterView, view, i, l)
            }

            // Falls back to the position found at start-up.
            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                f_select1!!.setSelection(f_idx)
            }
        }

        f_select2!!.setAdapter(adapter1)
        f_select2!!.setSelection(f_idx)
        f_select2!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View,
                i: Int,
                l: Long
            ) {
                val tHashMap =
                    TApplication.gcities[i]
                val cid = tHashMap["c_id"].toString()
                val ncity = tHashMap["c_name"].toString()
                val f_city_label: TextView =
                    view.findViewById(R.id.text1)
                f_city_label.setTextColor(Color.BLACK)
                TApplication.f_city_id = cid
                TApplication.f_city_name = ncity
                f_city_label.text = TApplication.f_city_name
                // Same update as the first spinner, then hands off to City2SelectedListener.
                City2SelectedListener().onItemSelected(adapterView, view, i, l)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                f_select2!!.setSelection(f_idx)
            }
        }
        f_select3!!.setAdapter(adapter1)
        f_select3!!.setSelection(f_idx)

        f_select3!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View,
                i: Int,
                l: Long
            ) {
                val tHashMap =
                    TApplication.gcities[i]
                val cid = tHashMap["c_id"].toString()
                val ncity = tHashMap["c_name"].toString()
                val f_city_label: TextView =
                    view.findViewById(R.id.text1)
                f_city_label.setTextColor(Color.BLACK)
                TApplication.f_city_id = cid
                TApplication.f_city_name = ncity
                f_city_label.text = TApplication.f_city_name
                // Same update again, handing off to City3SelectedListener.
                City3SelectedListener().onItemSelected(adapterView, view, i, l)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                f_select3!!.setSelection(f_idx)
            }
        }

        // The type list shows each entry's name; the key of the chosen entry is what gets stored.
        val adapterAT = SimpleAdapter(
            c,
            TApplication.auto_types_for_drv,
            R.layout.simple_spinner_item,
            arrayOf("name"),
            intArrayOf(R.id.text1)
        )
        adapterAT.setDropDownViewResource(R.layout.simple_spinner_item)
        f_select1_2 = findViewById(R.id.f_select1_2)
        f_select1_2!!.setAdapter(adapterAT)
        // The selected type's key is kept in fld1_9 and sent as auto_type.
        f_select1_2!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View,
                i: Int,
                l: Long
            ) {
                val tHashMap =
                    TApplication.auto_types_for_drv[i]
                val cid = tHashMap["key"].toString()
                val nCar = tHashMap["name"].toString()
                val f_car_label: TextView =
                    view.findViewById(R.id.text1)
                // The chosen type is shown in yellow, unlike the black city labels.
                f_car_label.setTextColor(Color.YELLOW)
                fld1_9 = cid
                f_car_label.text = nCar
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                // With nothing selected, the spinner goes back to the first type.
                f_select1_2!!.setSelection(0)
            }
        }
        // Car marks come from TAppMode.carmarks and show cmTitle.
        val adapter3 = SimpleAdapter(
            c,
            TAppMode.carmarks,
            R.layout.simple_spinner_item,
            arrayOf("cmTitle"),
            intArrayOf(R.id.text1)
        )
        adapterAT.setDropDownViewResource(R.layout.simple_spinner_item)
        reg_fld1_10!!.setAdapter(adapter3)
        // This is the only place fld1_10 gets a value (the mark's cmName); bt_auth1 then checks
        // that value, not a text field.
        reg_fld1_10!!.onItemSelectedListener = CmarkSelectedListener()

        TApplication.hideSoftKeyboard(this)
        // Fixed photo buttons use negative codes so that onActivityResult knows where to show the picture
        bt_f1 = findViewById(R.id.bt_f1)
        // bt_f1 and bt_f3 on the driver form set -1 and -3, while bt2_f1 and bt2_f2 on the second
        // form set -4 and -5. onActivityResult maps -1 and -4 to passport_photo, -3 to d_car_photo
        // and -5 to drv_photo.
        bt_f1!!.setOnClickListener {
            mImageCaptureUri = null
            udp_img_idx = -1
            imagePicker!!.choosePicture(true /* show camera intents */)
        }
        bt_f3 = findViewById(R.id.bt_f3)
        bt_f3!!.setOnClickListener {
            mImageCaptureUri = null
            udp_img_idx = -3
            imagePicker!!.choosePicture(true /* show camera intents */)
        }
        bt2_f1 = findViewById(R.id.bt2_f1)
        bt2_f1!!.setOnClickListener {
            mImageCaptureUri = null
            udp_img_idx = -4
            imagePicker!!.choosePicture(true /* show camera intents */)
        }
        bt2_f2 = findViewById(R.id.bt2_f2)
        bt2_f2!!.setOnClickListener {
            mImageCaptureUri = null
            udp_img_idx = -5
            imagePicker!!.choosePicture(true /* show camera intents */)
        }
        // Display settings for every photo shown here: stub while loading, error image on failure,
        // memory and disk cache, EXIF rotation applied, and RGB_565 bitmaps, which use half the
        // memory of ARGB_8888.
        options = DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stub)
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_error)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()
        // A caller can skip the chooser by passing a panel name, for example for_open = "isdrv".
        if (intent.hasExtra("for_open")) openPanel(
            intent.getStringExtra("for_open")
        )
        // A passport photo given by the caller counts as already present: it fills passport_photo
        // and hides both pass_photo layouts. sendRegData leaves out a value containing "http", so
        // a remote photo is not uploaded again.
        if (intent.hasExtra("pass_photo")) {
            passport_photo =
                intent.getStringExtra("pass_photo")
            if (passport_photo!!.isNotEmpty()) {
                pass_photo_layout1.visibility = View.GONE
                pass_photo_layout2.visibility = View.GONE
            } else {
                pass_photo_layout1.visibility = View.VISIBLE
                pass_photo_layout2.visibility = View.VISIBLE
            }
        }
        // Runtime permissions exist only from API 23; checkPermissions itself sends the request
        // when something is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermissions()) {
                requestPermission()
            }
        }
        // Repeats the home-as-up setup from the start of onCreate; onOptionsItemSelected turns
        // that home press into finish().
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar!!.setHomeButtonEnabled(true)
    }

    /**
     * Shows one form panel and hides the chooser. The info text is hidden first and shown again
     * only for isdrv; null or any other value leaves the panels as they were, with the info text
     * hidden.
     */
    fun openPanel(for_open: String?) {
        info_txt!!.visibility = View.GONE
        if (for_open == "isdrv") {
            reg_panel0!!.visibility = View.GONE
            reg_panel1!!.visibility = View.VISIBLE
            reg_panel2!!.visibility = View.GONE
            reg_panel3!!.visibility = View.GONE
            info_txt!!.visibility = View.VISIBLE
        }
        if (for_open == "isldr") {
            reg_panel0!!.visibility = View.GONE
            reg_panel1!!.visibility = View.GONE
            reg_panel2!!.visibility = View.VISIBLE
            reg_panel3!!.visibility = View.GONE
        }
        if (for_open == "isurl") {
            reg_panel0!!.visibility = View.GONE
            reg_panel1!!.visibility = View.GONE
            reg_panel2!!.visibility = View.GONE
            reg_panel3!!.visibility = View.VISIBLE
        }
    }

    /**
     * Back closes the screen at once, whichever panel is open.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Collects the permissions not yet granted; if any are missing, it requests the whole list at
     * once with code 100, which onRequestPermissionsResult handles, and returns false.
     */
    private fun checkPermissions(): Boolean {
        val listPermissionsNeeded: MutableList<String> =
            ArrayList()
        for (pp in permissions) {
            if (ContextCompat.checkSelfPermission(
                    c!!, pp
                ) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(
                pp
            )
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                c as Activity,
                permissions,
                100
            )
            return false
        }
        return true
    }

    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result is examined, which is CAMERA because it comes first in the
        // requested list.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // On a denial above API 26, a dialog offers to open this app's system settings
                    // page, where the permission can be turned on by hand.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                        val alertDialog =
                            MyAlertDialog(this)
                        alertDialog.setTitle("Возможно необходимые разрешения запрещены ранее")
                        alertDialog.setMessage("Нажмите «ОК», чтобы перейти к настройкам приложений и разрешить их использование.")
                        alertDialog.setPositiveButton("OK") { dialogInterface, i ->
                            val intent =
                                Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                            // A package: URI tells the settings screen which app to show.
                            val uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            startActivity(intent)
                        }
                        alertDialog.setNegativeButton("Отмена") { dialogInterface, i ->
                            dialogInterface.dismiss()
                        }
                        alertDialog.show()
                    }
                }
            }
        }
    }

    /**
     * Lets ImagePicker handle its own result first, then works out a file path for the picture and
     * shows it on the button matching udp_img_idx. The path is saved only in the loading-complete
     * callback, so a picture that fails to load stays unrecorded and the form checks keep
     * rejecting the form.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker!!.handleActivityResult(
            requestCode,
            resultCode,
            data
        )
        var realPath: String? = null
        // First branch: request code 200 with a successful result that carries a URI.
        if (
            requestCode == 200 && resultCode == RESULT_OK && data != null && data.data != null
        ) {
            val selectedImage = data.data
            // "_data" is the MediaStore column that holds a file path. It can be null, or missing
            // from a provider's cursor, and then the picture is copied to a file instead.
            val projection = arrayOf("_data")
            // Asks the provider for the _data column; a columnIndex of -1 means the provider's
            // cursor does not have it.
            val cursor = contentResolver.query(selectedImage!!, projection, null, null, null)
            if (cursor != null) {
                val columnIndex = cursor.getColumnIndex(projection[0])
                if (cursor.moveToFirst() && columnIndex > -1) realPath = cursor.getString(columnIndex)
                cursor.close()
            }
            if (realPath == null) {
                // No file path available: copy the picture into a temporary JPEG file
                contentResolver.getType(selectedImage)
                val cursor1 = contentResolver.query(selectedImage, null, null, null, null)
                cursor1?.moveToFirst()
                try {
                    val bitmap = BitmapFactory.decodeStream(
                        contentResolver.openInputStream(selectedImage)
                    )
                    // Content that does not decode as a picture gets no copy; realPath stays null
                    // and no image is shown.
                    if (bitmap != null) {
                        // The millisecond timestamp keeps repeated picks from overwriting each
                        // other; the copy goes to the external storage root as a JPEG at quality
                        // 100.
                        val imageFileName = "tmp_taxi27_" + System.currentTimeMillis() + ".jpg"
                        realPath = File(
                            Environment.getExternalStorageDirectory(),
                            imageFileName
                        ).path
                        try {
                            val outStream = FileOutputStream(realPath)
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                            // Write errors and running out of memory are swallowed; realPath is
                            // already set, so the display step still runs, and a failed load
                            // leaves the field empty.
                            outStream.close()
                        } catch (e: IOException) {
                        } catch (e: OutOfMemoryError) {
                        }
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: OutOfMemoryError) {
                }
            }
        } else if (mImageCaptureUri != null) {
            // Used only when mImageCaptureUri is set; when the query gives no cursor, the URI's
            // own path is taken.
            val cursor = contentResolver.query(mImageCaptureUri!!, null, null, null, null)
            if (cursor == null) {
                realPath = mImageCaptureUri!!.path
            } else {
                cursor.moveToFirst()
                val columnIndex = cursor.getColumnIndex("_data")
                if (columnIndex > -1) {
                    realPath = cursor.getString(columnIndex)
                }
                cursor.close()
            }
        }

        if (realPath != null) {
            realPath =
                "file://" + realPath
            // A value above zero is treated as the generated view id of a form-field button and
            // matched against each entry's vid.
            if (udp_img_idx > 0) {
                for (fld in regform_flds) {
                    val fvid = fld["vid"].toString()
                    val ibt = fld["ibt"] as ImageButton?
                    if (fvid == udp_img_idx.toString() && ibt != null) {
                        ImageLoader.getInstance().displayImage(
                            realPath,
                            ibt,
                            options,
                            object : SimpleImageLoadingListener() {
                                override fun onLoadingComplete(
                                    imageUri: String,
                                    view: View,
                                    loadedImage: Bitmap
                                ) {
                                    // The stored link is what bt_auth1 requires to be non-empty
                                    // and what sendRegData uploads as formfld_<id>.
                                    regform_flds_links[fvid] = imageUri.replace("file://", "")
                                }
                            }, { _, _, _, _ -> })
                        // Stops at the first match; the last argument of displayImage above is a
                        // progress listener that ignores updates.
                        break
                    }
                }
            }
            // -1 is the driver form's passport button.
            if (udp_img_idx == -1) ImageLoader.getInstance().displayImage(
                realPath,
                bt_f1,
                options,
                object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(
                        imageUri: String,
                        view: View,
                        loadedImage: Bitmap
                    ) {
                        passport_photo = imageUri.replace("file://", "")
                    }
                }, { _, _, _, _ -> })
            // -3 writes d_car_photo, which the driver form requires.
            if (udp_img_idx == -3) ImageLoader.getInstance().displayImage(
                realPath,
                bt_f3,
                options,
                object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(
                        imageUri: String,
                        view: View,
                        loadedImage: Bitmap
                    ) {
                        d_car_photo = imageUri.replace("file://", "")
                    }
                }, { _, _, _, _ -> })

            // -4 is the second form's passport button and fills the same passport_photo as -1.
            if (udp_img_idx == -4) ImageLoader.getInstance().displayImage(
                realPath,
                bt2_f1,
                options,
                object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(
                        imageUri: String,
                        view: View,
                        loadedImage: Bitmap
                    ) {
                        passport_photo = imageUri.replace("file://", "")
                    }
                }, { _, _, _, _ -> })

            // -5 writes drv_photo, which the second form requires.
            if (udp_img_idx == -5) ImageLoader.getInstance().displayImage(
                realPath,
                bt2_f2,
                options,
                object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(
                        imageUri: String,
                        view: View,
                        loadedImage: Bitmap
                    ) {
                        drv_photo = imageUri.replace("file://", "")
                    }
                }, { _, _, _, _ -> })

        }
    }

    /**
     * Each of these four checks compares only the URI authority with a fixed provider name.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    /**
     * Maps a URI to a file path by provider: external storage documents by document id, downloads
     * and plain content URIs through the DATA column, other documents through MediaStore by type
     * and id. It returns "" when nothing is found, except in the downloads case, which returns
     * null.
     */
    @SuppressLint("NewApi")
    fun getRealPathFromURI_API19(
        context: Context,
        uri: Uri
    ): String? {
        var filePath = ""
        if (isExternalStorageDocument(uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            // A document id has the form volume:relative path, for example primary:DCIM/a.jpg,
            // which splits into primary and DCIM/a.jpg; both branches read split[1], so the id
            // must contain a colon.
            val split =
                docId.split(
                    ":".toRegex()
                ).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // primary maps to the main external storage root plus the relative path.
            if ("primary".equals(
                    split[0],
                    ignoreCase = true
                )
            ) filePath = Environment.getExternalStorageDirectory()
                .toString() + "/" + split[1] else {
                // Other volumes: the second external media directory is cut just before "Android"
                // and the relative path is appended. Example: /storage/1234-5678/Android/media/pkg
                // with DCIM/a.jpg gives /storage/1234-5678/DCIM/a.jpg. With a single media
                // directory, filePath stays empty.
                val pathUri =
                    context.getExternalMediaDirs()
                if (pathUri.size > 1) {
                    val path = pathUri[1].absolutePath
                    val idx = path.indexOf("Android")
                    filePath = path.substring(0, idx) + split[1]
                }
            }
            return filePath
        }
        if (isDownloadsDocument(uri)) {
            DocumentsContract.getDocumentId(uri)
            var cursor: Cursor? = null
            try {
                // The downloads provider is asked for the DATA column; the first row's value is
                // returned, and the finally block closes the cursor on every path.
                cursor = context.contentResolver.query(
                    uri,
                    arrayOf(MediaStore.Images.ImageColumns.DATA),
                    null,
                    null,
                    null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)
                    return cursor.getString(columnIndex)
                }
            } finally {
                cursor?.close()
            }
            return null
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Splitting "image:42" gives type image and id 42; an id without a colon is used as
            // both type and id.
            val wholeID = DocumentsContract.getDocumentId(uri)
            val split =
                wholeID.split(
                    ":".toRegex()
                ).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            val id: String
            val type: String
            if (split.size > 1) {
                id = split[1]
                type = split[0]
            } else {
                id = split[0]
                type = id
            }
            var contentUri: Uri? = null
            // type must be image, video or audio for the query to run, because contentUri is
            // dereferenced with !! below.
            if ("image" == type) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else if ("video" == type) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else if ("audio" == type) {
                contentUri =
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }
            // Looks up the row whose _id equals the document id and reads its DATA path.
            val cursor = context.contentResolver.query(
                contentUri!!,
                arrayOf(MediaStore.Images.Media.DATA),
                "_id=?",
                arrayOf(id),
                null
            )
            if (cursor != null) {
                val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex)
                }
                cursor.close()
            }
            return filePath
        }
        // Any other URI has its own DATA column read; getColumnIndexOrThrow throws when the
        // provider has no such column.
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        val cursor = context.contentResolver.query(
            uri, projection, null, null,
            null
        )
        if (cursor != null) {
            val column_index = cursor.getColumnIndexOrThrow(projection[0])
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(column_index)
            }
            cursor.close()
        }
        return filePath
    }

    /**
     * Empty; the request itself is made inside checkPermissions.
     */
    private fun requestPermission() {}

    /**
     * Empty; onCreate hides the keyboard through TApplication.hideSoftKeyboard instead.
     */
    fun hideSoftKeyboard(activity: AppCompatActivity?) {}

    /**
     * Companion state is shared by every instance and by the static sendRegData; onCreate rewrites
     * most of it for each new screen.
     */
    companion object {
        private val CAMERA_REQUEST =
            1888
        private val GALLERY_REQUEST =
            1889
        private const val PERMISSION_REQUEST = 1
        private const val RESULT_LOAD_IMAGE = 1
        private const val CROP_FROM_CAMERA = 2
        /**
         * Holds the latest activity instance; CloseRegForm casts it to Activity to finish it.
         */
        @SuppressLint("StaticFieldLeak")
        var c: Context? = null
        /**
         * Exposed to Java as a plain static field; it is cleared before every pick, and
         * onActivityResult uses it only when the first branch does not apply.
         */
        @JvmField
        var mImageCaptureUri: Uri? = null
        // Generated view id of the form field button, or a negative code of a fixed photo button
        var udp_img_idx = 0
        /**
         * fld1_6, fld2_6 and fld3_6 are sent as ci_id for the three forms, and fld1_9 as
         * auto_type; a null value is written as the text null.
         */
        var fld1_6: String? = null
        var fld1_9: String? = null
        var fld2_6: String? = null
        var fld3_6: String? = null
        /**
         * The cleaned phone for each form, kept after the phone check; sendRegData itself does not
         * send these.
         */
        var phone1: String? = null
        var phone2: String? = null
        var phone3: String? = null
        var f_select1: Spinner? = null
        var f_select2: Spinner? = null
        var f_select3: Spinner? = null
        var f_select1_2: Spinner? = null
        var options: DisplayImageOptions? = null
        /**
         * Three-entry list including WRITE_EXTERNAL_STORAGE; the activity's own methods use the
         * instance list of the same name instead.
         */
        var permissions: Array<String> = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        /**
         * One map per extra form field, with keys id, vid, ibt and form; paired with
         * regform_flds_links, which maps vid to the picked photo path, or "" when there is none.
         */
        var regform_flds = ArrayList<Map<String, Any?>>()
        var regform_flds_links: MutableMap<String, String> = HashMap()
        var passport_photo: String? = null
        var drv_photo: String? = null
        var d_car_photo: String? = null
        /**
         * "1" or "0", taken from the reg_fld1_0 switch.
         */
        var fld1_0: String? = null
        var bt2_f1: ImageButton? = null
        var bt2_f2: ImageButton? = null

        var totalSize = 0L
        var bt_f1: ImageButton? = null
        var bt_f3: ImageButton? = null

        /**
         * Views found in onCreate and kept statically, so the static sendRegData can tell which
         * panel is visible.
         */
        var info_txt: TextView? = null
        var reg_panel0: LinearLayout? = null
        var reg_panel1: LinearLayout? = null
        var reg_panel2: LinearLayout? = null
        var reg_panel3: LinearLayout? = null
        var imagePicker: ImagePicker? = null
        var reg_fld1_1: EditText? = null
        var reg_fld1_2: EditText? = null
        var reg_fld1_3: EditText? = null
        var reg_fld1_4: EditText? = null
        var reg_fld1_5: EditText? = null

        var reg_fld1_7: EditText? = null
        var reg_fld1_8: EditText? = null

        var reg_fld1_10: Spinner? = null
        var reg_fld1_0: Switch? = null

        var reg_fld1_11: EditText? = null
        var reg_fld1_12: EditText? = null

        /**
         * Snapshots of the driver form's text taken on submit; these strings, not the boxes, are
         * what sendRegData sends.
         */
        var fld1_2: String? = null
        var fld1_3: String? = null
        var fld1_4: String? = null
        var fld1_5: String? = null
        var fld1_7: String? = null
        var fld1_8: String? = null
        var fld1_10: String? = null
        var fld1_11: String? = null
        var fld1_12: String? = null

        var reg_fld2_1: EditText? = null
        var reg_fld3_1: EditText? = null
        var reg_fld3_2: EditText? = null
        var reg_fld3_3: EditText? = null
        var reg_fld3_4: EditText? = null
        var reg_fld3_5: EditText? = null
        var reg_fld3_7: EditText? = null
        var fld3_2: String? = null
        var fld3_3: String? = null
        var fld3_4: String? = null
        var fld3_5: String? = null
        var fld3_7: String? = null
        var fld3_8: String? = null
        var reg_fld3_8: EditText? = null
        var fld3_9: String? = null
        var reg_fld3_9: EditText? = null
        var fld3_10: String? = null
        var reg_fld3_10: EditText? = null
        var fld3_11: String? = null
        var reg_fld3_11: EditText? = null

        /**
         * Finishes whichever activity c last pointed at.
         */
        fun CloseRegForm() {
            (c as Activity).finish()
        }

        /**
         * Builds the request list: first the path, then uid and key=value strings. Entries
         * starting with [f] carry a local file path as value, and the rest are plain text. It
         * shows the loader around NetW.getReqJF; on an OK reply it shows info on the main screen,
         * reloads status and closes this form.
         */
        suspend fun sendRegData() {
            val nvps: MutableList<String> = ArrayList()
            // The request path goes first, ahead of every parameter.
            nvps.add("/app/anketa")
            nvps.add("uid=" + TApplication.usrInfo.uid)
            // The visible panel decides which registration mode is sent
            if (reg_panel1!!.visibility ==
                View.VISIBLE
            ) {
                for (fld in regform_flds) {
                    val fvid = fld["vid"].toString()
                    val ffid = fld["id"].toString()
                    val ffrm = fld["form"].toString()
                    val flnk: String? = regform_flds_links[fvid]
                    // Only driver fields with a photo are sent, named formfld_ plus the field id,
                    // with any leftover file: prefix removed.
                    if (ffrm == "driver") if (flnk!!.isNotEmpty()) nvps.add(
                        "[f]formfld_" + ffid + "=" + flnk.replace("file:", "")
                    )
                }
                if (passport_photo!!.isNotEmpty()) if (!passport_photo!!.contains(
                        "http"
                    )
                ) nvps.add(
                    "[f]passport_photo=" + passport_photo!!.replace("file:", "")
                )
                if (d_car_photo!!.isNotEmpty()) nvps.add(
                    "[f]d_car_photo=" + d_car_photo!!.replace("file:", "")
                )
                // Text values are sent as typed, including empty strings for the optional fld1_8.
                nvps.add("fld1_2=$fld1_2")
                nvps.add("fld1_3=$fld1_3")
                nvps.add("fld1_4=$fld1_4")
                nvps.add("fld1_5=$fld1_5")
                nvps.add("ci_id=$fld1_6")
                nvps.add("fld1_7=$fld1_7")
                nvps.add("fld1_8=$fld1_8")
                nvps.add("auto_type=$fld1_9")
                nvps.add("fld1_10=$fld1_10")
                nvps.add("fld1_11=$fld1_11")
                nvps.add("fld1_12=$fld1_12")
                nvps.add("fld1_0=$fld1_0")
                // reg_mode tells the server which form the parameters belong to.
                nvps.add("reg_mode=isdrv")
            } else if (reg_panel2!!.visibility ==
                View.VISIBLE
            ) {
                if (passport_photo!!.isNotEmpty()) if (!passport_photo!!.contains(
                        "http"
                    )
                ) nvps.add(
                    "[f]passport_photo=" + passport_photo!!.replace("file:", "")
                )
                if (drv_photo!!.isNotEmpty()) nvps.add(
                    "[f]drv_photo=" + drv_photo!!.replace("file:", "")
                )
                nvps.add("ci_id=$fld2_6")
                nvps.add("reg_mode=isldr")
            } else if (reg_panel3!!.visibility == View.VISIBLE) {
                nvps.add("fld3_2=$fld3_2")
                nvps.add("fld3_3=$fld3_3")
                nvps.add("fld3_4=$fld3_4")
                nvps.add("fld3_5=$fld3_5")
                nvps.add("ci_id=$fld3_6")
                nvps.add("fld3_7=$fld3_7")
                nvps.add("fld3_8=$fld3_8")
                nvps.add("fld3_9=$fld3_9")
                nvps.add("fld3_10=$fld3_10")
                nvps.add("fld3_11=$fld3_11")
                nvps.add("reg_mode=isurl")
            }
            // With no form panel visible, the request carries only the path and uid. The loader is
            // shown on c before the call and hidden after it returns.
            TApplication.showLoader(c)
            val res_ = NetW.getReqJF(*nvps.toTypedArray())
            TApplication.hideLoader()
            // An empty reply or the text ERR ends here without a message, and the form stays open
            // for another try.
            if (res_.isNotEmpty() && res_ != "ERR") {
                try {
                    // res and descr must both be present even on success; a missing key or a reply
                    // that is not JSON throws JSONException, which shows the generic error
                    // message.
                    val json = JSONObject(res_)
                    val res =
                        json.getString("res")
                    val descr =
                        json.getString("descr")
                    if (res == "OK") {
                        val info =
                            json.getString("info")
                        // The message goes through the main screen because this activity closes
                        // right after, in CloseRegForm.
                        TApplication.showmessage(
                            MainActivity.mFActivity,
                            "",
                            info
                        )
                        // Status is reloaded before the form closes.
                        TAppMode.reLoadStatus()
                        CloseRegForm()
                    }
                    else TApplication.showmessage(MainActivity.mFActivity, "", descr)
                } catch (e: JSONException) {
                    TApplication.showmessage(MainActivity.mFActivity, "", "Ошибка!")
                }
            }
        }

        private const val NOTIFY_ID =
            101
    }
}
