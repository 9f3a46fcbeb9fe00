/*
 * Covers the driver's on-line switch on MainActivity and the location handling behind it, using
 * Robolectric's shadow LocationManager and permission shadows. Flipping switch_injob sets
 * TApplication.gv_injob and the requesting-updates flag. A fix then shows up in
 * TApplication.gv_location, and after settle MainActivity._drv_live holds the server's view of the
 * driver. Without the location permission, fixes are dropped until the request with code 34 is
 * answered as granted. Turning GPS off brings a toast and a resolution prompt with code 199. The
 * last test checks that destroying the main screen removes its GPS listener and cancels its timer.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J13: the driver goes on and off line from the menu; his fixes reach the app and the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class DriverLineTest extends DriverWork {

    @Test
    public void onLineTheServiceReportsFixesOffLineItStops() throws Exception {
        // The true argument has the location permission in place, as the second test's false
        // followed by a manual grant shows.
        MainActivity main = startDriver(true);
        settle();
        // Before the switch is flipped, the server reports the driver as off line.
        assertEquals("0", MainActivity._drv_live);

        MainActivity.switch_injob.setChecked(true);
        assertEquals(1, TApplication.gv_injob);
        assertTrue(Utils.requestingLocationUpdates(main));
        // The fix is stored as a "lat,lng" string, so 48.4802 and 135.0719 become
        // "48.4802,135.0719".
        fix(48.4802, 135.0719);
        assertEquals("48.4802,135.0719", TApplication.gv_location);
        settle();
        // Only after settle does the server's live flag read "1".
        assertEquals("1", MainActivity._drv_live);

        MainActivity.switch_injob.setChecked(false);
        assertEquals(0, TApplication.gv_injob);
        assertFalse(Utils.requestingLocationUpdates(main));
        settle();
        assertEquals("0", MainActivity._drv_live);
    }

    @Test
    public void noFixesWithoutPermissionAndGpsPrompts() throws Exception {
        MainActivity main = startDriver(false);
        // Seeded to "0,0", so a dropped fix shows as no change at all.
        TApplication.gv_location = "0,0";
        MainActivity.switch_injob.setChecked(true);
        assertFalse(Utils.requestingLocationUpdates(main));
        fix(48.5, 135.1);
        assertEquals("0,0", TApplication.gv_location);

        MainActivity.requestPermissionLoc();
        // The request code 34 is reused below, because Robolectric does not answer the request and
        // the result has to be delivered by hand.
        assertEquals(34, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        fix(48.5, 135.1);
        // Once granted, the same fix that was dropped earlier is accepted.
        assertEquals("48.5,135.1", TApplication.gv_location);

        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The provider change is delivered on the main looper, so it is idled before the toast is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("Геолокация отключена!", ShadowToast.getTextOfLatestToast());
        assertEquals(199, shadowOf(main).getLastIntentSenderRequest().requestCode); // the prompt to turn location on
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        assertEquals("Геолокация OK!", ShadowToast.getTextOfLatestToast());
        settle(); // its requests answered here, not in the next test
    }

    @Test
    public void aClosedMainScreenStopsItsPollAndGps() throws Exception {
        MainActivity main = startDriver(true);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // While on the main screen, MainActivity.locLstnr is the only GPS listener registered.
        assertEquals(List.of(MainActivity.locLstnr), shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        // The lifecycle is driven through Instrumentation, because startDriver returns only the
        // activity and no controller.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        in.callActivityOnDestroy(main);
        assertEquals(List.of(), shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled. That
        // proves onDestroy cancelled CurrentLocation_timer.
        assertThrows(IllegalStateException.class, () -> main.CurrentLocation_timer.schedule(new TimerTask() { // cancelled
            @Override
            public void run() {}
        }, 60000));
    }
}
