/*
 * Lets the user pick an address by panning a map under a fixed pin, then asks the server what
 * address lies at the map centre. onCreate copies the current address from AddressForm into the
 * shared maddr and picks a start location; the map arrives asynchronously and onMapReady calls
 * setUpMap, which installs the camera listeners. Each camera move clears markers and cancels any
 * pending lookup; when the camera settles a marker is dropped and updAddr schedules setAddrLoc
 * after 500 ms. All state lives in the companion object and is reset in onCreate, and the OK
 * button hands maddr back to AddressForm.
 */
package ru.brivatec

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import ru.brivatec.utils.NetW
import ru.brivatec.utils.Suggestion

class AddressMap : FragmentActivity(), OnMapReadyCallback {
    var pr: Activity = this

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.address_tab2)

        c = this
        initLoc = false
        // With check_cloc_add true and initLoc false, the first idle event still triggers a
        // lookup; clearing check_cloc_add later suppresses that first lookup.
        check_cloc_add = true
        mMarker = null
        mMap = null
        maddr.clear()
        markerImg = R.drawable.mylocation
        cLocation = Location("city")
        cLocation!!.longitude = 135.001419
        cLocation!!.latitude = 48.470456
        order_tarif_city = TApplication.f_city_name

        val cc = TApplication.getCCity()
        // Interpolating a missing map entry yields the text "null", so this comparison skips
        // cities without a stored location.
        if (cc.isNotEmpty() && "${cc["c_loc"]}" != "null")  cLocation = TApplication.StrToLocation("${cc["c_loc"]}")
        if (intent.hasExtra("order_tarif_city")) order_tarif_city = "${intent.getStringExtra("order_tarif_city")}"

        // Copying field by field keeps map edits out of AddressForm.addr until OK passes maddr to
        // setAddrFromMap.
        maddr.addr = AddressForm.addr.addr
        maddr.full = AddressForm.addr.full
        maddr.city = AddressForm.addr.city
        maddr.place = AddressForm.addr.place
        maddr.ish = AddressForm.addr.ish
        maddr.istarget = AddressForm.addr.istarget
        maddr.point = AddressForm.addr.point
        maddr.region = AddressForm.addr.region

        if (intent.hasExtra("fld")) {
            val fld : String = intent.getStringExtra("fld") ?: ""
            // Any other fld value, or none at all, keeps the default marker icon.
            if (fld == "ifld2") markerImg = R.drawable.mylocation1 else if (fld == "ifld4") markerImg = R.drawable.mylocation2 else if (fld == "ifld5") markerImg = R.drawable.mylocation3 else if (fld == "ifld6") markerImg = R.drawable.mylocation4 else markerImg = R.drawable.mylocation
        }

        progressbarPinUp = findViewById(R.id.progressbarPinUp)
        imgPinUp = findViewById(R.id.imgLocationPinUp)
        imgPinUp.setPadding(0, 0, 0, 128 )
        // Both images get the same 128 px bottom offset, and the progress image sits a further 11
        // dp higher.
        progressbarPinUp.setPadding(0, 0, 0, TApplication.dpToPx(c!!, 11) + 128 )

        c_add = findViewById(R.id.c_add)
        c_add.text = maddr.full
        aok_bt = findViewById(R.id.aok_bt)
        aok_bt.setOnClickListener {
            AddressForm.setAddrFromMap(maddr, order_tarif_city)
            finish()
        }

        val back: ImageButton = findViewById(R.id.back_bt)
        back.setOnClickListener {
            finish()
        }

        val cloc_bt: ImageButton = findViewById(R.id.cloc_bt)
        cloc_bt.setOnClickListener {
            // The last device fix is rebuilt through its "lat,lon" text form, the same form
            // StrToLocation parses for stored points.
            cLocation = TApplication.StrToLocation("${MainActivity.mLastLocation.latitude},${MainActivity.mLastLocation.longitude}")
            // Before the map has loaded, onMapReady centres it on cLocation.
            mMap?.clear()
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(cLocation!!.latitude, cLocation!!.longitude), 17f))
        }
        cloc_bt.visibility = View.GONE
        // The current-location button appears only when a device fix exists, and that fix then
        // replaces the city default as the start location.
        if (MainActivity.mLastLocation != null) {
            cLocation = TApplication.StrToLocation("${MainActivity.mLastLocation.latitude},${MainActivity.mLastLocation.longitude}")
            cloc_bt.visibility = View.VISIBLE
        }

        // A point already on the address has the highest priority, and keeping the first idle
        // event from overwriting it with a fresh lookup is why check_cloc_add is cleared.
        if (maddr.point.isNotEmpty()) {
            cLocation = TApplication.StrToLocation(maddr.point)
            check_cloc_add = false
        }

        mapview = (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)
        mapview!!.onCreate(savedInstanceState)
        mapview!!.onResume()
        try {
            mapview!!.getMapAsync(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // mMap was reset to null above, so this call returns at once unless the map callback
        // already ran; onMapReady repeats it.
        setUpMap(cLocation)
    }
    override fun onMapReady(map: GoogleMap) {
        mMap = map
        setUpMap(cLocation)
        mMap!!.uiSettings.isZoomControlsEnabled = true
    }

    companion object {
        var c: Context? = null
        lateinit var c_add: TextView
        lateinit var aok_bt: Button
        lateinit var imgPinUp: ImageView
        lateinit var progressbarPinUp: ImageView
        var mMap: GoogleMap? = null
        var mMarker: Marker? = null
        var mapview: SupportMapFragment? = null
        var cLocation: Location? = null
        var timer: Timer? = null
        var markerImg = 0
        var initLoc = false
        var check_cloc_add = true
        var order_tarif_city = ""
        var maddr = Suggestion()

        /**
         * Reverse-geocodes pos and rewrites maddr and the label. For pos 48.4704561, 135.0014189
         * the point becomes "48.470456,135.001419", with any decimal commas turned into dots.
         * Without a usable reply the label stays "Координаты " plus the point and istarget stays
         * "1"; a non-empty server address switches to the formatted address and "0".
         */
        suspend fun setAddrLoc(pos: LatLng) {
            cLocation!!.latitude = pos.latitude
            cLocation!!.longitude = pos.longitude
            maddr.point = (String.format("%.6f", pos.latitude)).replace(",", ".") + "," + (String.format("%.6f",pos.longitude)).replace(",", ".")
            maddr.istarget = "1"
            order_tarif_city = TApplication.f_city_name
            var addr = "Координаты " + maddr.point
            progressbarPinUp.visibility = View.VISIBLE
            val res = NetW.getReqJson("/api?a=atloc&loc="+ maddr.point , "get")
            progressbarPinUp.visibility = View.GONE
            // An empty reply or "ERR" counts as failure, and the coordinate label is kept.
            if (res.isNotEmpty() && res != "ERR") {
                try {
                    val rjsn = JSONObject(res)
                    if (rjsn.has("addr")) {
                        val plat = rjsn.getString("lat")
                        val plon = rjsn.getString("lon")
                        maddr.addr = rjsn.getString("addr")
                        maddr.city = rjsn.getString("city")
                        maddr.region = rjsn.getString("region")
                        maddr.place = ""
                        maddr.point = "$plat,$plon"
                        addr = "Координаты " + maddr.point
                        if (maddr.addr.isNotEmpty()) {
                            addr = AddressForm.getPointAddress(maddr)
                            maddr.istarget = "0"
                        }
                        // The tariff city falls back to the region when the server gives no city.
                        if (maddr.city.isNotEmpty()) order_tarif_city = maddr.city else order_tarif_city = maddr.region
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }
            maddr.full = addr
            c_add.text = maddr.full
        }

        /**
         * Each settle starts a fresh Timer, and the move listener cancels it, so only a pause of
         * 500 ms reaches the server. The timer thread launches onto the main dispatcher because
         * setAddrLoc touches views.
         */
        fun updAddr(pos: LatLng) {
            timer = Timer()
            timer!!.schedule( object : TimerTask() {
                override fun run() { CoroutineScope(Dispatchers.Main).launch { setAddrLoc(pos) } }
            }, 500)
        }
        // region Отрисовка карты

        fun setUpMap(mLastLocation: Location?) {
            if (mMap == null) return
            // Clearing on every move removes the placed marker while the pin image stands in for
            // it.
            mMap!!.setOnCameraMoveListener(GoogleMap.OnCameraMoveListener {
                mMap!!.clear()
                imgPinUp.visibility = View.VISIBLE
                if (timer != null) timer!!.cancel()
            })
            mMap!!.setOnCameraIdleListener(GoogleMap.OnCameraIdleListener {
                val pos = mMap!!.cameraPosition.target
                imgPinUp.visibility = View.GONE
                val options2 = MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(markerImg))
                mMarker = mMap!!.addMarker(options2)
                // Skipped exactly once, on the first idle after an existing point was loaded.
                if (initLoc || check_cloc_add) updAddr(pos)
                initLoc = true
                check_cloc_add = false
            })
            if (mLastLocation != null) {
                // mMarker is nulled in onCreate, so only the first setUpMap with a location places
                // the starting marker and centres the camera at zoom 17.
                if (mMarker == null) {
                    val options = MarkerOptions().position(LatLng(mLastLocation.latitude, mLastLocation.longitude)).title(maddr.full)
                    options.draggable(false)
                    mMarker = mMap!!.addMarker(options)
                    mMarker!!.setIcon(BitmapDescriptorFactory.fromResource(markerImg))
                    mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(mMarker!!.position, 17f))
                }
            }
        }
        // endregion
    }
}
