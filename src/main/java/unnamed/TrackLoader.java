/*
 * Decodes a stream of fitness messages into a Track, then runs heart-rate zone collection on it. A
 * FitDecoder reads the stream and hands messages to a MessageDispatcher, which routes them to one
 * inner TrackListener registered for all message kinds. The listener writes into the outer fields
 * track, trackBuilder, points and lastPoint, so these are only valid during and after a load call.
 * Start and change messages begin a fresh segment.
 */
package unnamed;

import java.io.InputStream;
import java.util.List;

public class TrackLoader {
	public Track track;
	public TrackPath trackBuilder;
	public List points;
	public TrackPoint2 lastPoint;
	
	public Track load(InputStream input) {
		FitDecoder session = new FitDecoder();
		// The dispatcher is passed twice to read, taking two roles in the decode.
		MessageDispatcher dispatcher = new MessageDispatcher(session);
		TrackListener listener = new TrackListener();
		dispatcher.addDeviceListener(listener);
		dispatcher.addRouteListener(listener);
		dispatcher.addMetadataListener(listener);
		dispatcher.addInfoListener(listener);
		dispatcher.addRecordListener(listener);
		dispatcher.addStartListener(listener);
		dispatcher.addChangeListener(listener);
		session.addEventHandler(listener);
		
		track = new Track();
		trackBuilder = track.startNewSegment();
		points = trackBuilder.getPoints();
		
		try {
			session.read(input, dispatcher, dispatcher);
		} catch (DecodeException e) {
			// A recoverable error triggers one retry over the same input; a second DecodeException
			// is not caught here and propagates once the stream is closed.
			if (session.isRecoverable()) {
				session.resetForRetry();
				session.read(input, dispatcher, dispatcher);
			} else {
				// An unrecoverable decode error yields null, not a partial track.
				return null;
			}
		} finally {
			try {
				input.close();
			} catch (Exception ignore) {
			}
		}
		
		track.clear(); // the empty segment a closing lap message started
		new HeartRateZones().collect(track);
		return track;
	}
	
	public static Track getTrack(TrackLoader t) {
		return t.track;
	}
	
	public class TrackListener implements StartListener, ChangeListener, DeviceListener, 
		RouteListener, MetadataListener, InfoListener, RecordListener, MessageDefinitionListener {
		// 180 / 2^31: converts semicircle units to degrees
		public final double scale = Math.abs(-8.381903171539307e-08);

		/**
		 * Fields missing from a sample are filled with defaults: 0 for position, altitude, speed,
		 * time and the sensor values, and -273.16 for temperature, which marks it as absent.
		 */
		@Override
		public void onSample(RecordMessage msg) {
			if (track == null) {
				return;
			}
			Integer latRaw = msg.getLatitude(), lonRaw = msg.getLongitude();
			double lat = latRaw != null ? scale * latRaw : 0.0;
			double lon = lonRaw != null ? scale * lonRaw : 0.0;
			Float altRaw = msg.getAltitude();
			float alt = altRaw != null ? altRaw : 0.0f;
			Float speedRaw = msg.getSpeed();
			float speed = speedRaw != null ? speedRaw : 0.0f;
			long ts = msg.getTimestamp() != null ? msg.getTimestamp().toDate().getTime() : 0;
			
			Short bpm = msg.getHeartRate(), cad = msg.getCadence();
			Byte temp = msg.getTemperature();
			Integer power = msg.getPower();
			
			float bpmVal = bpm != null ? bpm : 0.0f;
			float cadVal = cad != null ? cad : 0.0f;
			float tempVal = temp != null ? temp : -273.16f;
			float powerVal = power != null ? power : 0.0f;
			
			ThresholdPoint p = new ThresholdPoint(lon, lat, alt, ts);
			points.add(p);
			if (lastPoint != null) {
				// The distance is stored on the previous point and measures the gap to this new
				// one, so the last point of a segment gets none.
				lastPoint.distance = GeoMath.haversineDistance(lastPoint.latitude, lastPoint.longitude, p.latitude, p.longitude);
			}
			lastPoint = p;
			
			// A value of zero or less counts as absent, so it adds no threshold; the slots are 0
			// heart rate, 1 cadence, 2 temperature, 3 speed and 4 power.
			if (bpmVal > 0) {
				p.addThreshold(0, bpmVal);
			}
			
			if (cadVal > 0) {
				p.addThreshold(1, cadVal);
			}
			
			if (speed > 0) {
				p.addThreshold(3, speed);
			}
			
			if (tempVal > -273.16f) {
				p.addThreshold(2, tempVal);
			}
			
			if (powerVal > 0) {
				p.addThreshold(4, powerVal);
			}
		}


		@Override
		public void onChange(ChangeEvent msg) {
			reset();
		}
		
		@Override
		public void onStart(StartMessage msg) {
			reset();
		}
		
		/**
		 * A start or lap message begins a new segment; the samples read so far stay.
		 */
		public final void reset() {
			if (track != null) {
				track.clear();
				trackBuilder = track.startNewSegment();
				points = trackBuilder.getPoints();
				// Clearing lastPoint stops a distance from being measured across the segment
				// boundary.
				lastPoint = null;
			}
		}

		@Override
		public void onMetadata(MetadataMessage msg) {
		}

		@Override
		public void onInfo(InfoMessage msg) {
		}

		@Override
		public void onRouteReceived(RouteReply msg) {
		}

		@Override
		public void handle(DefinitionMessage msg) {
		}

		@Override
		public void onDevice(DeviceMessage msg) {
		}
	}
}
