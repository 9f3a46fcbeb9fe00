package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import info.androidhive.slidingmenu.model.NavDrawerItem;
import ru.brivatec.ui.drv.TDriverOrders;
import ru.brivatec.ui.modes.TAppMode;

/** J4: switching between client and worker (driver / loader) mode from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class AppModeTest extends MainScreen {

    /** After a restart through the splash: the main screen of the mode now saved. */
    private static MainActivity restarted(MainActivity old, String phone) throws Exception {
        assertTrue(old.isFinishing());
        started(TSplashScreen.class);
        return startMain(phone, TApplication.auth_mode, 1);
    }

    @Test
    public void workerBackToClientThenToWorkThroughTAppMode() throws Exception {
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
        MainActivity drv = startMain("79000000002", "driver", 1);
        Button back = drv.findViewById(R.id.bt_app_mode);
        assertEquals("Стать клиентом", back.getText().toString());
        back.performClick();
        assertEquals("", TApplication.auth_mode);
        assertTrue(drv.isFinishing());
        started(TSplashScreen.class);

        // The client's screen bounces its mode button without end (Robolectric's looper never idles):
        // its button opens TAppMode, whose start button switches the mode and restarts.
        TAppMode am = Robolectric.buildActivity(TAppMode.class).setup().get();
        Button start = am.findViewById(R.id.mode_bt_start);
        waitFor(start::isEnabled);
        assertEquals("Начать режим водителя", start.getText().toString());
        start.performClick();
        assertEquals("driver", TApplication.auth_mode);
        assertTrue(am.isFinishing());

        MainActivity again = restarted(drv, "79000000002");
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("drv_1"));
        ListView drawer = again.findViewById(R.id.list_slidermenu);
        assertEquals("Заказы", ((NavDrawerItem) drawer.getAdapter().getItem(0)).getTitle());
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof TDriverOrders);
    }
}
