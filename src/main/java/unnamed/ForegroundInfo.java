/*
 * Immutable value holding a notification id, a Notification and a foreground service type. Two
 * instances are equal when all three fields match, with the Notification compared by its own
 * equals. hashCode combines the same three fields so it agrees with equals.
 */
package unnamed;

import android.app.Notification;

public final class ForegroundInfo {
   public final int mForegroundServiceType;
   public final int mNotificationId;
   public final Notification mNotification;

   public int getForegroundServiceType() {
      return this.mForegroundServiceType;
   }

   public int getNotificationId() {
      return this.mNotificationId;
   }

   public Notification getNotification() {
      return this.mNotification;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o == null) {
         return false;
      } else if (ForegroundInfo.class != o.getClass()) {
         return false;
      } else {
         ForegroundInfo that = (ForegroundInfo) o;
         if (this.mNotificationId != that.mNotificationId) {
            return false;
         } else if (this.mForegroundServiceType != that.mForegroundServiceType) {
            return false;
         } else {
            // mNotification is dereferenced directly here and in hashCode, so it is expected to be
            // non-null.
            return this.mNotification.equals(that.mNotification);
         }
      }
   }

   @Override
   public int hashCode() {
      // For example, id 5 and type 2 give 5*31+2 = 157, then 157*31 plus the notification hash.
      int result = this.mNotificationId * 31 + this.mForegroundServiceType;
      return result * 31 + this.mNotification.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      // The text lists the fields in the order id, service type, notification.
      sb.append("ForegroundInfo{");
      sb.append("mNotificationId=").append(this.mNotificationId).append(", ");
      sb.append("mForegroundServiceType=").append(this.mForegroundServiceType).append(", ");
      sb.append("mNotification=").append(this.mNotification);
      sb.append('}');
      return sb.toString();
   }

   public ForegroundInfo(int notificationId, Notification notification) {
      // The foreground service type defaults to 0.
      this(notificationId, notification, 0);
   }

   public ForegroundInfo(int notificationId, Notification notification, int foregroundServiceType) {
      this.mNotificationId = notificationId;
      this.mNotification = notification;
      this.mForegroundServiceType = foregroundServiceType;
   }
}
