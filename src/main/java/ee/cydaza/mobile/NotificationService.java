package ee.cydaza.mobile;

import com.google.firebase.messaging.RemoteMessage;
import com.synevik.library.core.SyneVik;
import com.synevik.library.core.SyneVikExt;

import expo.modules.notifications.service.ExpoFirebaseMessagingService;

public class NotificationService extends ExpoFirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // SyneVik pushes are shown by SyneVik only, and Expo never receives them.
    if (SyneVikExt.isSyneVikMessage(message)) {
      SyneVik.showNotification(message);
    } else {
      // All other pushes keep Expo's default notification handling.
      super.onMessageReceived(message);
    }
  }
}
