/*
 * Checks that a Firebase message or the polling TaxiNotifyService becomes a notification whose
 * channel has no sound and whose tap opens TSplashScreen. The splash then forwards to the order
 * the notification names. An order's notification id is its order id, so the tests find it by
 * parsing the oid, while a message's notification gets id 0. Helpers read the shadow
 * NotificationManager, the sound of a notification's channel, and the intent saved in its
 * PendingIntent.
 */
package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import ru.brivatec.ui.order.TOrder;
import ru.brivatec.utils.NetClient;

/** J18: a push and the background poll become notifications that open the splash, and through it the order they tell of. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends MainScreen {

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Uri channelSound(Notification n) {
        return ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(n.getChannelId()).getSound();
    }

    private static Intent tap(Notification n) {
        // Robolectric's shadow keeps the Intent inside the PendingIntent, which is what a tap
        // would send.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushWithNotificationIsShownAndOpensSplash() {
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Key "i" gives the notification id, so "7" is posted as id 7.
        fcm.onMessageReceived(new RemoteMessage(Map.of("i", "7", "t", "Заказ №5", "m", "Водитель на месте"), "Заказ №5", "Водитель на месте"));
        fcm.onMessageReceived(new RemoteMessage(Map.of("i", "8", "t", "-", "m", "-"), null, null)); // data only: not shown
        // Without "i" the notification is posted as id 0, as the getNotification(0) check below
        // shows.
        fcm.onMessageReceived(new RemoteMessage(Map.of("t", "Новости", "m", "Скидка 10%"), "Новости", "Скидка 10%")); // no id
        shadowOf(Looper.getMainLooper()).idle();

        // Two of the three are shown, because the data-only message posts nothing.
        assertEquals(2, notifications().size());
        Notification n = notifications().getNotification(7);
        assertEquals("Заказ №5", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Водитель на месте", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TSplashScreen.class.getName(), tap(n).getComponent().getClassName());
        assertEquals("Новости", notifications().getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        // the app plays its own sound, so the channel adds none
        assertNull(channelSound(n));
    }

    @Test
    public void mainStartsThePollServiceWhichNotifiesNewMessagesAndOrders() throws Exception {
        MainActivity main = startMain("79000000003", "", 1);
        Intent svc = shadowOf(main).getNextStartedService();
        assertEquals(TaxiNotifyService.class.getName(), svc.getComponent().getClassName());
        // A message from uid 202 to 201 is posted straight to the server, so the poll has
        // something new to report.
        NetClient.netPost(TApplication.gv_url_path + "/im.php", "action=MSG_NEW", "uid=201", "dlg_id=-2", "rpl=202", "msg=Я подъехал");
        String[] orders = {OrderData.order(true), OrderData.order(true)};
        // Two orders, each offered at 450 by the driver, give two order notifications beside the
        // message's, three in all.
        for (String oid : orders) OrderData.call("action=drv/offer", "uid=" + OrderData.DRIVER, "oid=" + oid, "price=450");

        TApplication.use_service_news = 1;
        // use_service_news is set before the service starts, and the intent main started is reused
        // for it.
        TaxiNotifyService poll = Robolectric.buildService(TaxiNotifyService.class, svc).create().startCommand(0, 1).get();
        try {
            waitFor(() -> notifications().size() == 3);
        } finally {
            // stoptimertask runs in finally, so the poll stops even when the wait times out and no
            // timer outlives the test.
            poll.stoptimertask();
        }
        // The message notification has id 0. Its tap carries oid "0" and in_line "1".
        Notification n = notifications().getNotification(0);
        assertNull(channelSound(n));
        assertEquals("Новое сообщение", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Я подъехал", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = tap(n);
        assertEquals(TSplashScreen.class.getName(), open.getComponent().getClassName());
        assertEquals("0", open.getStringExtra("oid"));
        assertEquals("1", open.getStringExtra("in_line"));

        // Each order's notification, tapped, opens the splash and through it that order.
        for (String oid : orders) {
            // An order notification's id is its oid parsed as an int.
            throughSplash(tap(notifications().getNotification(Integer.parseInt(oid))));
            assertEquals(oid, started(TOrder.class).getStringExtra("oid"));
        }
        // The message's tap lands on the main screen: its oid "0" names no order.
        throughSplash(open);
        // Drains every activity started after the splash, and none may be TOrder. A null component
        // is allowed for implicit intents.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertNotEquals(TOrder.class.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
    }

    @Test
    public void pollStopsWithTheServiceAlsoAfterASecondStart() throws Exception {
        TaxiNotifyService poll = Robolectric.buildService(TaxiNotifyService.class).create().startCommand(0, 1).startCommand(0, 2).destroy().get();
        Thread.sleep(6000); // the first poll would come after 5 s
        // Both starts and the destroy come before the sleep, so counter 0 shows that neither start
        // left a poll running.
        assertEquals(0, poll.counter);
    }
}
