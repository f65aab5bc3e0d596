/*
 * Keeps a registry of running tracker services, keyed by a fixed integer code per TrackerType, and
 * saves the set of active types to shared preferences. startService checks isAvailable against the
 * app settings, gets the type's singleton from createService, starts it and posts a VisitableNode
 * on the event bus. stopService stops that same singleton and posts the same event. addService and
 * removeService change the map and rewrite the saved list, which restoreServices reads back before
 * it starts any pending core services. acquire and release count holders: acquire resumes every
 * registered service, and release pauses them all once the count falls to zero. All map access
 * locks on the services array.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ServiceManager {

	/**
	 * Number of acquire calls not yet matched by release, changed only while holding the services
	 * lock; release resets it to 0, so extra releases never leave it negative.
	 */
	public int lockCount;
	/**
	 * Maps the code from getServiceCode to its BaseLogger; the array is raw, so values are cast on
	 * read, and SparseArray keeps keys sorted, so iteration and the saved list follow code order.
	 */
	public final SparseArray services = new SparseArray();

	/**
	 * Tells whether the current settings allow a type to run; a type with no case here returns
	 * false. For example, AIS needs aisOn plus at least one NMEA source (IP, Bluetooth or USB),
	 * and VARIO also needs environment sensors on the device.
	 */
	public boolean isAvailable(TrackerService.TrackerType ttype) {
		AppSettings settings = Aplicacion.instance.settings;
		boolean ret = false;

		switch (ttype) {
			case TRACKLOGGER:
				ret = true;
				break;
			case APRS:
				ret = settings.aprsOn;
				break;
			case HEARTLOGGER:
				ret = settings.heartMonitorLeEnabled;
				break;
			case RUTATRACKER:
				ret = true;
				break;
			case OVERLAYLAYERSERVICE:
				ret = true;
				break;
			case CYCLE_POWER:
				ret = settings.cycleLeEnabled;
				break;
			case ANTLOGGER:
				ret = settings.antReady;
				break;
			case MULTITRACKING:
				ret = Aplicacion.instance.hasCredentials();
				break;
			case AIS:
				ret = settings.aisOn && (settings.nmeaIp || settings.nmeaBt || settings.nmeaUsb);
				break;
			case GPSGATETRACKING:
				ret = true;
				break;
			case OKMAPTRACKING:
				ret = true;
				break;
			case LIVETRACKING:
				ret = true;
				break;
			case CADENCESPEED:
				ret = settings.cscLeEnabled;
				break;
			case VARIO:
				ret = settings.varioOn && BarometerManager.hasEnvironmentSensors();
				break;
			case TPMS:
				ret = settings.tpmsEnabled;
				break;
			case TEMPE_HUME:
				ret = settings.tempeLeEnabled;
				break;
			case BARO_TEMP:
				ret = settings.barteLeEnabled;
				break;
		}
		return ret;
	}

	/**
	 * Deletes only a registered code and saves only then, so removing an unknown service leaves
	 * the preferences untouched.
	 */
	public void removeService(BaseLogger bs) {

		synchronized (this.services) {
			int key = getServiceCode(bs.getType());
			if (this.services.get(key)!=null) {
				this.services.delete(key);
				saveServices();
			}
		}
	}

	/**
	 * Constructs nothing: it returns the type's singleton, so startService, stopService and
	 * restoreServices all reach the same instance. A type with no case yields null.
	 */
	public final BaseLogger createService(TrackerService.TrackerType ttype) {
		BaseLogger ret = null;
		switch (ttype) {
			case TRACKLOGGER:
				ret = TrackLogger.getInstance();
				break;
			case APRS:
				ret = AprsService.getInstance();
				break;
			case HEARTLOGGER:
				ret = HeartRateLogger.getInstance();
				break;
			case RUTATRACKER:
				ret = RouteTracker.getInstance();
				break;
			case OVERLAYLAYERSERVICE:
				ret = OverlayLayer.getInstance();
				break;
			case CYCLE_POWER:
				ret = CyclePowerLogger.getInstance();
				break;
			case ANTLOGGER:
				ret = AntSensorLogger.getInstance();
				break;
			case MULTITRACKING:
				ret = MultitrackTracker.getInstance();
				break;
			case VARIO:
				ret = VarioService.getInstance();
				break;
			case AIS:
				ret = DebugLog.getInstance();
				break;
			case GPSGATETRACKING:
				ret = GpsGateTrackingService.getInstance();
				break;
			case OKMAPTRACKING:
				ret = OkMapLiveTrackingService.getInstance();
				break;
			case LIVETRACKING:
				ret = LiveTrackingService.getInstance();
				break;
			case CADENCESPEED:
				ret = CadenceSpeedTracker.getInstance();
				break;
			case TPMS:
				ret = TpmsScanner.getInstance();
				break;
			case TEMPE_HUME:
				ret = TempeHumeService.getInstance();
				break;
			case BARO_TEMP:
				ret = BaroTempController.getInstance();
				break;
		}
		return ret;
	}

	/**
	 * These codes are the keys of services, so changing one changes the order of the saved list.
	 * Any type without a case throws IllegalStateException, which makes addService and
	 * removeService fail for it.
	 */
	public final int getServiceCode(TrackerService.TrackerType ttype) {
		int ret = -1;
		switch (ttype) {
			case OVERLAYLAYERSERVICE:
				ret = 10;
				break;
			case RUTATRACKER:
				ret = 20;
				break;
			case TRACKLOGGER:
				ret = 30;
				break;
			case MULTITRACKING:
				ret = 40;
				break;
			case VARIO:
				ret = 50;
				break;
			case LIVETRACKING:
				ret = 60;
				break;
			case OKMAPTRACKING:
				ret = 70;
				break;
			case GPSGATETRACKING:
				ret = 80;
				break;
			case HEARTLOGGER:
				ret = 90;
				break;
			case ANTLOGGER:
				ret = 100;
				break;
			case AIS:
				ret = 110;
				break;
			case APRS:
				ret = 120;
				break;
			case CADENCESPEED:
				ret = 130;
				break;
			case TPMS:
				ret = 140;
				break;
			case TEMPE_HUME:
				ret = 150;
				break;
			case CYCLE_POWER:
				ret = 170;
				break;
			case BARO_TEMP:
				ret = 180;
				break;
		}

		if (ret < 0) throw new IllegalStateException("no service");
		return ret;
	}

	/**
	 * Returns a copy taken under the lock, so the loops below walk a snapshot that is not affected
	 * if the map changes while each service is called; the lock is reentrant, so callers that
	 * already hold it can use this.
	 */
	public SparseArray copyServices() {
		synchronized (this.services) {
			return this.services.clone();
		}
	}

	public void release() {
		synchronized (this.services) {
			--this.lockCount;
			// Pausing happens only when the last holder releases; a count already at zero still
			// pauses again and is clamped back to 0.
			if (this.lockCount <= 0) {
				SparseArray bss = this.copyServices();
				for (int i = 0, size = bss.size(); i < size; ++i) {
					((BaseLogger) bss.valueAt(i)).pause();
				}
				this.lockCount = 0;
			}
		}
	}

	/**
	 * Keeps the first instance for a code: registering the same type twice does nothing and does
	 * not save again.
	 */
	public void addService(BaseLogger bs) {
		synchronized (this.services) {
			int key = getServiceCode(bs.getType());
			if (this.services.get(key)==null) {
				this.services.append(key,bs);
				saveServices();
			}
		}
	}

	public void pauseAll() {

		synchronized (this.services) {

			SparseArray bss = this.copyServices();
			// called once the session's settings are reloaded: every service reads its own again
			for (int i = 0, size = bss.size(); i < size; ++i) {
				((BaseLogger) bss.valueAt(i)).loadSettings();
			}
		}
	}

	/**
	 * Example: a stored "TRACKLOGGER,VARIO" restores both singletons with the given resume flag. A
	 * name that is not a constant, or a type createService maps to null, throws and is skipped by
	 * the catch. startPendingService runs even when nothing was stored.
	 */
	public void restoreServices(boolean resume) {
		SharedPreferences settings = Aplicacion.instance.getSharedPreferences("estadoAplicacion", Context.MODE_PRIVATE);
		String sservices = settings.getString("serviciosActivos", "");
		if (!sservices.isEmpty()) {
			String[] th_services = sservices.split(",");
			for (String ser : th_services) {
				try {
					TrackerService.TrackerType ttype = TrackerService.TrackerType.valueOf(ser);
					createService(ttype).restoreState(resume);
				} catch (Exception e) {
				}
			}
		}
		startPendingService();
	}

	/**
	 * Unlike release, every call resumes all services, not only the first one.
	 */
	public void acquire() {
		synchronized (this.services) {
			++this.lockCount;
			SparseArray bss = this.copyServices();
			for (int i = 0, size = bss.size(); i < size; ++i) {
				((BaseLogger) bss.valueAt(i)).resume();
			}
		}
	}

	/**
	 * Stores the type names joined by commas in key order; for example, codes 30 and 50 give
	 * "TRACKLOGGER,VARIO". An empty map stores "", which restoreServices treats as no services.
	 * apply writes asynchronously.
	 */
	public final void saveServices() {
		synchronized (this.services) {
			// save active services
			if (services.size() > 0) {
				SharedPreferences settings = Aplicacion.instance.getSharedPreferences("estadoAplicacion", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				SparseArray bss = this.copyServices();
				String servicesList = IntStream.range(0, bss.size())
				.mapToObj(i -> describeServiceAt(bss, i))
				.collect(Collectors.joining(","));
				editor.putString("serviciosActivos", servicesList);
				editor.apply();
			} else {
				Aplicacion.instance.getSharedPreferences("estadoAplicacion", Context.MODE_PRIVATE).edit().putString("serviciosActivos", "").apply();
			}
		}
	}

	/**
	 * restoreServices parses these strings with valueOf, so the text must stay equal to the
	 * constant names.
	 */
	public static String describeServiceAt(SparseArray bss, int i) {
		return ((BaseLogger) bss.valueAt(i)).getType().toString();
	}

	/**
	 * Restores with resume false and starts overlay, route and track, in that order, but only
	 * those still in the CREATED state; all three are always available, so each of them starts.
	 */
	public final void startPendingService() {

		if (OverlayLayer.getInstance().getState() == TrackerService.TrackerState.CREATED) {
			OverlayLayer.getInstance().restoreState(false);
			startService(TrackerService.TrackerType.OVERLAYLAYERSERVICE);
		}
		if (RouteTracker.getInstance().getState() == TrackerService.TrackerState.CREATED) {
			RouteTracker.getInstance().restoreState(false);
			startService(TrackerService.TrackerType.RUTATRACKER);
		}
		if (TrackLogger.getInstance().getState() == TrackerService.TrackerState.CREATED) {
			TrackLogger.getInstance().restoreState(false);
			startService(TrackerService.TrackerType.TRACKLOGGER);
		}
	}

	/**
	 * params go unchanged to start. Returns false, and posts nothing, when the settings disallow
	 * the type or it has no singleton.
	 */
	public boolean startService(TrackerService.TrackerType ttype, Object...params) {
		BaseLogger bs = null;
		if (isAvailable(ttype)) {
			bs = createService(ttype);
		}
		if (bs!=null) {
			bs.start(params);
			Aplicacion.instance.eventBus.post(new VisitableNode(bs));
			return true;
		}
		return false;
	}

	/**
	 * Does not consult isAvailable, so a service can still be stopped after its setting has been
	 * turned off.
	 */
	public void stopService(TrackerService.TrackerType ttype) {
		BaseLogger bs = createService(ttype);
		if (bs!=null) {
			bs.stop();
			Aplicacion.instance.eventBus.post(new VisitableNode(bs));
		}
	}

}
