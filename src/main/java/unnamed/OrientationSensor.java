/*
 * Turns rotation-vector sensor events into a compass bearing, pitch and roll, and smoothed
 * averages of the last two, all sent to CompassTracker. start registers sensorListener, and each
 * event goes to handleSensorEvent. That method builds rotationMatrix, then calls
 * updateOrientation, which remaps the matrix for the display rotation and writes azimuth, pitch
 * and roll into orientation. The event handler then converts these to degrees, adds the
 * declination, wraps the bearing and updates ring buffers for pitch and roll. stop unregisters the
 * listener.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.obdera.oruxmaps.Aplicacion;

public class OrientationSensor extends SensorTracker {
	/**
	 * 4x4 rotation matrix from the latest event, read by both remapping methods.
	 */
	public final float[] rotationMatrix = new float[16];
	/**
	 * Output buffer for remapCoordinateSystem, reused on every call.
	 */
	public final float[] remappedMatrix = new float[16];
	public final float[] vectorValues = new float[4];
	/**
	 * Set once the platform rejects an event's values; from then on every event goes through the
	 * four-element copy.
	 */
	public boolean useVectorFallback = false;

	public final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			handleSensorEvent(event);
		}
	};

	public OrientationSensor(CompassTracker compass, SensorManager sensorManager) {
		super(compass, sensorManager);
	}

	@Override
	public int getUpdateInterval() {
		return 60;
	}

	@Override
	public boolean start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// sampling period in microseconds
		sensorManager.registerListener(sensorListener, sensor, 16000);
		return true;
	}

	@Override
	public void stop() {
		sensorManager.unregisterListener(sensorListener);
	}

	/**
	 * Writes azimuth, pitch and roll in radians into orientation after remapping to the screen's
	 * axes; ROTATION_0 and unknown values use the matrix unchanged.
	 */
	public final void getOrientationRemapped(int displayRotation, float[] orientation) {
		// Remap the matrix based on current device/activity rotation.
		switch (displayRotation) {
			case Surface.ROTATION_90:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
						remappedMatrix);
				SensorManager.getOrientation(remappedMatrix, orientation);
				break;
			case Surface.ROTATION_180:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
						remappedMatrix);
				SensorManager.getOrientation(remappedMatrix, orientation);
				break;
			case Surface.ROTATION_270:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
						remappedMatrix);
				SensorManager.getOrientation(remappedMatrix, orientation);
				break;
			case Surface.ROTATION_0:
			default:
				SensorManager.getOrientation(rotationMatrix, orientation);
				break;
		}
	}

	/**
	 * Like getOrientationRemapped, but Z takes the place of the screen's Y axis, and ROTATION_0 is
	 * remapped too (X, Z); only unknown values skip remapping.
	 */
	public final void getOrientationRemappedFlipped(int displayRotation, float[] orientation) {
		// Remap the matrix based on current device/activity rotation.
		switch (displayRotation) {
			case Surface.ROTATION_90:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X,
						remappedMatrix);
				SensorManager.getOrientation(remappedMatrix, orientation);
				break;
			case Surface.ROTATION_180:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z,
						remappedMatrix);
				SensorManager.getOrientation(remappedMatrix, orientation);
				break;
			case Surface.ROTATION_270:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X,
						remappedMatrix);
				SensorManager.getOrientation(remappedMatrix, orientation);
				break;
			case Surface.ROTATION_0:
				SensorManager.remapCoordinateSystem(rotationMatrix,
						SensorManager.AXIS_X, SensorManager.AXIS_Z,
						remappedMatrix);
				SensorManager.getOrientation(remappedMatrix, orientation);
				break;
			default:
				SensorManager.getOrientation(rotationMatrix, orientation);
				break;
		}
	}

	/**
	 * This is the fallback used after the raw event values made getRotationMatrixFromVector throw
	 * IllegalArgumentException.
	 */
	public final void setRotationFromVector(float[] rotationVector) {

		// Use only the first four elements of the rotation vector.
		System.arraycopy(rotationVector, 0, vectorValues, 0, 4);

		SensorManager.getRotationMatrixFromVector(rotationMatrix, vectorValues);
	}

	public final void handleSensorEvent(SensorEvent event) {
		// Events from other sensor types are ignored.
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			if (!useVectorFallback) {
				try {
					SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
				} catch (IllegalArgumentException e) {
					useVectorFallback = true;
					setRotationFromVector(event.values);
				}
			} else {
				setRotationFromVector(event.values);
			}

			// Must run after rotationMatrix is set for this event, since both remapping methods
			// read it.
			updateOrientation();

			// Example: an azimuth of -170° with a declination of 2° gives -168°, which wraps to
			// 192°.
			double azimuth = Math.toDegrees(orientation[0]) + declination;
			double pitch = Math.toDegrees(orientation[1]);
			double roll = Math.toDegrees(orientation[2]);

			bearing = (float) azimuth;

			if (bearing < 0) {
				bearing += 360f;
			} else if (bearing > 360f) {
				bearing -= 360f;
			}

			this.pitch = (float) pitch;
			this.roll = (float) roll;

			// Running sum: step the index, subtract the value being overwritten, add the new one,
			// then divide by the full buffer length. With four slots holding 10 (sum 40), a new 14
			// gives a sum of 44 and an average of 11.
			pitchIndex = (pitchIndex + 1) % pitchHistory.length;
			pitchSum = pitchSum + this.pitch - pitchHistory[pitchIndex];
			pitchHistory[pitchIndex] = this.pitch;
			pitchAverage = pitchSum / pitchHistory.length;

			rollIndex = (rollIndex + 1) % rollHistory.length;
			rollSum = rollSum + this.roll - rollHistory[rollIndex];
			rollHistory[rollIndex] = this.roll;
			rollAverage = rollSum / rollHistory.length;

			// The compass gets both the instant values and the averages.
			compass.update(bearing, this.pitch, this.roll, pitchAverage, rollAverage);
		}
	}

	public final void updateOrientation() {
		int displayRotation = getRotation();
		// pitch still holds the previous event's value, since it is updated only after this call.
		// Example: with swapAxes off and a previous pitch of 60°, pitch and roll come from the
		// plain remap and the azimuth from the flipped one. With swapAxes on, the plain azimuth
		// replaces the flipped one only when |pitch| is 45° or more.
		boolean firstAxisFlip = Aplicacion.instance.settings.swapAxes ? Math.abs(pitch) < 45 : Math.abs(pitch) >= 45;

		if (Aplicacion.instance.settings.swapAxes) {
			getOrientationRemappedFlipped(displayRotation, orientation);
			if (!firstAxisFlip) {
				getOrientationRemapped(displayRotation, scratch);
				orientation[0] = scratch[0];
			}
		} else {
			getOrientationRemapped(displayRotation, orientation);
			if (firstAxisFlip) {
				getOrientationRemappedFlipped(displayRotation, scratch);
				orientation[0] = scratch[0];
			}
		}
	}
}
