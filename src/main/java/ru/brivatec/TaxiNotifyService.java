/*
 * Polls the server every 10 seconds while running and turns each item in its reply into a system
 * notification with a sound and a vibration. onStartCommand starts a java.util.Timer, and the
 * timer's task calls NetF on the timer thread while TApplication.use_service_news is 1. NetF posts
 * a form to connector.php, parses the JSON reply and passes each item to showNotify. The URL,
 * city, token, user, role and open-order flag are read from static fields of TApplication on every
 * poll, so changes to them take effect at the next tick. The service returns START_STICKY,
 * schedules its own restart one second after its task is removed, and broadcasts "RestartSensor"
 * when it is destroyed.
 */
package ru.brivatec;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiNotifyService extends Service {

    public TaxiNotifyService() {
    }

    /**
     * Incremented on every timer tick and used only in the log line.
     */
    public int counter = 0;
    long oldTime = 0;

    /**
     * Fixed id for startServiceWithNotification, so each new status message replaces the one
     * before it rather than stacking.
     */
    static final int NOTIFICATION_ID = 543;
    /**
     * Static so it can be read without a service instance; onDestroy and stopMyService clear it.
     */
    public static boolean isServiceRunning = false;

    /**
     * At most one Timer is held at a time; startTimer cancels the previous one before it replaces
     * it.
     */
    private Timer timer;
    private TimerTask timerTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The system creates services through the no-argument constructor; this one only writes a log
     * line.
     */
    public TaxiNotifyService(Context applicationContext) {
        super();
        Log.i("HERE", "here I am!");
    }

    /**
     * Every call replaces the running Timer with a new one (see startTimer).
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        startTimer();
        // With START_STICKY the system recreates the service after killing it and calls
        // onStartCommand again, with a null intent, which starts a fresh timer.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
        // The broadcast is sent before the timer is cancelled, so it goes out even if the
        // cancellation below fails.
        sendBroadcast(new Intent("RestartSensor"));
        stoptimertask();
        isServiceRunning = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Targets this same service class inside this package, so the alarm restarts exactly this
        // service.
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so on a sleeping phone the restart waits
        // until it wakes; FLAG_ONE_SHOT lets the PendingIntent fire once.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

    }
    public void startTimer() {
        // a second start cancels the running Timer, so only one polls
        stoptimertask();
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 5000ms the TimerTask will run every 10000ms
        timer.schedule(timerTask, 5000, 10000);
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                Log.i("in timer", "in timer ++++  " + (counter++));
                // The flag is checked on every tick, so setting use_service_news to 0 pauses
                // polling while the timer keeps running.
                if(TApplication.use_service_news==1) NetF();
            }
        };
    }

    private void NetF() {
        // A new client is built on every poll, so no connection state carries over between ticks.
        HttpClient client = new DefaultHttpClient();
        String url = TApplication.gv_url_path+"/connector.php";
        HttpPost post = new HttpPost(url);
        // The form fields are action=get_upd, the city id, the device token and the user id; all
        // of them are read fresh on each call.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "get_upd"));
        nameValuePairs.add(new BasicNameValuePair("ci_id", TApplication.f_city_id));
        nameValuePairs.add(new BasicNameValuePair("did", TApplication.app_token));
        nameValuePairs.add(new BasicNameValuePair("uid", TApplication.usrInfo.uid));

        try {
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            // ============ Таймаут ==================
            HttpParams httpParameters = new BasicHttpParams();
            // Connect and read timeouts are 15 s each, longer than the 10 s period. Timer runs all
            // its tasks on one thread with a fixed delay, so a slow request postpones later ticks
            // instead of overlapping them.
            int timeoutConnection = 15000; //15с
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 15000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            post.setParams(httpParameters);
            // ============ // Таймаут ==================

            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {

                String entityResponse = EntityUtils.toString(entity); // тело возврата

                // An empty body is ignored and produces no notifications.
                if (entityResponse.length() > 0) {

                    try {
                        JSONObject jsnobject = new JSONObject(entityResponse);

                        // A reply without "res" throws JSONException, which is caught below, so
                        // the whole reply is dropped.
                        String res = jsnobject.getString("res");
                        if (res.equals("OK")) {
                            JSONArray jsonArray = jsnobject.getJSONArray("nns");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject explrObject = jsonArray.getJSONObject(i);

                                // nid becomes both the notification id and the PendingIntent
                                // request code in showNotify, so a later item with the same nid
                                // replaces the earlier notification.
                                int nid = Integer.parseInt(explrObject.getString("nid"));
                                // getString throws when a key is missing, and the catch sits
                                // outside the loop. For example, if item 2 of 3 lacks "n3", item 1
                                // has already been shown and items 2 and 3 are dropped.
                                String tp = explrObject.getString("tp");
                                String nt = explrObject.getString("nt");
                                String n1 = explrObject.getString("n1");
                                String n2 = explrObject.getString("n2");
                                String n3 = explrObject.getString("n3");

                                // Order items notify only when no order is open (gv_in_order is 0)
                                // and the role is "driver" or "ldr".
                                if (tp.equals("order") && (TApplication.gv_in_order==0)) {

                                    if( TApplication.auth_mode.equals("driver") |  TApplication.auth_mode.equals("ldr"))
                                        showNotify(nid,n1,n2,n3,nt,  "", TSplashScreen.class, String.valueOf(nid), "1", true, R.raw.driver_here);

                                }
                                // Notify items are shown for any role, whether or not an order is
                                // open.
                                if (tp.equals("notify")) showNotify(nid,n1,n2,n3,nt,  "", TSplashScreen.class, String.valueOf(nid), "1", true, R.raw.driver_here);

                                if (tp.equals("msg")) {
                                    // Msg items pass "0" as the oid, so a tap opens TSplashScreen
                                    // with oid "0" instead of the item's nid.
                                    showNotify(nid,n1,n2,n3,nt,  "", TSplashScreen.class, "0", "1", true, R.raw.driver_here);
                                }

                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (UnsupportedEncodingException e1) {  e1.printStackTrace();  }
        catch (ClientProtocolException e) {  e.printStackTrace();
        } catch (IOException e) {
        }


    }

    public void stoptimertask() {
        // cancel stops future ticks, but a tick that is already running finishes. Nulling the
        // field makes a second call a no-op.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }


    /* Show Notification Method */
    void showNotify(int notify_id, String n1, String n2, String n3, String nt, String smallinfo, Class<?> cls, String oid, String in_line, boolean need_vibrate, int zvuk) {

        // The flag is checked again here because it can change between the poll and this call.
        if(TApplication.use_service_news==0) return;

        Intent notificationIntent = new Intent(this, cls);
        // An empty oid or in_line leaves that extra out of the intent.
        if(oid.length()>0) notificationIntent.putExtra("oid",oid);
        if(in_line.length()>0) notificationIntent.putExtra("in_line",in_line);


        // CLEAR_TOP together with SINGLE_TOP hands the intent to an existing TSplashScreen at the
        // top of its task instead of creating a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using notify_id as the request code keeps each notification's PendingIntent separate, so
        // each one carries its own oid. UPDATE_CURRENT refreshes the extras when the same id
        // repeats, and ONE_SHOT makes the intent usable once.
        PendingIntent intent = PendingIntent.getActivity(this, notify_id, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        Resources res = getResources();
        Notification notification = null;


        // From API 26 the "taxi27" channel is created on every call. Creating an existing channel
        // again does not reset the user's settings for it. The channel is silent and this builder
        // sets no sound, so only zvuk, played separately below, sounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 01. Обязательный параметр — ID
            String CHANNEL_ID = "taxi27";
            // 02. Обязательный параметр — имя
            CharSequence name = "taxi27";
            // 04. Обязательный параметр — важность уведомлений
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // 05. Создание канала уведомлений
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setSound(null, null);
            // 07. Регистрация канала уведомлений в системе
            manager.createNotificationChannel(mChannel);
            // 08. Создаём экземпляр Notification.Builder, привязанный к каналу через setChannelId
            Notification.Builder builder = new Notification.Builder(this)
                    // the order for these methods doesn’t matter

                    .setContentIntent(intent)
                    .setSmallIcon(R.drawable.taxi)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(nt)
                    .setContentText(n3)
                    .setStyle(new Notification.InboxStyle()
                            .addLine(n1)
                            .addLine(n2)
                            .addLine(n3))
                    .setChannelId(CHANNEL_ID);
            // 10. Создаём сам Notification.
            notification = builder.build();

        } else {

            // we use the support library version of notification builder so we have compatibility
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // Before API 26 the sound is also attached to the notification as an android.resource
            // URI built from the raw resource id.
            builder
                    // the order for these methods doesn’t matter
                    .setContentIntent(intent)
                    .setSmallIcon(R.drawable.taxi)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(nt)
                    .setContentText(n3)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + zvuk))
                    .setStyle(new NotificationCompat.InboxStyle()
                            .addLine(n1)
                            .addLine(n2)
                            .addLine(n3));

            // build the notification and issues it with notification manager.
            notification = builder.build();
        }

        // zvuk is played directly (from O on only here, the channel being silent): with MediaPlayer,
        // released once played, up to API 23, with Ringtone above. The else-if condition is always
        // true when it is reached.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
            //блок кода для API 23 и ниже
            MediaPlayer mp = MediaPlayer.create(TaxiNotifyService.this, zvuk); mp.setOnCompletionListener(MediaPlayer::release); mp.start(); // проиграть звук

        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            //блок кода для API выше 23
            try {
                Uri notification2 = Uri.parse("android.resource://" + getPackageName() + "/" + zvuk);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification2);
                r.play();
            } catch (Exception e) {
            }

        }


        // The notification is posted after the sound has started, under notify_id.
        manager.notify(notify_id, notification);
        if (need_vibrate) {
            // Vibrate
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 500 ms on each notification that asks for it.
            vibrator.vibrate(500);
        }

    }

    /**
     * Posts a plain notification under NOTIFICATION_ID with the app name as its title and msgStr
     * as its text; tapping it opens TSplashScreen.
     */
    void startServiceWithNotification(String msgStr) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), TSplashScreen.class);
        // The action string is set on an explicit intent, so the target class alone decides which
        // activity opens.
        notificationIntent.setAction("ACTION_MAIN");

        // Request code 0 with flags 0, so repeated calls reuse one PendingIntent to TSplashScreen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setTicker(getResources().getString(R.string.app_name))
                .setContentText(msgStr)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent).build();

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }


    /* Used to stop service */
    void stopMyService() {
        // stopForeground(true) removes any foreground notification before stopSelf ends the
        // service; the flag is cleared last.
        stopForeground(true);
        stopSelf();
        isServiceRunning = false;
    }
}
