package ru.brivatec;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import ru.brivatec.ui.drv.TDriverOrders;
import ru.brivatec.ui.drv.TDrvOrder1;
import ru.brivatec.ui.drv.TDrvOrder2;
import ru.brivatec.ui.drv.TDrvOrder3;

/** The driver jobs' common start: driver 201 signed in, on the main screen with his order lists. */
public abstract class DriverWork extends MainScreen {

    /** The app's request tasks are statics: one left unfinished by an earlier test would block its next request. */
    @Before
    public void freshStart() throws Exception {
        MainActivity.NewsTask = null;
        for (Class<?> c : new Class<?>[]{TDrvOrder1.class, TDrvOrder2.class, TDrvOrder3.class}) {
            Field f = c.getDeclaredField("NetFuncTask");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Driver 201 in Khabarovsk; the location service binds as on a device. */
    static MainActivity startDriver(boolean locationAllowed) throws JSONException {
        if (locationAllowed) shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity.switch_injob = null;
        MainActivity.geoService = false;
        MainActivity.pre_id_app = "";
        MainActivity._atimer = "";
        MainActivity._atimer_warning_last = 0;
        TApplication.gv_injob = 0;
        TApplication.gv_in_order = 0;
        MainActivity main = startMain("79000000002", "driver", 1);
        waitFor(() -> MainActivity.switch_injob != null && newsDone());
        return main;
    }

    static boolean newsDone() {
        return MainActivity.NewsTask != null && MainActivity.NewsTask.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** Waits until the requests already made have answered: the app's requests share one background queue. */
    static void settle() {
        waitFor(DriverWork::newsDone);
        MainActivity.getNews();
        waitFor(DriverWork::newsDone);
    }

    /** A GPS fix, as the device's location provider reports it. */
    static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String badge(int tab) {
        TextView b = TDriverOrders.mTabHost.getTabWidget().getChildAt(tab).findViewById(R.id.badgeText);
        return b.isShown() ? b.getText().toString() : "";
    }

    static void answer(int button) {
        AlertDialog d = dialog();
        assertNotNull(d);
        d.getButton(button).performClick();
    }

    static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static Intent order(String oid, String ost) {
        return new Intent(app(), ru.brivatec.ui.order.TOrder.class).putExtra("oid", oid).putExtra("ost", ost).putExtra("odid", oid);
    }
}
