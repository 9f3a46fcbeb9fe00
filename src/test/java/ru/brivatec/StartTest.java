package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.brivatec.areg.RegAuth;

/** J1: the splash preloads the catalogue and routes to the city choice, sign-in or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    private Intent startSplash() {
        TSplashScreen splash = Robolectric.buildActivity(TSplashScreen.class).setup().get();
        ShadowActivity sa = shadowOf(splash);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = sa.getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void firstRunPreloadsAndOpensCityChoice() {
        TApplication.def_ci_id = -1;
        Intent next = startSplash();
        assertEquals(MainFilterPage.class.getName(), next.getComponent().getClassName());
        assertFalse(TApplication.gcities.isEmpty());
        assertFalse(TApplication.auto_types.isEmpty());
    }

    @Test
    public void savedCityWithoutUserOpensSignIn() {
        TApplication.def_ci_id = 1;
        TApplication.usrInfo = new ru.brivatec.utils.TUinfo();
        Intent next = startSplash();
        assertEquals(RegAuth.class.getName(), next.getComponent().getClassName());
    }
}
