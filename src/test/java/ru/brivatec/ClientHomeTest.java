package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.brivatec.ui.cli.TClientOrders;
import ru.brivatec.utils.TUinfo;

/** J6: the client home of a grid city: vehicle types as chips, drivers in sections or a grid, a driver's card. */
@RunWith(RobolectricTestRunner.class)
public class ClientHomeTest extends AppTest {

    /** Loads the catalogue through the splash for the city, then opens the seeded client's home (MainActivity). */
    static MainActivity startHome(String cityId, String cityName) {
        TApplication.def_ci_id = Integer.parseInt(cityId);
        TApplication.f_city_id = cityId;
        TApplication.f_city_name = cityName;
        TApplication.auth_mode = "";
        TApplication.addr_history.clear();
        TApplication.usrInfo = new TUinfo();
        TSplashScreen splash = Robolectric.buildActivity(TSplashScreen.class).setup().get();
        waitFor(() -> shadowOf(splash).getNextStartedActivity() != null);
        TApplication.usrInfo.uid = "202";
        TApplication.usrInfo.phone = "79000000003";
        Application app = RuntimeEnvironment.getApplication();
        LocationUpdatesService svc = Robolectric.setupService(LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class), svc.onBind(null));
        TApplication.app_is_first = false;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // The client's mode button bounces endlessly, which never lets Robolectric's main looper go idle.
        MainActivity.myAnim.setAnimationListener(null);
        main.get().findViewById(R.id.bt_app_mode).clearAnimation();
        return main.visible().get();
    }

    @Test
    public void driversByTypeAndADriversCard() {
        MainActivity home = startHome("2", "Владивосток");
        ShadowActivity sa = shadowOf(home);
        waitFor(() -> TTabNewsList.allcardsData.size() == 3);
        assertEquals("Газель", TTabNewsList.allcardsData.get(1).getHeaderTitle());
        assertEquals(5, TTabNewsList.chips.getChildCount());

        Chip gazel = (Chip) TTabNewsList.chips.getChildAt(2);
        gazel.performClick();
        waitFor(() -> TTabNewsList.driversCards.size() == 5);
        assertEquals(View.VISIBLE, TTabNewsList.listDrivers.getVisibility());
        assertEquals(View.GONE, TTabNewsList.my_recycler_view.getVisibility());

        RecyclerView grid = TTabNewsList.listDrivers;
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(View.VISIBLE, TTabNewsList.sliderView.getVisibility());
        assertTrue(TTabNewsList.cnt.getText().toString().contains("Пётр"));

        TTabNewsList.bt_call.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        TTabNewsList.bt_call.performClick();
        assertEquals("tel:89000000002", sa.getNextStartedActivity().getData().toString());
        TTabNewsList.bt_msg.performClick();
        Intent wa = sa.getNextStartedActivity();
        assertEquals("com.whatsapp", wa.getPackage());
        assertTrue(wa.getData().toString().contains("phone=79000000002"));

        TTabNewsList.nav_view.setSelectedItemId(R.id.orders);
        assertEquals(TClientOrders.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
    }
}
