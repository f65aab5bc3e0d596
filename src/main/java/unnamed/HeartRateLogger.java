/*
 * Reads a heart rate monitor over a Bluetooth connection and feeds its readings into a heart-rate
 * recorder, a battery dashboard value and track points. A start method creates the main-thread
 * handler, opens the connection and registers for track points. The connection reports back
 * through handler messages, and the device-name message picks the packet parser used for later
 * data messages. Each parser reassembles bytes into packets, checks them, and passes heart rate
 * and battery to updateReadings, which accepts at most one reading per second. A lost connection
 * leads to reconnect attempts every 20 seconds, and the active flag is saved asynchronously so
 * restoreState can restart logging.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class HeartRateLogger extends BaseLogger implements TrackPointListener, TtsManager.Listener {
	/**
	 * Holds the single shared instance, which is created when getInstance() first touches this
	 * holder class.
	 */
	public abstract static class InstanceHolder {
		public static final HeartRateLogger instance = new HeartRateLogger();
		public static HeartRateLogger get() {
			return instance;
		}
	}
	public static HeartRateLogger getInstance() {
		return InstanceHolder.get();
	}
	
	public Handler handler;
	/**
	 * Last accepted heart rate, stored as 0 when the reading was not positive; getHeartRate and
	 * onResult read it.
	 */
	public float heartRate;
	public int batteryPercent;
	/**
	 * Wall-clock time of the last accepted reading. It limits updateReadings to one reading per
	 * second and lets onResult skip readings older than 8 seconds.
	 */
	public long lastUpdateMillis;
	/**
	 * Battery level from the battery message; only BleParser passes it on, since the other parsers
	 * decode battery from their own packets.
	 */
	public int batteryLevel;
	/**
	 * Reconnect attempts since the last start or stop; after more than two with no connection,
	 * onDeviceLost may stop the logger.
	 */
	public int retryCount;
	public boolean running;
	public Channel connection;
	public PacketListener parser;
	public String deviceName;
	/**
	 * Set when the connection reports the connected state and cleared only by stop, so
	 * onDeviceLost can tell a device that never connected.
	 */
	public boolean connected;

	public final InfoPanel statusPublisher = Aplicacion.instance.messenger;
	public final HeartRateTracker recorder = HeartRateTracker.getInstance();
	public final InfoPanel.DashboardValue batteryRecord = new InfoPanel.DashboardValue(InfoPanel.DashboardField.PULSO_BATERIA);

	/**
	 * Runs on the worker pool through saveStateAsync and is synchronized so that concurrent saves
	 * run one at a time. A CREATED state removes the saved entry, so restoreState will not restart
	 * logging.
	 */
	private void persistState() {
		synchronized (this) {
			if (this.state != TrackerState.CREATED) {
				Bundle b = new Bundle();
				b.putBoolean("activo", this.state != TrackerState.CREATED);
				StateStore.save(b, "ESTADO_HeartLogger");
			} else
				StateStore.remove("ESTADO_HeartLogger");
		}
	}
	
	private void createHandler() {
        // Bound to the main looper, so connection callbacks and the delayed reconnect all run on
        // the main thread, one after another.
        handler = new Handler(app.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 8881: // connection state changed
                        switch (msg.arg1) {
                            case 9993: // connected
                                connected = true;
                                if (running)
                                    app.postErrorMessage(app.getString(R.string.connected_to_device, app.getString(R.string.pref_hble_mac_sum2)), 1, 4);
                                break;
                        }
                        break;
                    case 8882: // data read from the device
                        final byte[] readBuf = (byte[]) msg.obj;
                        // arg1 carries the byte count; data that arrives before the device-name
                        // message has no parser and is dropped.
                        if (parser != null && msg.arg1 > 0)
                            parser.onPacket(readBuf, msg.arg1);
                        break;
                    case 8884: // device name
                        deviceName = (String) msg.obj;
                        // The name prefix picks the packet format, and unknown names fall back to
                        // GenericParser. Each new parser starts with an empty reassembly buffer.
                        if (deviceName != null) {
                            if (deviceName.startsWith("HXM"))
                                parser = new HxmParser();
                            else if (deviceName.startsWith("Polar"))
                                parser = new PolarParser();
                            else if (deviceName.startsWith("BT_LE"))
                            	parser = new BleParser();
                            else
                                parser = new GenericParser();
                        }
                        break;
                    case 8885: // connection closed
                    case 8886:
                        // While paused without keep-connected, pause() has already stopped the
                        // connection, so a close then only shows a notice and does not retry.
                        if (running && (app.settings.keepHeartMonitorConnected || state != TrackerState.PAUSED))
                                onDeviceLost();
                        else
                            app.showToastResourceOnMain(R.string.bt_closed, 1, 4);
                        break;
                    case 8887: // battery level
                        // Negative values are ignored, keeping the previous level.
                        if (msg.arg1 > -1)
                            batteryLevel = msg.arg1;
                        break;
                }
            }
        };
	}
	
	public interface PacketListener {
		void onPacket(byte[] readBuf, int nbytes);
	}
	/**
	 * Buffers bytes until a whole packet is present. The packet length is the byte at index 2 plus
	 * 5, so 55 means 60 bytes. A packet with a valid checksum yields the heart rate from byte 12
	 * and the battery from byte 11.
	 */
	public class HxmParser implements PacketListener {
		private final byte[] buffer = new byte[256];
		private int bufferPos = 0;
	
		@Override
		public void onPacket(byte[] readBuf, int nbytes) {
			// Guard against buffer overflow
			if (bufferPos + nbytes >= buffer.length) {
				// Input that would reach the 256-byte capacity discards everything buffered, the
				// new bytes included.
				bufferPos = 0;
				return;
			}
			
			System.arraycopy(readBuf, 0, buffer, bufferPos, nbytes);
			bufferPos += nbytes;
			
			// Need enough data to read the packet length.
			if (bufferPos > 3) {
				int len = (buffer[2] & 0xff) + 5;
				
				// Wait for the complete packet
				if (len > bufferPos) return;
				
				final boolean validChecksum = VersionChecksum.isValid(buffer);
				
				if (validChecksum) {
					int heartRate = buffer[12] & 0xff;
					if (heartRate >= 25 && heartRate <= 225)
						updateReadings(heartRate, buffer[11] & 0xff);
				}

				// Wait for a new packet
				bufferPos = 0;
			}
		}
	}

	/**
	 * Packets start with sync byte 0xFE and carry their length in byte 1; a buffer that does not
	 * start with the sync byte is discarded.
	 */
	public class PolarParser implements PacketListener {
		private final byte[] buffer = new byte[64];
		private int bufferPos = 0;
		
		@Override
		public void onPacket(byte[] readBuf, int nbytes) {
			// Guard against buffer overflow
			if (bufferPos + nbytes >= buffer.length) {
				bufferPos = 0;
				return;
			}
			
			System.arraycopy(readBuf, 0, buffer, bufferPos, nbytes);
			bufferPos += nbytes;
			
			if (bufferPos > 3) {
				final int syncByte = buffer[0] & 0xff;
				if (syncByte != 0xFE) {
					bufferPos = 0;
					return;
				}
				
				final int packetLen = (buffer[1] & 0xff);
				if (packetLen > bufferPos) return;	// Wait for complete packet
				
				final boolean packetIncomplete = (packetLen < bufferPos);
				
				if (packetLen > 5 && (buffer[0] & 0xff) == 0xFE) {
					int heartRate = buffer[5] & 0xff;
					if (heartRate >= 25 && heartRate <= 225) {
						// Keeps bits 5 and 6 of byte 4, a level from 0 to 3, and scales it to a
						// percentage: level 2 gives 2*100/3 = 66.
						int batteryLevel = (buffer[4] & 0x7f) >> 5;
						int batteryPercentLocal = batteryLevel * 100 / 3;
		
						updateReadings(heartRate, batteryPercentLocal);
					}
				}
				
				// Keep the bytes of the following packet
				if (packetIncomplete) {
					// Bytes after this packet belong to the next one and move to the front; with
					// 20 bytes buffered and a length of 8, 12 remain.
					System.arraycopy(buffer, packetLen, buffer, 0, bufferPos - packetLen);
					bufferPos -= packetLen;
				} else
					bufferPos = 0;
			}
		}
	}
	
	/**
	 * Frames begin with 0xFA. While the buffer is empty, bytes before that start byte are skipped,
	 * and if none is found nothing is copied. A frame is handled once 17 bytes are buffered.
	 */
	public class GenericParser implements PacketListener {
		private final byte[] buffer = new byte[64];
		private int bufferPos = 0;
		
		@Override
		public void onPacket(byte[] readBuf, int nbytes) {
			// Guard against buffer overflow
			if (bufferPos + nbytes >= buffer.length) {
				bufferPos = 0;
				return;
			}
			
			int pos = 0;
			if (bufferPos == 0) {
				for (pos = 0; pos < nbytes; ++pos)
					if ((readBuf[pos] & 0xff) == 0xfa)
						break;	// Found start byte
			}
			
			System.arraycopy(readBuf, pos, buffer, bufferPos, nbytes - pos);
			bufferPos += (nbytes - pos);
			
			if (bufferPos < 17)
				return;
			
			final int flags = buffer[1] & 0xff;
			final int inverse1 = buffer[2] & 0xff;
			// Rejects the frame unless byte 0 is the start byte, bytes 1 and 2 add up to 0xFF (for
			// example 0x12 and 0xED) and byte 3 is 0x81. A rejected frame clears the buffer.
			if ((buffer[0] & 0xff) != 0xfa || (flags + inverse1) != 0xff || (buffer[3] & 0xff) != 0x81) {
				bufferPos = 0;
				return;
			}
			
			// Bytes 6 to 8 form an unsigned 24-bit big-endian value, scaled into an average beat
			// interval in seconds.
			final int sumUint24 = ((buffer[6] & 0xff) * 65536) + ((buffer[7] & 0xff) * 256) + (buffer[8] & 0xff);
			final double avgHeartBeatIntervalSeconds = 2.4506e-7 * sumUint24;
			if (avgHeartBeatIntervalSeconds > 0) {
				// Converts the interval to a rate per minute: an interval of 0.75 s gives 60/0.75
				// = 80.
				final int heartRate = (int) (60. / avgHeartBeatIntervalSeconds);
				if (heartRate >= 25 && heartRate <= 225) {
					int batteryLevel = (buffer[4] & 0xff);
					// Scales the battery byte so that 56 maps to 100 percent; 28 gives 50.
					int batteryPercentLocal = batteryLevel * 100 / 56;
					
					updateReadings(heartRate, batteryPercentLocal);
				}
			}
			
			bufferPos = 0;
		}
	}

	public class BleParser implements PacketListener {
		@Override
		public void onPacket(byte[] readBuf, int nbytes) {
			// Expects exactly one 4-byte big-endian integer, so bytes 0,0,0,72 give 72, and other
			// sizes are ignored. No range check is applied here.
			if (nbytes == 4) {
				int heartRate = 0;
				heartRate = readBuf[0] << 24 | (readBuf[1] & 0xff) << 16 |
						(readBuf[2] & 0xff) << 8 | (readBuf[3] & 0xff);
				updateReadings(heartRate, batteryLevel);
			}
		}
	}

	/**
	 * Start path used by restoreState. It sets up the handler and connection, connects at once
	 * only when keep-connected is set, and leaves the state PAUSED.
	 */
	public final void start() {
		if (handler == null)
			createHandler();

		app.tracker.addService(this);
		
		running = true;
		app.settings.heartLoggerActive = true;
		
		connection = new BluetoothConnection(app, handler, new BleProfiles.HeartRateProfile());
		if (app.settings.keepHeartMonitorConnected)
			connection.write(app.settings.heartMonitorLe);
		
		TrackLogger.getInstance().addLocationListener(this);

		state = TrackerState.PAUSED;
		saveStateAsync();
		app.eventBus.post(new VisitableNode(this));
	}
	
	/**
	 * Runs 20 seconds after a lost connection. It counts an attempt and writes the configured
	 * heartMonitorLe setting to the connection, unless the connection already reports connected.
	 */
	public final void reconnect() {
		// 9993: connected
		if (running && this.connection.getState() != 9993) {
			retryCount++;
			this.connection.write(app.settings.heartMonitorLe);
		}
	}
	
	/**
	 * A non-positive heart rate is stored as 0 but still goes to the recorder; the battery value
	 * is stored and published as given.
	 */
	public final void updateReadings(int heartRate, int batteryLevel) {
		final long currentTime = System.currentTimeMillis();
		if (currentTime - lastUpdateMillis < 1000)
			return;
		
		lastUpdateMillis = currentTime;

		this.heartRate = (heartRate > 0) ? heartRate : 0.0f;
		this.batteryPercent = batteryLevel;
		recordHeartRate(this.heartRate);
	}
	
	public final void recordHeartRate(float heartRate) {
		recorder.update(heartRate);

		updateBatteryValue();
	}
	
	/**
	 * Alerts the user, then either schedules a reconnect or gives up.
	 */
	public final void onDeviceLost() {
		AlertSoundManager.playSound(app.settings.appRingtone);
		final String errorMessage = app.getString(R.string.bt_con_lost_device, app.getString(R.string.pref_hble_mac_sum2));
		app.postErrorMessage(errorMessage, 1, 2);
		
		// Retry in 20 seconds, unless the device never connected after several retries.
		if (handler != null) {
            // Gives up only when auto-stop is on, more than two reconnects were tried, and the
            // device has not reported connected since the last stop; otherwise retries go on every
            // 20 seconds.
            if (app.settings.autoStopHeartLogger && retryCount > 2 && !connected) {
                stop();
                app.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
            } else {
				HeartRateLogger self = this;
                handler.postDelayed(()->self.reconnect(), 20000L);
            }
        }
	}
	
	public final void updateBatteryValue() {
		// Builds the battery value only when some listener wants that dashboard field.
		if (statusPublisher.hasListeners(batteryRecord.field)) {
			batteryRecord.value = String.valueOf(batteryPercent);
			statusPublisher.publish(batteryRecord);
		}
	}

	public int getHeartRate() {
		return (int) heartRate;
	}
	
	/**
	 * Drops the connection unless the monitor is set to stay connected; the state becomes PAUSED
	 * either way and is saved.
	 */
	@Override public void pause() {
		if (state == TrackerState.STARTED && !app.settings.keepHeartMonitorConnected) {
			state = TrackerState.PAUSED;
			if (connection != null)
				connection.stop();
		} else
			state = TrackerState.PAUSED;
		saveStateAsync();
	}

	@Override public void resume() {
		// Reconnects only when coming back from a pause that dropped the connection.
		if (state == TrackerState.PAUSED && !app.settings.keepHeartMonitorConnected) {
			state = TrackerState.STARTED;
			if (connection != null)
				connection.write(app.settings.heartMonitorLe);
		} else
			state = TrackerState.STARTED;
	}
	
	@Override public void loadSettings() {
		SharedPreferences sharedPreferences = ProfileUtils.getProfilePrefs(app.settings.profileName);
		recorder.loadPreferences(sharedPreferences);
		
		batteryRecord.label = "%";
	}

	@Override public void saveStateAsync() {
		app.getWorkerPool().submit(() -> persistState());
	}
	
	@Override public TrackerType getType() {
		return TrackerType.HEARTLOGGER;
	}
	
	@Override
	public void start(Object... params) {
		super.start(params);
		if (handler == null)
			createHandler();
		retryCount = 0;
		running = true;
		app.settings.heartLoggerActive = true;
		TrackLogger.getInstance().addLocationListener(this);
		TtsManager.getInstance().addListener(this);

		if (connection == null)
			connection = new BluetoothConnection(app, handler, new BleProfiles.HeartRateProfile());
		// 9993: connected
		if (connection.getState() != 9993)
			connection.write(app.settings.heartMonitorLe);
		
		this.saveStateAsync();
	}

	@Override
	public void stop() {
		super.stop();
		TtsManager.getInstance().removeListener(this);
		retryCount = 0;
		connected = false;
		if (connection != null)
			connection.stop();
		app.settings.heartLoggerActive = false;
		running = false;
		recorder.reset();
		TrackLogger.getInstance().removeLocationListener(this);
		this.saveStateAsync();
	}
	
	@Override public void restoreState(boolean clean) {
		// On a normal restore, a saved active flag reloads settings and calls start() on the main
		// thread; a clean restore deletes the saved entry.
		if (!clean) {
			final BaseBundle saved;
			if ((saved = StateStore.load("ESTADO_HeartLogger", null)) != null) {
				if (saved.getBoolean("activo", false)) {
					loadSettings();
					app.runOnMainThread(()->start());
				}
			}
		} else
			StateStore.remove("ESTADO_HeartLogger");
	}
	
	@Override public void onResult(HeartRateZones zones, ThresholdPoint trackPoint) {
		final long currentTime = System.currentTimeMillis();
		// Records only a positive reading less than 8 seconds old, so a device that stopped
		// sending does not add stale values.
		if (this.heartRate > 0 && currentTime - lastUpdateMillis < 8000) {
			trackPoint.addThreshold(0, heartRate);
			zones.getStats(0).addValue(heartRate);
		}
	}

}
