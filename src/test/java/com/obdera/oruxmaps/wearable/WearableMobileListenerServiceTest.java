/*
 * Drives the watch listener service with hand-built watch messages and checks what each one
 * changes: the broadcasts the app sends, the recording flag in the settings, the heart rate
 * tracker's last value and the wear-listening flag. The single test depends on its order. Segment
 * and waypoint messages go first, while nothing is recording. Recording is then started, a segment
 * and a heart rate are sent, and the same start message is sent again to stop. Location
 * permission, an enabled location provider and a bindable GPS service are set up beforehand
 * because stopping binds that service.
 */
package com.obdera.oruxmaps.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.GpsService;
import com.obdera.oruxmaps.actividades.TaskIntentReceiver;
import com.obdera.oruxmaps.actividades.integracion.Uploads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import unnamed.HeartRateTracker;

/** The watch link: messages from the watch drive the recording and feed the heart rate. */
@RunWith(RobolectricTestRunner.class)
public class WearableMobileListenerServiceTest {

    /**
     * Implements the four getters of MessageEvent, returning the given path and payload; the
     * request id and source node are fixed values that no assertion reads.
     */
    private static MessageEvent message(String path, byte[] data) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "watch-1"; }
        };
    }

    /** The broadcast the service sent, delivered to the receiver as the system would. */
    private static String deliverBroadcast() {
        Aplicacion app = Aplicacion.instance;
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the newest broadcast the app has sent, so the caller must have just triggered
        // exactly one.
        Intent last = sent.get(sent.size() - 1);
        // Runs pending main-looper work so the broadcast reaches its receiver before the action is
        // handed back to the test.
        shadowOf(Looper.getMainLooper()).idle();
        return last.getAction();
    }

    @Test
    public void watchMessagesStartAndStopTheRecordingAndFeedTheHeartRate() {
        Uploads.started();
        Aplicacion app = Aplicacion.instance;
        // the phone's GPS is on and allowed; stopping a recording binds the GPS service
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class),
                Robolectric.buildService(GpsService.class).get().onBind(null));
        WearableMobileListenerService service = Robolectric.buildService(WearableMobileListenerService.class).create().get();

        // a new segment or waypoint from the watch means nothing while not recording
        int before = shadowOf(app).getBroadcastIntents().size();
        // The broadcast count taken just before and compared just after shows that neither message
        // sent anything while no recording runs.
        service.onMessageReceived(message("/oruxmaps-new_seg", new byte[0]));
        service.onMessageReceived(message("/oruxmaps-create-wpt", new byte[0]));
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());

        service.onMessageReceived(message("/oruxmaps-start-recording", new byte[0]));
        assertEquals(TaskIntentReceiver.ACTION_START_RECORD_NEWTRACK, deliverBroadcast());
        // The start broadcast alone is not enough: the test waits until the settings report
        // recording before sending the segment message, which is expected to act only while
        // recording.
        Uploads.await(() -> app.settings.recording);

        service.onMessageReceived(message("/oruxmaps-new_seg", new byte[0]));
        assertEquals(TaskIntentReceiver.ACTION_START_RECORD_NEWSEGMENT, deliverBroadcast());

        // The rate travels as a four-byte int in ByteBuffer's default big-endian order, so 142 is
        // sent as the bytes 0, 0, 0 and 142 read unsigned.
        service.onMessageReceived(message("/oruxmaps-bpm", ByteBuffer.allocate(4).putInt(142).array()));
        // Queued main-thread work is run before the tracker is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(142, HeartRateTracker.getInstance().lastRate);

        // The same start-recording path, sent while recording, now produces a stop broadcast, so
        // this message toggles the recording.
        service.onMessageReceived(message("/oruxmaps-start-recording", new byte[0]));
        assertEquals(TaskIntentReceiver.ACTION_STOP_RECORD, deliverBroadcast());
        Uploads.await(() -> !app.settings.recording);

        // These two messages are checked on the settings flag right after each call, with no
        // broadcast delivered first.
        service.onMessageReceived(message("/oruxmaps-wearon", new byte[0]));
        assertTrue(app.settings.wearListening);
        service.onMessageReceived(message("/oruxmaps-wearoff", new byte[0]));
        assertFalse(app.settings.wearListening);
    }
}
