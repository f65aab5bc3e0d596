/*
 * Draws the home-screen widget for track recording and keeps it in step with the recording state.
 * updateWidgetViews builds one RemoteViews from that state. While recording, it offers stop,
 * waypoint and new segment and shows recording time and distance; otherwise it offers a new track,
 * plus continue and new segment when the current track has points. Each button gets a
 * PendingIntent from createPendingIntent, which either sends a broadcast to TaskIntentReceiver or
 * opens ActivityMap2. Location events, registered when the first widget is enabled, redraw it no
 * more often than every 10 s per listener.
 */
package com.obdera.oruxmaps.actividades;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.Listener;
import unnamed.LocationEvent;
import unnamed.InfoPanel;
import unnamed.TrackLogger;

public class Widget extends AppWidgetProvider {

	/**
	 * Time in ms of the last event-driven redraw. It starts at 0, so the first location event
	 * always redraws.
	 */
	public long lastUpdateTime;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Update those damned widgets with textual content!
		updateWidgetViews(context);
	}




	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// onEnabled runs when the first widget instance is placed. The listener is kept in a
		// static field so onDisabled, called when the last instance is removed, can unregister it.
		registeredListener = listener;
		Aplicacion.instance.eventBus.register(LocationEvent.TYPE, registeredListener);
	}



	@Override
	public void onDisabled(Context context) {

		super.onDisabled(context);
		if (registeredListener != null) {
			Aplicacion.instance.eventBus.unregister(LocationEvent.TYPE, registeredListener);
			registeredListener = null;
		}
	} 

	// registrar esto en el enabled
	// quitar esto en el disabled
	public final Listener listener = y -> handleEvent(y);
	private static Listener registeredListener;
	public final void handleEvent(LocationEvent y) {

		long now = System.currentTimeMillis();
		// Throttles redraws: after a redraw at 100000 ms, an event at 105000 (gap 5000) is skipped
		// and one at 112000 (gap 12000) redraws.
		if (now-lastUpdateTime > 10000) {
			updateWidgetViews(Aplicacion.instance);
			lastUpdateTime = now;
		}

	}

	@Override
	public IBinder peekService(Context arg0, Intent arg1) {
		return super.peekService(arg0, arg1);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onRestored(Context context, int[] oldWidgetIds,
			int[] newWidgetIds) {
		super.onRestored(context, oldWidgetIds, newWidgetIds);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
	}

	public static PendingIntent createPendingIntent(Context context, String action) {
		Intent defineIntent;
		// Codes "1" to "5" map to new track, new segment, continue, stop and new waypoint, and any
		// other code opens the map activity.
		if ("1".equals(action)) {
			defineIntent = new Intent(TaskIntentReceiver.ACTION_START_RECORD_NEWTRACK);
			
		}
		else if ("2".equals(action)) {
			defineIntent = new Intent(TaskIntentReceiver.ACTION_START_RECORD_NEWSEGMENT);
			
		}
		else if ("3".equals(action)) {
			defineIntent = new Intent(TaskIntentReceiver.ACTION_START_RECORD_CONTINUE);
			
		}	
		else if ("4".equals(action))
			defineIntent = new Intent(TaskIntentReceiver.ACTION_STOP_RECORD);
		else if ("5".equals(action)) 
			defineIntent = new Intent(TaskIntentReceiver.ACTION_NEW_WAYPOINT);
		else {
			Intent intent= new Intent(Aplicacion.instance, ActivityMap2.class);
			return PendingIntent.getActivity(context, 0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		// Setting the class makes the broadcast explicit, so it is delivered to TaskIntentReceiver
		// directly.
		defineIntent.setClass(Aplicacion.instance, TaskIntentReceiver.class);
		// Every PendingIntent uses request code 0, yet they stay distinct because their actions
		// differ. FLAG_UPDATE_CURRENT refreshes an existing match, and FLAG_IMMUTABLE is required
		// on API 31 and above.
		return PendingIntent.getBroadcast(context, 0, defineIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void pushUpdate(Context context, RemoteViews updateViews) {
		final ComponentName wcn = new ComponentName(context, Widget.class);
		final AppWidgetManager wm = AppWidgetManager.getInstance(context);

		try {
			// Updates every placed instance of this provider at once, and exceptions from the
			// widget host are swallowed.
			wm.updateAppWidget(wcn, updateViews);
		} catch (Exception e) {
		}
	}
	
	 public static void updateWidgetViews(Context context) {
		// Construct the RemoteViews object
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		if (Aplicacion.instance.settings.recording)  {
			// estobajo is fixed to true, so the waypoint and new-segment buttons always show their
			// active icons while recording.
			boolean estobajo = true;
			updateViews.setImageViewResource(R.id.imageView1, R.drawable.botonw_grabar_off);
			PendingIntent rPendingIntent = createPendingIntent(context, "4");
			if (rPendingIntent != null)
				updateViews.setOnClickPendingIntent(R.id.imageView1, rPendingIntent);
			updateViews.setImageViewResource(R.id.imageView3, estobajo ? R.drawable.botonw_new_wpt_on : R.drawable.botonw_new_wpt_off);
			rPendingIntent = createPendingIntent(context, "5");

			if (rPendingIntent != null)
				updateViews.setOnClickPendingIntent(R.id.imageView3, rPendingIntent);			
			updateViews.setImageViewResource(R.id.imageView5, estobajo ? R.drawable.botonw_new_seg_on : R.drawable.botonw_new_seg_off);
			rPendingIntent = estobajo?createPendingIntent(context, "2") : null;
			if (rPendingIntent != null)
				updateViews.setOnClickPendingIntent(R.id.imageView5, rPendingIntent);
			// The continue button shows its off icon in both cases and gets no click handler while
			// recording.
			updateViews.setImageViewResource(R.id.imageView6, estobajo ? R.drawable.botonw_continuar_off :R.drawable.botonw_continuar_off );
			updateViews.setViewVisibility(R.id.tv_1, View.VISIBLE);
			updateViews.setViewVisibility(R.id.tv_2, View.VISIBLE);
			// A missing dashboard value leaves the text empty instead of showing null.
			InfoPanel.DashboardValue worktime = Aplicacion.instance.messenger.getValue(InfoPanel.DashboardField.TIEMPO_GRABANDO);
			String sworkTime ="";
			if (worktime != null)
				sworkTime = worktime.toString();
			InfoPanel.DashboardValue recordedDistance = Aplicacion.instance.messenger.getValue(InfoPanel.DashboardField.DISTANCIA_RECORRIDA);
			String srecordedDistance ="";
			if (recordedDistance!= null)
				srecordedDistance = recordedDistance.toString();
			updateViews.setTextViewText(R.id.tv_1, sworkTime);
			updateViews.setTextViewText(R.id.tv_2, srecordedDistance );
		}
		else  {

			// Continue and new segment are only active when the track has points to extend;
			// otherwise they get off icons and no click intent.
			if (TrackLogger.getInstance().getCurrentTrack().hasAnyPoint()) {
				updateViews.setImageViewResource(R.id.imageView6, R.drawable.botonw_continuar_on);
				PendingIntent rPendingIntent = createPendingIntent(context, "3");
				if (rPendingIntent != null)
					updateViews.setOnClickPendingIntent(R.id.imageView6, rPendingIntent);
				updateViews.setImageViewResource(R.id.imageView5, R.drawable.botonw_new_seg_on);
				rPendingIntent = createPendingIntent(context, "2");
				if (rPendingIntent != null)
					updateViews.setOnClickPendingIntent(R.id.imageView5, rPendingIntent);

			} else {
				updateViews.setImageViewResource(R.id.imageView6,R.drawable.botonw_continuar_off);
				updateViews.setImageViewResource(R.id.imageView5, R.drawable.botonw_new_seg_off);
			}
			updateViews.setImageViewResource(R.id.imageView3, R.drawable.botonw_new_wpt_off);
			updateViews.setImageViewResource(R.id.imageView1, R.drawable.botonw_grabar_on);
			PendingIntent rPendingIntent = createPendingIntent(context, "1");
			if (rPendingIntent != null)
				updateViews.setOnClickPendingIntent(R.id.imageView1, rPendingIntent);
			updateViews.setViewVisibility(R.id.tv_1, View.INVISIBLE);
			updateViews.setViewVisibility(R.id.tv_2, View.INVISIBLE);
		}
		// "6" is not a recording code, so this intent opens the map. In both states it is attached
		// to imageView9, imageView4 and both text views.
		PendingIntent rPendingIntent = createPendingIntent(context, "6");
		if (rPendingIntent != null) {
			updateViews.setOnClickPendingIntent(R.id.imageView9, rPendingIntent);
			updateViews.setOnClickPendingIntent(R.id.tv_1, rPendingIntent);
			updateViews.setOnClickPendingIntent(R.id.tv_2, rPendingIntent);
			updateViews.setOnClickPendingIntent(R.id.imageView4, rPendingIntent);
		}
		pushUpdate(context, updateViews);
	}

}
