/*
 * Opens the client's order screen for orders that driver 201 moves through their states on the
 * server. It then checks the details, the map, the driver tracking and the call, card and bonus
 * payment, rating, repeating, cancelling and deleting. open() waits for the first panel, so each
 * check runs on a loaded order. Menu actions go through the screen's own onCreateOptionsMenu and
 * onOptionsItemSelected. Orders the driver still holds are cancelled in @After, so each test's
 * driver starts free.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.brivatec.ui.order.TOrder;
import ru.brivatec.ui.order.TOrderView;

/** J10-J12: the order screen of the client: details, map, car, driver tracking, call; paying; cancel, delete, rating. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class OrderScreenTest extends AppTest {
    // Set by open(), so @After can close whichever screen a test left open.
    private ActivityController<TOrder> screen;
    /** An order driver 201 is carrying: cancelled after the test, so that he can take the next one. */
    private String taken;

    @Before
    public void client() throws ReflectiveOperationException {
        OrderData.signInClient();
        // A position poll of an earlier screen whose answer was dropped with that test's main looper leaves its busy flag set.
        Field polling = TOrderView.class.getDeclaredField("getdrvloc");
        polling.setAccessible(true);
        polling.setBoolean(null, false);
        // Two reasons are set, so that the cancel list has a second row at index 1, which
        // cancelWithReasonAndDelete picks.
        TApplication.cancel_reasons.clear();
        for (String[] r : new String[][]{{"1", "Передумал"}, {"2", "Долго ждать"}}) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", r[0]);
            m.put("name", r[1]);
            TApplication.cancel_reasons.add(m);
        }
    }

    @After
    public void close() {
        if (screen != null) close(screen);
        // Without this cancel the driver would still hold the order, and a later test's
        // orders/apply could not give him a new one.
        if (taken != null) OrderData.call("action=orders/cancel", "uid=" + OrderData.CLIENT, "oid=" + taken);
    }

    /** The order screen as the lists open it, once the order is shown. */
    private TOrder open(String oid, String ost) {
        Intent i = new Intent().putExtra("oid", oid).putExtra("ost", ost);
        screen = Robolectric.buildActivity(TOrder.class, i).setup();
        TOrder a = screen.get();
        // The first panel turns visible only once the order's details have been shown.
        waitFor(() -> a.findViewById(R.id.order_panel1).getVisibility() == View.VISIBLE);
        return a;
    }

    private static String text(TOrder a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(TOrder a) {
        GoogleMap[] m = new GoogleMap[1];
        // The map comes from the SupportMapFragment inside the TOrderView fragment. getMapAsync
        // answers through a callback, so the result is kept in a one-element array and waited for.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof TOrderView)
                ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(x -> m[0] = x);
        waitFor(() -> m[0] != null);
        return m[0];
    }

    /** Picks the item of that title from the screen's menu. */
    private static void menu(TOrder a, String title) {
        // A fresh RoboMenu filled by the screen holds exactly the items it offers for this order.
        // Asking for a title it does not offer fails the test.
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++)
            if (m.getItem(i).getTitle().toString().equals(title)) {
                a.onOptionsItemSelected(m.getItem(i));
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void showsRunningOrderTracksDriverAndCallsHim() {
        // Kept in taken, so that @After cancels the order the driver is carrying.
        String oid = taken = OrderData.order(false);
        OrderData.drive(oid, "start");
        TOrder a = open(oid, "5");
        assertEquals("В работе: ", text(a, R.id.o_status));
        assertEquals("Хабаровск, ул. Муравьёва-Амурского, 44", text(a, R.id.addr_2));
        assertEquals("300₽", text(a, R.id.o_summ));
        assertEquals(View.GONE, a.findViewById(R.id.driver_panel1).getVisibility());

        GoogleMap map = map(a);
        // Three markers, of which the driver's is the third (index 2). The route line has its two
        // end points.
        assertEquals(3, map.getMarkers().size());
        Marker driver = map.getMarkers().get(2);
        assertEquals("Ваш водитель", driver.getTitle());
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals(View.VISIBLE, TOrder.mTabHost.getTabWidget().getChildAt(1).getVisibility());
        LinearLayout car = a.findViewById(R.id.oc_items);
        assertEquals("ГАЗель Next", ((TextView) car.getChildAt(1)).getText().toString());

        // The driver's app reports a new place; the open screen moves his marker.
        OrderData.call("action=app/news", "uid=" + OrderData.DRIVER, "auth_mode=driver", "loc=48.49,135.09");
        // The open screen polls the driver's position, and the marker moves only when a poll
        // brings the new latitude.
        waitFor(() -> driver.getPosition().latitude == 48.49);

        // With CALL_PHONE granted, the call button places a call straight away instead of asking
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        a.findViewById(R.id.callbt).performClick();
        Intent call = next(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:89000000002", call.getDataString());
    }

    @Test
    public void finishedOrderIsPaidByCardOrBonusesThenRated() {
        String oid = OrderData.order(false);
        // Started and finished, the order is opened with status "3", and the screen offers
        // payment.
        OrderData.drive(oid, "start", "finish");
        TOrder a = open(oid, "3");
        View pay = a.findViewById(R.id.bt_pay);
        assertEquals(View.VISIBLE, pay.getVisibility());

        pay.performClick();
        // The dialog's negative button is the card choice: it opens the in-app browser on the
        // payment page for this order and the client's phone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent card = next(a);
        assertEquals(TInetBrowser.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getStringExtra("url").contains("paycli.php?oid=" + oid + "&phone=79000000003"));

        pay.performClick();
        // The positive button pays with bonuses. The server's o_payed flag is checked only after
        // the button has hidden and the loader has closed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> pay.getVisibility() == View.GONE && !TApplication._loader.isShowing());
        assertTrue(OrderData.call("action=orders/get", "uid=" + OrderData.CLIENT, "oid=" + oid).contains("\"o_payed\":\"1\""));

        menu(a, "Оценить заказ");
        // The rating menu item starts RewPage. Sending 4 stars finishes it with a thank-you toast,
        // and a second try is refused with a message.
        RewPage rew = Robolectric.buildActivity(RewPage.class, next(a)).setup().get();
        ((RatingBar) rew.findViewById(R.id.rew_rate)).setRating(4);
        rew.findViewById(R.id.rew_send).performClick();
        waitFor(rew::isFinishing);
        assertEquals("Спасибо за оценку!", ShadowToast.getTextOfLatestToast());
        menu(a, "Оценить заказ");
        assertEquals("Оценка уже оставлена ранее!", message());
    }

    @Test
    public void bonusPayRefusedShowsTheReason() {
        // Vehicle type "3" is used for an order that the client's bonuses cannot cover. The
        // refusal must leave the pay button in place.
        String oid = OrderData.order(false, "3", OrderData.CLIENT);
        OrderData.drive(oid, "start", "finish");
        TOrder a = open(oid, "3");
        a.findViewById(R.id.bt_pay).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> message().startsWith("Не хватает бонусов"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bt_pay).getVisibility());
    }

    @Test
    public void repeatedOrderIsQuotedWithItsAddressesAndType() throws Exception {
        ClientHomeTest.startHome(2);
        String oid = OrderData.order(false, "2", OrderData.CLIENT);
        TOrder a = open(oid, "0");
        menu(a, "Повторить заказ");
        ActivityController<NewOrder> form = Robolectric.buildActivity(NewOrder.class, next(a)).setup();
        // Waiting for either the button or a message lets a refused quote fail at once on the
        // empty-message assertion instead of running out the wait.
        waitFor(() -> NewOrder.bt_order_next.getVisibility() == View.VISIBLE || !message().isEmpty());
        assertEquals("", message());
        String quote = NewOrder.text_order3.getText().toString();
        assertTrue(quote, quote.contains("Машина: Газель"));
        // The second address of the repeated form must be the order's destination.
        assertEquals("Хабаровск, ул. Муравьёва-Амурского, 44", NewOrder.Companion.getOrder_addrses().get(1).getFull());
        close(form);
    }

    @Test
    public void cancelWithReasonAndDelete() {
        String oid = OrderData.order(false);
        TOrder a = open(oid, "0");
        menu(a, "Отменить заказ");
        OCancelDialog reasons = Robolectric.buildActivity(OCancelDialog.class, next(a)).setup().get();
        ListView list = reasons.findViewById(R.id.cancel_list);
        // Picking the second reason cancels the order. The screen finishes, and the server then
        // reports o_status "2".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor(a::isFinishing);
        assertTrue(OrderData.call("action=orders/get", "uid=" + OrderData.CLIENT, "oid=" + oid).contains("\"o_status\":\"2\""));
        close(screen);

        // Deleting: refused once a driver has taken the order meanwhile, done for a new one.
        taken = OrderData.order(false);
        String fresh = OrderData.order(false);
        // The screen is opened while the order is still free, so it still offers deleting. The
        // driver takes the order only afterwards, and the server refuses the delete.
        TOrder b = open(taken, "0");
        OrderData.drive(taken);
        menu(b, "Удалить заказ");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> message().equals("Заказ выполняется, его можно только отменить"));
        // After the refusal the screen stays open.
        assertTrue(!b.isFinishing());
        close(screen);

        TOrder c = open(fresh, "0");
        menu(c, "Удалить заказ");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(c::isFinishing);
        // Once deleted, the order is unknown to the server.
        assertTrue(OrderData.call("action=orders/get", "uid=" + OrderData.CLIENT, "oid=" + fresh).contains("Заказ не найден"));
    }
}
