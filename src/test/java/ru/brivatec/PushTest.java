package ru.brivatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import ru.brivatec.utils.NetClient;

/** J18: a push and the background poll become notifications that open the splash; a new push token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends MainScreen {

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushWithNotificationIsShownAndOpensSplash() {
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(Map.of("i", "7", "t", "Заказ №5", "m", "Водитель на месте"), "Заказ №5", "Водитель на месте"));
        fcm.onMessageReceived(new RemoteMessage(Map.of("i", "8", "t", "-", "m", "-"), null, null)); // data only: not shown
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications().size());
        Notification n = notifications().getNotification(7);
        assertEquals("Заказ №5", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Водитель на месте", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TSplashScreen.class.getName(), tap(n).getComponent().getClassName());
    }

    @Test
    public void newTokenIsSentToTheServer() throws Exception {
        signIn("79000000003");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-new-token");
        waitFor(() -> "fcm-new-token".equals(server.fbToken("202")));
        assertEquals("fcm-new-token", RuntimeEnvironment.getApplication().getSharedPreferences("brivatec_sett", 0).getString("fb_token", ""));
    }

    @Test
    public void mainStartsThePollServiceWhichNotifiesNewMessages() throws Exception {
        MainActivity main = startMain("79000000003", "", 1);
        Intent svc = shadowOf(main).getNextStartedService();
        assertEquals(TaxiNotifyService.class.getName(), svc.getComponent().getClassName());
        NetClient.netPost(TApplication.gv_url_path + "/im.php", "action=MSG_NEW", "uid=201", "dlg_id=-2", "rpl=202", "msg=Я подъехал");

        TApplication.use_service_news = 1;
        TaxiNotifyService poll = Robolectric.buildService(TaxiNotifyService.class, svc).create().startCommand(0, 1).get();
        try {
            waitFor(() -> notifications().getNotification(0) != null);
        } finally {
            poll.stoptimertask();
        }
        Notification n = notifications().getNotification(0);
        assertEquals("Новое сообщение", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Я подъехал", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = tap(n);
        assertEquals(TSplashScreen.class.getName(), open.getComponent().getClassName());
        assertEquals("0", open.getStringExtra("oid"));
        assertEquals("1", open.getStringExtra("in_line"));
    }
}
