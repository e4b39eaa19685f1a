/*
 * Receives Firebase Cloud Messaging pushes and turns the "content" value of a data payload into a
 * system notification that opens MainActivity, then briefly wakes the screen. A notification
 * payload is only logged. When the messaging token changes, it is handed to
 * LoginActivity.sendRegistrationToServer together with the app's "schule_plus" preferences.
 */
package online.talravo.schule.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import online.talravo.schule.R;
import online.talravo.schule.login.LoginActivity;
import online.talravo.schule.login.MainActivity;

public class GCMListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";


    /**
     * Called when message is received.
     *
     * @param message RemoteMessage data being received.
     */

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        //Calling method to send data from server to notifications
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
            // Every data message is posted with id 0, so a new message replaces the one already
            // shown instead of stacking. If the payload has no "content" key, get returns null and
            // the notification has no text.
            sendNotification(message.getData().get("content"), 0);
        }

        //Check if message contains an notification-payload.
        if (message.getNotification() != null) {
            // This branch only logs; no notification is built from a notification payload here.
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }

    }

    /**
     * Create and show notification
     *
     * @param message GCM message received.
     */

    private void sendNotification(String message, int id) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TOP brings an existing MainActivity forward by finishing the activities above it,
        // and FLAG_ONE_SHOT lets this pending intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setAutoCancel removes the notification as soon as the user taps it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_school_blue_36dp)
                .setContentTitle("Schule+")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id /* ID of notification */, notificationBuilder.build());


        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP makes the bright-screen lock turn the screen on when acquired,
        // rather than only keeping an already lit screen on.
        int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP;

        PowerManager.WakeLock wakeLock = pm.newWakeLock(flags, "schp:fsfsfsdfsfsdfsdfsd");
        // The lock is never released explicitly; the 10 ms timeout releases it, so the effect is
        // just a brief screen wake-up.
        wakeLock.acquire(10); //10 ms

    }

    /**
     * The new token is passed on right away with the shared "schule_plus" preferences, which the
     * login code receives to store or read its data.
     */
    @Override
    public void onNewToken(String token) {
        LoginActivity.sendRegistrationToServer(this, token, getSharedPreferences("schule_plus", MODE_PRIVATE));
    }
}
