/*
 * Robolectric tests of GCMListenerService, the Firebase messaging service. A new token must reach
 * the school's push action together with the user, the device and the version. A data message must
 * end up as a posted notification. The token test reads the server's request log through
 * StandIn.received and then the stored push flag.
 */
package online.talravo.schule;

import static online.talravo.schule.StandIn.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import online.talravo.schule.gcm.GCMListenerService;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void aNewTokenIsSentToTheSchool() throws Exception {
        // The username in the token request is expected to come from this stored login; the
        // returned prefs are the same store, so the flag can be read afterwards.
        SharedPreferences prefs = StandIn.loggedIn(0, "max.muster");
        Robolectric.setupService(GCMListenerService.class).onNewToken("token-4711");
        // The log keeps every push request of the JVM run, so the last entry is the one this
        // onNewToken call caused.
        List<JSONObject> pushes = received("push");
        JSONObject params = pushes.get(pushes.size() - 1).getJSONObject("params");
        assertEquals("token-4711", params.getString("key"));
        assertEquals("max.muster", params.getString("username"));
        assertEquals("android", params.getString("device"));
        assertEquals("1.0", params.getString("version"));
        // After the token has been sent, the push flag in the prefs must be true.
        assertTrue(prefs.getBoolean("push", false));
    }

    @Test
    public void aDataMessageBecomesANotification() throws Exception {
        GCMListenerService service = Robolectric.setupService(GCMListenerService.class);
        Bundle data = new Bundle();
        data.putString("content", "Morgen fällt Sport aus.");
        // Only the content key is set; the title is still expected to be Schule+.
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification(0) looks up the notification posted with id 0 and no tag.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Morgen fällt Sport aus.", shadowOf(notification).getContentText());
        assertEquals("Schule+", shadowOf(notification).getContentTitle());
    }
}
