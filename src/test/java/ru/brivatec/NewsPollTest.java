/*
 * Drives the app/news poll as driver 201 and reads the notifications it posts through
 * Robolectric's NotificationManager shadow. An order is booked two minutes in the past and taken
 * by the driver, so the first poll after start reports a late pickup and shows the late timer in
 * the menu. Then the client accepts the driver's offer, which turns into an order request.
 * settle() makes sure each poll has answered before the latest notification is read, and the last
 * round checks that the request is not raised twice.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** J17: the app/news poll: the driver's countdown and the notifications it raises. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class NewsPollTest extends DriverWork {

    static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Null when nothing has been posted, so text() gives "" instead of failing.
    static Notification latest() {
        List<Notification> all = shadowOf(nm()).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    static String text(Notification n) {
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void driverIsToldOfALatePickupAndOfAnOrderRequestOnce() throws Exception {
        // The date, hour and minute fields split this moment as the order form sends them, so the
        // pickup time has already passed when the driver starts.
        Date ago = new Date(System.currentTimeMillis() - 120_000);
        String r = OrderData.call("action=orders/add", "uid=" + OrderData.CLIENT, "ofrom=Хабаровск, ул. Муравьёва-Амурского, 1",
                "ofrom_coord=48.4726,135.0538", "oto=Хабаровск, ул. Муравьёва-Амурского, 44", "oto_coord=48.482,135.076",
                "atype=1", "accept=1", "time_now=0", "dtime=" + new SimpleDateFormat("dd.MM.yyyy").format(ago),
                "order_h=" + new SimpleDateFormat("H").format(ago), "order_m=" + new SimpleDateFormat("m").format(ago));
        // Keeps only the digits after № in the reply. A reply without № is left whole and so fails
        // the later checks.
        String late = r.replaceAll(".*№(\\d+).*", "$1");
        OrderData.drive(late);
        startDriver(true);
        settle();
        Notification n = latest();
        assertEquals("Время подачи машины истекло!", text(n));
        assertEquals(late, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("oid"));
        // The timer item shows only after the poll has handled the late order, so it is waited for
        // before its label is read.
        waitFor(() -> MainActivity.page_menu.findItem(R.id.atimer).isVisible());
        assertEquals("Опоздание", ((TextView) MainActivity.page_menu.findItem(R.id.atimer).getActionView().findViewById(R.id.atime)).getText());

        // The client accepts the driver's price: a request to the driver, shown once; the late alarm waits 5 minutes.
        String own = OrderData.order(true);
        OrderData.call("action=drv/offer", "uid=" + OrderData.DRIVER, "oid=" + own, "price=450");
        // The greedy leading .* makes the group match the last "ofid" in the client's offers
        // reply.
        String ofid = OrderData.call("action=cli/offers", "uid=" + OrderData.CLIENT).replaceAll(".*\"ofid\":\"(\\d+)\".*", "$1");
        OrderData.call("action=cli/offerapply", "uid=" + OrderData.CLIENT, "ofid=" + ofid);
        // Clears earlier notifications so that latest() sees only what the next poll raises.
        nm().cancelAll();
        settle();
        assertEquals("Вам поступил запрос на заказ!", text(latest()));
        assertEquals(own, shadowOf(latest().contentIntent).getSavedIntent().getStringExtra("oid"));
        nm().cancelAll();
        // A further poll must post nothing: the request was already shown, and the late alarm is
        // not due again yet.
        settle();
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
    }
}
