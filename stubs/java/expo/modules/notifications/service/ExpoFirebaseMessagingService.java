// Stand-in for Expo's push service: Expo is the React Native host framework of the app and is not
// built here. Like Expo's default handling, it shows each push it receives as a notification.
package expo.modules.notifications.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ExpoFirebaseMessagingService extends FirebaseMessagingService {
  public static final String CHANNEL_ID = "expo_default";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel(CHANNEL_ID, "Default", NotificationManager.IMPORTANCE_DEFAULT));
    Notification notification = new Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(message.getData().get("title"))
        .setContentText(message.getData().get("body"))
        .build();
    manager.notify((int) System.currentTimeMillis(), notification);
  }
}
