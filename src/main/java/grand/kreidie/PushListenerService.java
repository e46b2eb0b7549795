/*
 * Each message's notification_type decides its path. Type 25 is first saved as a chat row through
 * ChatDatabase. It is then broadcast to the open chat when Chat.isForeground is set, and otherwise
 * shown as a system notification like any other message. The notification carries the whole data
 * bundle to SplashScreen, and chat and page messages use separate notification ids, so a new
 * message of one kind replaces the last one of that kind.
 */
package grand.kreidie;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the push messages: a chat message goes to the open chat, anything else becomes a notification
 * whose tap opens the app with the message, and MainPage opens its page.
 */
public class PushListenerService extends GcmListenerService {

    /**
     * Also used as the PendingIntent request codes, so the two kinds keep separate pending
     * intents.
     */
    static final int CHAT_NOTIFICATION = 30;
    static final int PAGE_NOTIFICATION = 31;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Comparing from the literal side means a missing notification_type simply counts as not a
        // chat message.
        boolean isChatMessage = "25".equals(data.getString("notification_type"));
        if (isChatMessage) {
            // kept as received, in the columns Chat.loadMessages reads
            ContentValues values = new ContentValues();
            values.put("message", data.getString("message", ""));
            values.put("voice", data.getString("voice", ""));
            values.put("image", data.getString("image", ""));
            values.put("location", data.getString("location", ""));
            // A non-numeric sender_id makes Integer.parseInt throw NumberFormatException; a
            // missing one becomes 0.
            values.put("sender_id", Integer.parseInt(data.getString("sender_id", "0")));
            // The receiver is the logged-in user's id from userSetting, or 0 when none is stored.
            values.put("receiver_id", getSharedPreferences("userSetting", MODE_PRIVATE).getInt("id", 0));
            values.put("local_image_path", "");
            values.put("local_voice_path", "");
            values.put("sent", 1);
            // Stamped with the device's local time when the message arrives, not with a time taken
            // from the message.
            values.put("created_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            new ChatDatabase(this).insert("chat", values);
        }
        // Rewrites type in the bundle as an int, for example "4" becomes 4, so readers of the
        // bundle get an int; a non-numeric type throws.
        data.putInt("type", Integer.parseInt(data.getString("type", "0")));
        if (isChatMessage && Chat.isForeground) {
            Intent intent = new Intent("messageIntent");
            intent.setPackage(getPackageName());   // only this app's open chat receives it
            // The broadcast's type is always 0, whatever type the message itself carried.
            intent.putExtra("type", 0);
            intent.putExtra("message", data.getString("message", ""));
            intent.putExtra("image", data.getString("image", ""));
            intent.putExtra("voice", data.getString("voice", ""));
            intent.putExtra("location", data.getString("location", ""));
            intent.putExtra("sender_id", Integer.parseInt(data.getString("sender_id", "0")));
            sendBroadcast(intent);
            // Returning here means no system notification is shown while the chat is open.
            return;
        }
        Intent intent = new Intent(this, SplashScreen.class);
        intent.putExtra("bundle", data);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP closes any activities
        // above an existing SplashScreen in the task and delivers the intent to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int id = isChatMessage ? CHAT_NOTIFICATION : PAGE_NOTIFICATION;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so the notification of each kind opens the newest bundle.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The title falls back to the app name; the text uses message, then details, then an empty
        // string.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(data.getString("title", getString(R.string.app_name)))
                .setContentText(data.getString("message", data.getString("details", "")))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }
}
