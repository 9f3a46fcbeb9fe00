package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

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
        MainActivity.main_raedy = false;
        ShadowActivity sa = shadowOf(Robolectric.buildActivity(TSplashScreen.class).setup().get());
        Intent[] next = new Intent[1];
        // Screens left open may have started others meanwhile (a location prompt): the splash's is the main screen.
        waitFor(() -> (next[0] = sa.getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class),
                Robolectric.setupService(LocationUpdatesService.class).onBind(null));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next[0]).create().start().resume();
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

    /** The next screen the app started, checked to be of this class. */
    static Intent started(Class<?> cls) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }
}
