package ru.brivatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONException;
import org.json.JSONObject;

import info.androidhive.slidingmenu.model.NavDrawerItem;
import ru.brivatec.utils.NetClient;
import ru.brivatec.utils.TUinfo;

/** The drawer jobs' common start: a signed-in user in a city goes through the splash to the main screen. */
public abstract class MainScreen extends AppTest {

    /** Signs the phone's user in at the server, as RegAuth does, and keeps the token. */
    static void signIn(String phone) throws JSONException {
        String url = TApplication.gv_url_path + "/connector.php";
        JSONObject r = new JSONObject(NetClient.netPost(url, "action=app/auth/step1", "userphone=" + phone, "devId=" + TApplication.devId));
        if (!r.has("utoken")) r = new JSONObject(NetClient.netPost(url, "action=app/auth", "userphone=" + phone,
                "devId=" + TApplication.devId, "scode=" + server.lastCode(phone)));
        TApplication.app_token = r.getString("utoken");
        TApplication.usrInfo = new TUinfo();
        TApplication.usrInfo.uid = r.getJSONObject("usrinfo").getString("uid");
    }

    /** The main screen through the splash; the client's endlessly bouncing mode button would keep the looper busy. */
    static MainActivity startMain(String phone, String mode, int city) throws JSONException {
        signIn(phone);
        TApplication.auth_mode = mode;
        TApplication.def_ci_id = city;
        TApplication.f_city_id = String.valueOf(city);
        TApplication.new_msgs = 0;
        return throughSplash(null);
    }

    /** The main screen as the splash opens it, the splash started as the launcher does or by a notification's tap. */
    static MainActivity throughSplash(Intent tap) {
        MainActivity.main_ready = false;
        TSplashScreen.preloadTask = false; // an earlier test may have ended with its preload in flight
        Robolectric.buildActivity(TSplashScreen.class, tap).setup();
        Intent next = started(MainActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class),
                Robolectric.setupService(LocationUpdatesService.class).onBind(null));
        TApplication.app_is_first = false; // the first run bounces the home's menu button as well
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).create().start().resume();
        MainActivity.myAnim.setAnimationListener(null);
        c.get().findViewById(R.id.bt_app_mode).clearAnimation();
        return c.visible().get();
    }

    /** Taps the drawer row with this id, as the user does; the row must be there. */
    static void drawer(MainActivity main, String id) {
        ListView list = main.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((NavDrawerItem) list.getAdapter().getItem(i)).getId().equals(id)) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no drawer item " + id);
    }

    /** The next screen of this class the app starts, waited for; others started meanwhile (a prompt, a picker) are passed over. */
    static Intent started(Class<?> cls) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    static Intent started(Predicate<Intent> which) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && which.test(next[0]));
        return next[0];
    }
}
