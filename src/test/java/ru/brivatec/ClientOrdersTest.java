/*
 * Exercises TClientOrders, whose three tab pages TCliOrder1, TCliOrder2 and TCliOrder3 each expose
 * a static view holding a card grid. Orders and offers are seeded on the server through OrderData
 * before the screen opens. The first test then waits for badges and grids to fill, accepts a
 * driver's counter-price through a confirmation dialog, and checks the intent that opens an order.
 * The second test presets MainActivity's static timer fields and an "_id4" extra, then checks that
 * the waiting-driver dialog and the late countdown in the options menu each lead to a TOrder
 * intent. Each test must open one screen through open, because the @After tears down that screen.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.brivatec.ui.cli.TCliOrder1;
import ru.brivatec.ui.cli.TCliOrder2;
import ru.brivatec.ui.cli.TCliOrder3;
import ru.brivatec.ui.cli.TClientOrders;
import ru.brivatec.ui.order.TOrder;

/** J9: the client's orders in three tabs, accepting a driver's price, the driver-waiting dialog and the pickup countdown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class ClientOrdersTest extends AppTest {

    @Before
    public void client() {
        // Every test acts as the seeded client.
        OrderData.signInClient();
        // The static ad_notify_close is reset to 0 because static fields keep values from earlier
        // tests.
        TClientOrders.ad_notify_close = 0;
    }

    // Assigned only by open. If a test never calls open, close fails on null.
    private ActivityController<TClientOrders> screen;

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    private TClientOrders open(Intent intent) {
        // setup() runs the activity through create, start and resume, so its tabs are built before
        // it is returned.
        screen = Robolectric.buildActivity(TClientOrders.class, intent).setup();
        return screen.get();
    }

    private static GridView grid(View tab) {
        return tab.findViewById(R.id.carddemo_grid_base1);
    }

    // A hidden badge is read as "", so a tab with no count compares equal to the empty string.
    private static String badge(TClientOrders a, int tab) {
        TextView b = TClientOrders.mTabHost.getTabWidget().getChildAt(tab).findViewById(R.id.badgeText);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    @Test
    public void listsAcceptsOfferAndOpensOrder() {
        // Three orders are seeded. The one made with order(true) is the one the driver later
        // offers a price on, and done is driven through to the end.
        String fresh = OrderData.order(false), own = OrderData.order(true), done = OrderData.order(false);
        OrderData.drive(done, "start", "finish");
        // The driver's offer of 350 on own is what fills the offers grid.
        OrderData.call("action=drv/offer", "uid=" + OrderData.DRIVER, "oid=" + own, "price=350");

        TClientOrders a = open(new Intent());
        // The wait covers two orders on the first tab's badge, the finished one on the second tab
        // and exactly one archived card. All of them load asynchronously.
        waitFor(() -> badge(a, 0).equals("2") && badge(a, 1).equals("1") && grid(TCliOrder2.view).getCount() == 1);
        Card archived = (Card) grid(TCliOrder2.view).getAdapter().getItem(0);
        assertEquals("Завершен", archived.getData("txt3"));
        TCliOrder2.ChStatus(done, "1"); // bookmarked by the order's id
        // The grid is looked up again after ChStatus, and a fresh row view is built, so the
        // bookmark icon reflects the new state.
        GridView archive = grid(TCliOrder2.view);
        assertEquals(View.VISIBLE, archive.getAdapter().getView(0, null, archive).findViewById(R.id.p_bookmark).getVisibility());
        // Row 1 of the active grid is fresh, the same row opened at the end of the test.
        Card newest = (Card) grid(TCliOrder1.v).getAdapter().getItem(1);
        assertEquals("Новый", newest.getData("txt3"));

        // The driver's price: accepted after a confirmation, then refused as already accepted.
        GridView offers = grid(TCliOrder3.view);
        TextView offered = offers.getAdapter().getView(0, null, offers).findViewById(R.id.txt4);
        assertNotEquals(0, offered.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG); // the order's own sum, struck through
        // Tapping the offer row asks for confirmation, quoting the offered price in its message.
        offers.getAdapter().getView(0, null, offers).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Согласиться за 350 ?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Acceptance goes to the server asynchronously, so the reply message is waited for rather
        // than read at once.
        waitFor(() -> message().equals("Ожидается подтверждение от водителя!"));
        // The offer item's ofok becomes "1" only after the list reloads. Only then does a second
        // tap get the already-accepted refusal.
        waitFor(() -> ((ru.brivatec.ui.ListGridCard) offers.getAdapter().getItem(0)).ofok.equals("1"));
        offers.getAdapter().getView(0, null, offers).performClick();
        assertEquals("Предложение уже принято, ожидается подтверждение от водителя.", message());

        while (shadowOf(a).getNextStartedActivity() != null) ;
        GridView active = grid(TCliOrder1.v);
        active.getAdapter().getView(1, null, active).performClick();
        Intent order = next(a);
        assertEquals(TOrder.class.getName(), order.getComponent().getClassName());
        assertEquals(fresh, order.getStringExtra("oid"));
        // "ost" carries the order's status, "0" for the untouched fresh order.
        assertEquals("0", order.getStringExtra("ost"));
    }

    @Test
    public void driverWaitingDialogAndLateCountdownOpenTheOrder() {
        // The negative timer value is what makes the counter read "Опоздание" in red below.
        MainActivity._atimer = "-02:10";
        // The timer's order id 1077 differs from the 1076 passed as "_id4", so the two intents can
        // be told apart.
        MainActivity._atimer_id = "1077";
        // An "_id4" extra makes the screen open with the waiting-driver dialog for that order.
        TClientOrders a = open(new Intent().putExtra("_id4", "1076"));
        AlertDialog d = TClientOrders.dlg;
        assertEquals("Водитель ожидает на адресе!", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent waiting = next(a);
        assertEquals("1076", waiting.getStringExtra("oid"));
        // The dialog opens the order with status "4", and the late counter opens its own order
        // with "1".
        assertEquals("4", waiting.getStringExtra("ost"));

        // RoboMenu stands in for the action bar menu, so the counter's action view is inflated and
        // can be read and clicked directly.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        TextView counter = menu.findItem(R.id.atimer).getActionView().findViewById(R.id.atime);
        assertEquals("Опоздание", counter.getText().toString());
        assertEquals(Color.RED, counter.getCurrentTextColor());
        counter.performClick();
        Intent late = next(a);
        assertEquals("1077", late.getStringExtra("oid"));
        assertEquals("1", late.getStringExtra("ost"));
    }
}
