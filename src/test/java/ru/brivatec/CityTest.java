/*
 * Drives the city picker MainFilterPage in two flows: opened from the splash on a first run, and
 * opened from a running main screen with the "from_profile" extra. Both flows go through pickCity,
 * which types a search, waits until the list narrows to one matching row and taps it. The first
 * test checks that the pick is kept in TApplication and in the "brivatec_sett" preferences, and
 * that the splash goes on to RegAuth exactly once. The second checks the confirmation dialog, the
 * move of messaging topics from city 1 to city 2, and the restart through TSplashScreen.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import ru.brivatec.areg.RegAuth;

/** J2: choosing the city on the first run, and changing it later from the profile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class CityTest extends MainScreen {

    @Before
    public void fresh() {
        // Reuses StartTest's per-test reset on a throwaway instance, because this class extends
        // MainScreen and not StartTest.
        new StartTest().fresh();
    }

    // Returns the controller rather than the page, so the caller can still finish the activity's
    // lifecycle after the pick.
    private static ActivityController<MainFilterPage> pickCity(Intent open, String search) {
        ActivityController<MainFilterPage> ctl = Robolectric.buildActivity(MainFilterPage.class, open).setup();
        MainFilterPage page = ctl.get();
        ListView list = page.findViewById(R.id.f_select2);
        ((EditText) page.findViewById(R.id.f_search)).setText(search);
        // The wait ends only when the filter has left exactly one row and that row's "c_name"
        // starts with the search text. Without it, the click below could land on a stale,
        // unfiltered first row.
        waitFor(() -> list.getCount() == 1 && ((Map<?, ?>) list.getItemAtPosition(0)).get("c_name").toString().startsWith(search));
        // Inflates row 0 with the list's own adapter and clicks it, which stands for a tap on the
        // only match.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return ctl;
    }

    @Test
    public void firstRunPickSavesCityAndSignInOpensOnce() {
        // Opened before from the profile and left: the splash's opening asks for no confirmation.
        Intent before = new Intent(RuntimeEnvironment.getApplication(), MainFilterPage.class).putExtra("from_profile", 1);
        Robolectric.buildActivity(MainFilterPage.class, before).setup().pause().stop().destroy();
        TSplashScreen splash = StartTest.splash();
        // StartTest.next(splash) is the intent the splash itself started, so the picker opens
        // exactly as it does on a first run.
        ActivityController<MainFilterPage> ctl = pickCity(StartTest.next(splash), "Влад");
        MainFilterPage page = ctl.get();
        // On a first run a pick closes the picker by itself, with no dialog.
        assertTrue(page.isFinishing());
        ctl.pause().stop().destroy();
        // The splash moves on to sign-in only after the picker is torn down, and the null check at
        // the end shows nothing else was queued after it.
        assertEquals(RegAuth.class.getName(), StartTest.nextScreen(splash));
        // City 2 is the one found by "Влад". It is kept both in memory and under the same key in
        // preferences.
        assertEquals(2, TApplication.def_ci_id);
        assertEquals(2, page.getSharedPreferences("brivatec_sett", Context.MODE_PRIVATE).getInt("def_ci_id", -1));
        assertEquals("1", TApplication.city_usegrid);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void changeFromProfileAsksMovesTopicsAndRestarts() throws Exception {
        // Signed in as a driver in city 1, so the topic to be dropped is drv_1.
        MainActivity main = startMain("79000000002", "driver", 1);
        Intent open = new Intent(main, MainFilterPage.class).putExtra("from_profile", 1);
        pickCity(open, "Влад");
        // Finds the confirmation by its title and confirms it, which is what applies the change.
        StartTest.press(StartTest.dialog("Сменить город"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", TApplication.f_city_id);
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        // Both halves are checked: the new city's driver topic is added and the old one is
        // removed.
        assertTrue(topics.contains("drv_2") && !topics.contains("drv_1"));
        assertTrue(main.isFinishing());
        // A launch of TSplashScreen after the main screen finishes is the restart into the new
        // city.
        started(TSplashScreen.class);
    }
}
