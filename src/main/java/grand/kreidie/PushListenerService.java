package grand.kreidie;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives the push messages: a chat message goes to the open chat, anything else becomes a notification
 * whose tap opens the app with the message, and MainPage opens its page.
 */
public class PushListenerService extends GcmListenerService {

    static final int CHAT_NOTIFICATION = 30;
    static final int PAGE_NOTIFICATION = 31;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        boolean chatMessage = "25".equals(data.getString("notification_type"));
        if (chatMessage && Chat.isForeground) {
            Intent intent = new Intent("messageIntent");
            intent.putExtra("type", 0);
            intent.putExtra("message", data.getString("message", ""));
            intent.putExtra("image", data.getString("image", ""));
            intent.putExtra("voice", data.getString("voice", ""));
            intent.putExtra("location", data.getString("location", ""));
            intent.putExtra("sender_id", Integer.parseInt(data.getString("sender_id", "0")));
            sendBroadcast(intent);
            return;
        }
        Intent intent = new Intent(this, SplashScreen.class);
        intent.putExtra("bundle", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(data.getString("title", getString(R.string.app_name)))
                .setContentText(data.getString("message", data.getString("details", "")))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(chatMessage ? CHAT_NOTIFICATION : PAGE_NOTIFICATION, builder.build());
    }
}
