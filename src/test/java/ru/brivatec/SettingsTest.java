/*
 * Signs a driver into the main screen, opens the settings page and checks its version label, then
 * taps sign-out and confirms the dialog. The test expects the user id and saved token to be
 * emptied and the main screen to finish. It then runs the splash from the intent that sign-out
 * started and expects it to go on to RegAuth.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.brivatec.areg.RegAuth;

/** J25: the settings page shows the version; signing out clears the session and restarts into sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class SettingsTest extends MainScreen {

    @Before
    public void fresh() {
        // Reuses StartTest's reset of the static app state so nothing set by an earlier test leaks
        // into this one.
        new StartTest().fresh();
    }

    @Test
    public void signOutClearsSessionAndRestartsIntoSignIn() throws Exception {
        MainActivity main = startMain("79000000002", "driver", 1);
        SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();
        assertEquals("v1.0", ((TextView) page.findViewById(R.id.app_ver)).getText().toString());

        page.findViewById(R.id.bt_sett1).performClick();
        StartTest.press(StartTest.dialog("будет сброшена"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", TApplication.usrInfo.uid);
        // With a default of null, this passes only if the key is still stored and holds the empty
        // string; a removed key gives null and fails.
        assertEquals("", page.getSharedPreferences("brivatec_sett", Context.MODE_PRIVATE).getString("app_token", null));
        assertTrue(main.isFinishing());
        TSplashScreen splash = Robolectric.buildActivity(TSplashScreen.class, started(TSplashScreen.class)).setup().get();
        started(RegAuth.class);
    }
}
