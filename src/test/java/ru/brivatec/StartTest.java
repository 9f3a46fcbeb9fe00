/*
 * Runs the splash screen and checks where it routes: to MainFilterPage when no city is saved, to
 * RegAuth without a signed-in user, and to MainActivity when a token is saved. The tests also
 * check the push topics subscribed, the optional and forced update prompts, retries after a failed
 * preload, and a failed messaging token. The other test classes share fresh and the static
 * helpers, which reset the app's static state and find and press dialogs.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.brivatec.areg.RegAuth;
import ru.brivatec.utils.TUinfo;

/** J1: the splash preloads the catalogue, subscribes the push topics, prompts for updates and routes on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends MainScreen {

    /**
     * Public and instance-level so other test classes can call it through new StartTest(). It
     * replaces the user, clears the running, ready and preload flags, and empties the topics an
     * earlier test subscribed.
     */
    @Before
    public void fresh() {
        TApplication.usrInfo = new TUinfo();
        TApplication.app_running = false;
        MainActivity.main_ready = false;
        TSplashScreen.preloadTask = false;
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
    }

    static String nextScreen(Activity a) {
        return next(a).getComponent().getClassName();
    }

    static TSplashScreen splash() {
        return Robolectric.buildActivity(TSplashScreen.class).setup().get();
    }

    /** Presses a dialog's button; the dialog hands the press to its listener through the main looper. */
    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog showing the text and returns it. */
    static AlertDialog dialog(String text) {
        // String.valueOf turns a dialog with no message into the text null instead of throwing, so
        // the wait keeps polling.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> topics() {
        // Takes a copy at this moment; comparing it with List.of also checks order, so the
        // expected lists fix the order in which the topics are reported.
        return List.copyOf(FirebaseMessaging.getInstance().getSubscribedTopics());
    }

    @Test
    public void firstRunPreloadsAndOpensCityChoice() {
        // A saved city id of -1 is the first-run case this test covers.
        assertEquals(-1, TApplication.def_ci_id);
        assertEquals(MainFilterPage.class.getName(), nextScreen(splash()));
        assertFalse(TApplication.gcities.isEmpty());
        assertEquals("-1", TApplication.auto_types.get(TApplication.auto_types.size() - 1).get("key"));
        assertEquals("1", TApplication.f_city_id);
        assertEquals(List.of("cli_all"), topics());
    }

    @Test
    public void savedCityWithoutUserOpensSignIn() {
        TApplication.def_ci_id = 2;
        TApplication.f_city_id = "2";
        assertEquals(RegAuth.class.getName(), nextScreen(splash()));
        assertEquals("2", TApplication.f_city_id);
        assertEquals(List.of("cli_all", "cli_2"), topics());
    }

    @Test
    public void signedInDriverOpensMainScreen() throws Exception {
        TApplication.def_ci_id = 1;
        TApplication.f_city_id = "1";
        TApplication.auth_mode = "driver";
        signIn("79000000002");
        TApplication.usrInfo = new TUinfo(); // the app keeps only the token: the splash learns the user
        assertEquals(MainActivity.class.getName(), nextScreen(splash()));
        assertEquals("201", TApplication.usrInfo.uid);
        assertTrue(TApplication.usrInfo.mode_drv);
        // A driver's topics use the drv_ prefix where a client's use cli_, plus one topic for the
        // city.
        assertEquals(List.of("drv_all", "drv_1"), topics());
    }

    @Test
    public void newVersionPromptsOptionalThenForcedUpdate() {
        TApplication.def_ci_id = 1;
        // With an app version of 0 the server's version is newer, so the splash offers an update;
        // declining it lets routing go on.
        TApplication.app_ver = 0;
        TSplashScreen s = splash();
        press(dialog("Доступно обновление"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(RegAuth.class.getName(), nextScreen(s));

        // Marks the update as required on the server; the finally block sets it back so a failure
        // here cannot leave later tests facing a forced update.
        server.sysp("app_ver_req", "1");
        try {
            s = splash();
            press(dialog("Необходимо установить важное обновление"), DialogInterface.BUTTON_POSITIVE);
            ListView links = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_list);
            shadowOf(links).performItemClick(0);
            Intent view = next(s);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://play.google.com/store", view.getDataString());
        } finally {
            server.sysp("app_ver_req", "0");
        }
    }

    @Test
    public void failedPreloadOffersRetry() {
        TApplication.def_ci_id = 1;
        // Each retry press repeats the preload with the path set just before it. Port 1 gives the
        // no-internet message, while the /down path and a web page in place of a reply give the
        // service-unavailable one. The real path lets the splash route on.
        String url = TApplication.gv_url_path;
        TApplication.gv_url_path = "http://127.0.0.1:1";
        TSplashScreen s = splash();
        AlertDialog d = dialog("отсутствует интернет");
        TApplication.gv_url_path = url + "/down";
        press(d, DialogInterface.BUTTON_POSITIVE);
        d = dialog("Сервис временно не доступен");
        TApplication.gv_url_path = url + "/pages"; // a web page in place of the reply
        press(d, DialogInterface.BUTTON_POSITIVE);
        d = dialog("Сервис временно не доступен");
        TApplication.gv_url_path = url;
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(RegAuth.class.getName(), nextScreen(s));
    }

    /** A device without messaging services: the token request fails. */
    @Implements(FirebaseMessaging.class)
    public static class NoToken {
        @Implementation
        protected Task<String> getToken() {
            return Task.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
    }

    @Test
    @Config(instrumentedPackages = "com.google.firebase.messaging", shadows = NoToken.class)
    public void failedTokenRequestStillPreloads() {
        TApplication.def_ci_id = 1;
        assertEquals(RegAuth.class.getName(), nextScreen(splash()));
        // With no token no topics are subscribed, yet routing still reaches sign-in.
        assertEquals(List.of(), topics());
    }
}
