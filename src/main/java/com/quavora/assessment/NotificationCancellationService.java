/*
 * Clears the notification shade while cancellation is on: each notification posted to this bound
 * listener triggers removal of every clearable notification, including the one just posted. The
 * static flag is switched by OverlayModule when an assessment starts and ends.
 */
package com.quavora.assessment;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationCancellationService extends NotificationListenerService {
  /**
   * Static so the switch reaches whichever listener instance the system has bound; it starts
   * false.
   */
  private static boolean cancellationEnabled;

  public static void enableCancellation() {
    cancellationEnabled = true;
  }

  public static void disableCancellation() {
    cancellationEnabled = false;
  }

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    if (cancellationEnabled) {
      cancelAllNotifications();
      cancelNotification(sbn.getKey());
    }
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {
    super.onNotificationRemoved(sbn);
  }
}
