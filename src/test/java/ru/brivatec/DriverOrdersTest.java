/*
 * Seeds the server with a plain order, an order(true) order whose 450 offer the client accepted,
 * and an order already driven. It then checks the three lists on TDriverOrders, their badges and
 * the balance line on MainActivity. A pull on the offers tab must reload it, and tapping a new
 * order opens TOrder only while the driver is on line. Pointing TApplication.gv_url_path at an
 * address that cannot answer shows that a failed load empties the list and hides the tab at index
 * 1. The second test checks that the server's city 2 replaces a cleared f_city_id, its name, the
 * action bar title and the saved preference.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.brivatec.ui.drv.TDriverOrders;
import ru.brivatec.ui.drv.TDrvOrder1;
import ru.brivatec.ui.drv.TDrvOrder2;
import ru.brivatec.ui.drv.TDrvOrder3;
import ru.brivatec.ui.order.TOrder;

/** J14: the driver's lists (new, offers, his own), their badges, the balance line and the city the server gives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class DriverOrdersTest extends DriverWork {

    static GridView grid(View page) {
        return page.findViewById(R.id.carddemo_grid_base1);
    }

    // Builds row 0 with the grid's own adapter and clicks it, which stands for a tap on the first
    // card.
    static void tap(View page) {
        grid(page).getAdapter().getView(0, null, grid(page)).performClick();
    }

    @Test
    public void listsBadgesAndOpeningAnOrderOnLine() throws Exception {
        String plain = OrderData.order(false);
        String own = OrderData.order(true);
        OrderData.call("action=drv/offer", "uid=" + OrderData.DRIVER, "oid=" + own, "price=450");
        // The greedy leading .* makes the regex keep the last ofid in the reply, so
        // ..."ofid":"12"... gives "12". With a single offer, that is the one just made.
        String ofid = OrderData.call("action=cli/offers", "uid=" + OrderData.CLIENT).replaceAll(".*\"ofid\":\"(\\d+)\".*", "$1");
        OrderData.call("action=cli/offerapply", "uid=" + OrderData.CLIENT, "ofid=" + ofid);
        String taken = OrderData.order(false);
        OrderData.drive(taken);
        MainActivity main = startDriver(true);

        // All three badges load asynchronously, so they are waited on together before any grid is
        // counted.
        waitFor(() -> badge(0).equals("1") && badge(1).equals("1") && badge(2).equals("1"));
        assertEquals(1, grid(TDrvOrder1.view).getCount());
        assertEquals(1, grid(TDrvOrder3.view).getCount());
        TextView accepted = grid(TDrvOrder3.view).getAdapter().getView(0, null, grid(TDrvOrder3.view)).findViewById(R.id.txt4);
        assertNotEquals(0, accepted.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG); // the order's sum, under the accepted price
        assertEquals(1, grid(TDrvOrder2.view).getCount());
        // The balance arrives asynchronously and is polled until it reads 1000.
        waitFor(() -> ((TextView) main.findViewById(R.id.acc_balance)).getText().toString().equals("Баланс: 1000"));
        TDrvOrder2.ChStatus(taken, "1"); // bookmarked by the order's id
        View mine = grid(TDrvOrder2.view).getAdapter().getView(0, null, grid(TDrvOrder2.view));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.p_bookmark).getVisibility());

        // A pull on the offers tab reloads the offers, with the driver's new one, and its spinner stops.
        OrderData.call("action=drv/offer", "uid=" + OrderData.DRIVER, "oid=" + OrderData.order(true), "price=500");
        SwipeRefreshLayout pull = TDrvOrder3.view.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter.
        // Reflection fetches it, so onRefresh can be called as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, so seeing it off below proves the refresh handler
        // stopped it.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        waitFor(() -> grid(TDrvOrder3.view).getCount() == 2 && !pull.isRefreshing());

        tap(TDrvOrder1.view);
        // While the driver is off line, the tap is refused with a message instead of opening the
        // order.
        assertEquals("Для просмотра заказа необходимо выйти на линию", message());
        MainActivity.switch_injob.setChecked(true);
        tap(TDrvOrder1.view);
        // A one-element array lets the lambda keep the intent it found. Each poll takes the next
        // started activity and skips any that is not TOrder.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(TOrder.class.getName()));
        assertEquals(plain, next[0].getStringExtra("oid"));
        assertEquals("0", next[0].getStringExtra("ost"));

        // The list cannot be loaded: it is emptied rather than left stale.
        settle();
        // Requests to this local address fail, so the reload triggered below cannot load anything.
        TApplication.gv_url_path = "http://127.0.0.1:9";
        // Going off line makes the list reload, and that reload now fails.
        MainActivity.switch_injob.setChecked(false);
        waitFor(() -> grid(TDrvOrder1.view).getCount() == 0 && badge(0).isEmpty()
                && TDriverOrders.mTabHost.getTabWidget().getChildAt(1).getVisibility() == View.GONE);
    }

    @Test
    public void serverMovesTheDriverToTheCityOfHisFix() throws Exception {
        MainActivity main = startDriver(true);
        settle();
        // The fix lies in the city the server reports as Vladivostok, id 2.
        fix(43.1155, 131.8855);
        // f_city_id is cleared to "0", so its change to "2" can only come from the server's reply.
        TApplication.f_city_id = "0";
        MainActivity.switch_injob.setChecked(true);
        waitFor(() -> message().equals("Ваш город изменен на Владивосток!"));
        assertEquals("2", TApplication.f_city_id);
        assertEquals("Владивосток", TApplication.f_city_name);
        assertEquals("Владивосток", main.getSupportActionBar().getTitle());
        // The new city is also saved as a string under "f_city_id" in the "brivatec_sett"
        // preferences, so it survives a restart.
        assertEquals("2", app().getSharedPreferences("brivatec_sett", Context.MODE_PRIVATE).getString("f_city_id", ""));
    }
}
