package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * Shows the warning notification that opens the app's system settings page.
 */
public abstract class NotificationHelper {

	/** Id of the notification that brings the user back to the app (show(text, bitmap)). */
	public static final int WAKE_UP_ID = 545;
	public static RemoteViews remoteViews;
	
	public static NotificationCompat.Builder builder;
	
	/**
	 * Creates the warning notification channel on API 26 and above.
	 */
	public static void createChannel(NotificationManager notificationManager) {

		// Notification channels exist only from API 26. Below that, the channel id given to the
		// builder is not used.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannels.ensureCreated();
			// This id must match the one passed to the builder in show().
			String name = "channel_04";
			final String appWarningChanTitle = Aplicacion.instance.getString(R.string.app_warning_chan);
			final NotificationChannel channel = new NotificationChannel(name, appWarningChanTitle, NotificationManager.IMPORTANCE_HIGH);
			final String appWarningDesc = Aplicacion.instance.getString(R.string.app_warning);
			channel.setDescription(appWarningDesc);
			channel.enableLights(false);
			channel.enableVibration(false);
			// Creating a channel with an existing id again does not reset settings the user has
			// changed.
			notificationManager.createNotificationChannel(channel);

		}

    }
	
	/**
	 * Shows the warning notification, building it on first use.
	 */
	public static void show() {
		
		Context context = Aplicacion.instance;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The builder and views are built once and kept in static fields. Later calls only refresh
		// the text and post again.
		if (builder == null) {

			createChannel(notificationManager);

			remoteViews = new RemoteViews(Aplicacion.instance.getPackageName(),
					R.layout.custom_notification);

			Intent notificationIntent = new Intent();
			notificationIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			notificationIntent.addCategory("android.intent.category.DEFAULT");
			// A "package:" URI opens this app's own details page in system settings.
			notificationIntent.setData(Uri.parse("package:" + Aplicacion.instance.getPackageName()));
			// NEW_TASK is needed because the activity is started from outside an activity context.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			builder = new NotificationCompat.Builder(context, "channel_04");
			builder
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setAutoCancel(true)
			.setContentTitle(context.getString(R.string.app_name))
			.setSmallIcon(R.drawable.botones_walarma)
			.setContent(remoteViews)
			.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
			.setPriority(NotificationCompat.PRIORITY_MAX)
			.setCategory("alarm")
			.setDefaults(NotificationCompat.DEFAULT_ALL);
			
			// UPDATE_CURRENT replaces an existing pending intent with request code 0, and recent
			// Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);
			builder.setContentIntent(contentIntent);
			
		}

		builder.setContentText(context.getText(R.string.app_warning_wear));
		remoteViews.setImageViewResource(R.id.notif_icon, 2131231724);
		remoteViews.setTextViewText(R.id.notif_title, context.getString(R.string.app_name));
		remoteViews.setTextViewText(R.id.notif_content, context.getText(R.string.app_warning_wear));

		// The id is fixed, so each call replaces the earlier notification instead of adding
		// another.
		notificationManager.notify(544, builder.build());
	}

	/**
	 * Puts a message in front of the user from the background (Aplicacion.showNotification on
	 * Android 10 and later, where the app may not open its screen itself): the text, the picture
	 * when given, and a tap opens the app with the "weakup" extra.
	 */
	public static void show(String text, Bitmap bitmap) {
		Context context = Aplicacion.instance;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		createChannel(notificationManager);
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (open == null) open = new Intent();
		open.setAction(Intent.ACTION_VIEW);
		open.putExtra("weakup", true);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationCompat.Builder b = new NotificationCompat.Builder(context, "channel_04")
				.setSmallIcon(R.drawable.botones_walarma)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setCategory("alarm")
				.setContentIntent(PendingIntent.getActivity(context, 1, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (bitmap != null) b.setLargeIcon(bitmap);
		notificationManager.notify(WAKE_UP_ID, b.build());
	}

	/** Removes the notification show(text, bitmap) posted, once a screen of the app is in front. */
	public static void cancelWakeUp() {
		NotificationManager notificationManager = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) notificationManager.cancel(WAKE_UP_ID);
	}
}
