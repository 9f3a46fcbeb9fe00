/*
 * Turns each Firebase push that has a notification part into a local notification whose id, title
 * and text come from the data keys "i", "t" and "m". The message goes to handleMessage, which
 * posts to the main looper. showNotify then builds a PendingIntent that opens TSplashScreen, sets
 * up the "taxi27" channel on O and later, plays the driver_here sound itself, posts the
 * notification and vibrates.
 */
package ru.brivatec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) { // сообщение доставлено в foreground
        super.onMessageReceived(remoteMessage)
        handleMessage(remoteMessage)  //обработаем его
    }

    //не несет в себе никакой обработки
    override fun onNewToken(token: String) {

    }

    val CHANNEL_ID = "taxi27"

    //Обработка выполняется в основном потоке
    private fun handleMessage(remoteMessage: RemoteMessage) {
        // Firebase calls onMessageReceived on a background thread, so the work is posted to the
        // main looper. A push with only a data payload and no notification part produces nothing
        // here.
        Handler(Looper.getMainLooper()).post {

            //заберем id, заголовок и текст из data
            if (remoteMessage.notification != null) {
                // a push without a numeric id is shown under id 0
                showNotify(remoteMessage.data["i"]?.toIntOrNull() ?: 0,remoteMessage.data["t"], remoteMessage.data["m"], TSplashScreen::class.java)
            }

        }
    }

    fun showNotify(notificationId: Int, title: String?, cnt: String?, cls:Class<*>?){
        var context = this@MyFirebaseMessagingService //обязательный parent

        // CLEAR_TOP with SINGLE_TOP makes a tap reuse an existing instance of cls in the task,
        // closing the activities above it, instead of stacking a new copy.
        val nf_i = Intent(context, cls)
        nf_i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        var notification: Notification

        // ONE_SHOT lets it be sent only once.
        val curFlag: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT

        // The notification id doubles as the request code. Pushes with different ids get separate
        // PendingIntents, while a repeated id reuses and updates the earlier one.
        val pending: PendingIntent = PendingIntent.getActivity(context, notificationId, nf_i, curFlag);

        val notificationManager: NotificationManager? =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        val res = getResources()
        //проверим какой версии android ??
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = CHANNEL_ID
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Creating a channel whose ID already exists is allowed on every push, but the system
            // keeps the first channel's importance and sound, so later edits to these settings do
            // not apply to a channel already on the device.
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            // The channel itself is silent: the sound is played directly below, so it sounds once.
            mChannel.setSound(null, null)

            //Создаем канал
            notificationManager!!.createNotificationChannel(mChannel);

            // From O on, the builder's setSound is ignored in favour of the channel's silent
            // setting, so only the direct playback below is heard.
            notification = NotificationCompat.Builder(context)
                .setContentIntent(pending)
                .setSmallIcon(R.drawable.taxi)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(cnt)
                .setStyle(NotificationCompat.BigTextStyle().bigText(cnt))
                .setChannelId(CHANNEL_ID).setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.driver_here))
                .build()

        } else {
            notification = NotificationCompat.Builder(context)
                .setContentIntent(pending)
                .setSmallIcon(R.drawable.taxi)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        res,
                        R.drawable.ic_launcher
                    )
                )
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(cnt) // Текст уведомления
                .setStyle(NotificationCompat.BigTextStyle().bigText(cnt))
                .setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.driver_here))
                .build()
        }
        if (notification != null) {
            // The sound is played directly here (from O on only here, the channel being silent).
            // Errors from the ringtone are swallowed so that notify and vibration still run.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                val mp = MediaPlayer.create(context, R.raw.driver_here)
                mp.setOnCompletionListener { it.release() }
                mp.start()
            } else {
                try {
                    var soundUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.driver_here)
                    var r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                    r.play();
                } catch (e: Exception) {
                }
            }
            // Posting under an id that is already on screen replaces that notification. Two pushes
            // without "i" both use 0, so the second replaces the first.
            notificationManager!!.notify(notificationId, notification)
            //Вибрация
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A one-shot vibration of 200 ms on O and later, and 300 ms through the older call
                // on earlier versions.
                vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator?.vibrate(300)
            }
        }
    }
}
