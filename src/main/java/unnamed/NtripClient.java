/*
 * Reads NTRIP settings from the active profile, builds an NtripConnection and handles its messages
 * on the main looper. Correction data goes to outHandler or to a UDP forwarder. Some failure codes
 * mark a retry, which onLocationChanged carries out once 30 seconds have passed; other codes just
 * drop the client. start subscribes to location events and, when GGA is required but there is
 * neither a manual position nor an earlier GGA sentence, holds back client.start() until the first
 * location arrives. stop unsubscribes and resets every flag.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Connects to an NTRIP caster through NtripConnection and routes the correction stream to outHandler
 * when connectionType is 0, or to a local UDP port for any other value.
 */
public class NtripClient {
	public NtripConnection client = null;
	public NtripUdpForwarder udpForwarder;
	public Handler outHandler;
	public Handler handler;
	public String mountPoint;
	public String server, user, password, protocol;
	public int port;
	public int connectionType ;
	public int udpPort;
	public double manualLat, manualLon;
	public boolean manualLatLon;
	public boolean requiresGga;
	public boolean connected;
	public boolean ggaSent;
	public String ggaString;
	/**
	 * Only onConnectFailed sets this, and stop or the retry itself clears it.
	 */
	public boolean retryPending = false;
	public long lastFailTime;

	public NtripClient() {
		initHandler();
		loadPreferences();
	}

	public final void initHandler() {
		// The handler is bound to the main looper, so every result from NtripConnection is handled on
		// the main thread and changes to client happen there one at a time.
		handler = new Handler(Aplicacion.instance.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				switch (m.what) {
					// correction data received from the caster
					case 101:
						// start creates a forwarder only when connectionType is 1, so for any
						// other nonzero value the data is dropped while udpForwarder is null.
						if (connectionType == 0) {
							if (outHandler != null) {
								// The new message keeps the same what code, and its obj refers to
								// the same payload object.
								Message newMessage = outHandler.obtainMessage(m.what);
								newMessage.obj = m.obj;
								outHandler.sendMessage(newMessage);
							}
						} else {
							if (udpForwarder != null) {
								udpForwarder.forward((byte[]) m.obj);
							}
						}
						break;
					// connection failures
					case 120:
					case 198:
					case 199:
						onConnectFailed();
						break;
					// Unlike the failure codes above, this drops the client without setting
					// retryPending, so no automatic retry follows, while connected stays true.
					case 114:
						Aplicacion.instance.showToastResourceOnMain(R.string.ntrip_unauth, Toast.LENGTH_LONG, 3);
						if (client != null) client.stop();
						client = null;
						break;
					case 112:
						Aplicacion.instance.showToastResourceOnMain(R.string.ntrip_sourcetable, Toast.LENGTH_LONG, 3);
						if (client != null) client.stop();
						client = null;
						break;
				}
			}
		};
	}

	/**
	 * Kept as a single final reference so that start and stop pass the same listener instance to
	 * subscribe and unsubscribe.
	 */
	public final Listener locationListener = this::onLocationChanged;

	public final void onLocationChanged(LocationEvent locationEvent) {
		if (!connected) return;
		if (client != null) {
			// Each location refreshes the GGA sentence on the client, even after the client has
			// started.
			ggaString = NtripConnection.buildGga(locationEvent.location.getLatitude(), locationEvent.location.getLongitude());
			client.setGga(ggaString);

			// This is the deferred start: the first location after start() held back
			// client.start() starts the client here.
			if (connected && !ggaSent) {
				client.start();
				ggaSent = true;
			}
		} else {
			// Example: a failure at time t followed by a location at t+20 s does nothing, while
			// one at t+31 s calls start(), which builds a new client with the latest ggaString.
			// The retry therefore depends on location updates arriving.
			if (retryPending && System.currentTimeMillis() - lastFailTime > 30 * 1000) {
				retryPending = false;
				start();
			}
		}
	}

	/**
	 * connected stays true, so onLocationChanged keeps running and can trigger the retry.
	 */
	public final void onConnectFailed() {
		if (client != null) {
			client.stop();
		}
		client = null;
		retryPending = true;
		lastFailTime = System.currentTimeMillis();
		Aplicacion.instance.showToastResourceOnMain(R.string.bt_con_ntrip_fail, Toast.LENGTH_LONG, 3);
	}

	public void loadPreferences() {
		SharedPreferences p = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);

		// Defaults are type 0, UDP port 20000, caster port 2101 and protocol "ntripv1"; manual
		// coordinates are NaN when unset.
		connectionType = PreferenceUtils.getInt(p, "ntrip_typ", 0);
		udpPort = PreferenceUtils.getInt(p, "ntrip_udp_p", 20000);
		server = p.getString("ntrip_server", "");
		user = p.getString("ntrip_user", "");
		password = p.getString("ntrip_pass", "");
		protocol = p.getString("ntrip_protocol", "ntripv1");
		port = PreferenceUtils.getInt(p, "ntrip_port", 2101);
		mountPoint = p.getString("ntrip_mount", "");
		manualLatLon = p.getBoolean("ntrip_manlatlon", false);
		manualLat = PreferenceUtils.getDouble(p, "ntrip_manlat", Double.NaN);
		manualLon = PreferenceUtils.getDouble(p, "ntrip_manlon", Double.NaN);
		requiresGga = p.getBoolean("ntrip_requiresgga", false);
	}

	public void setOutHandler(Handler h) {
		outHandler = h;
	}

	public void start() {
		Aplicacion.instance.eventBus.subscribe(LocationEvent.KEY, locationListener);
		if (client != null) client.stop();

		// ggaString may still be null here if no location has arrived since the client was
		// created.
		client = new NtripConnection.Builder().setHandler(handler).setCredentials(user, password).setGga(requiresGga, ggaString).setServer(server, port, mountPoint, protocol).setPosition(manualLatLon, GeoMath.clampLatitude(manualLat), GeoMath.normalizeLongitude(manualLon)).build();

		if (requiresGga && !manualLatLon && ggaString == null) {
			ggaSent = false;
		} else {
			client.start();
			ggaSent = true;
		}

		// This is set even when client.start() was held back, because onLocationChanged needs it
		// to perform the deferred start.
		connected = true;

		// forward the stream over local UDP
		if (connectionType == 1) {
			// An earlier forwarder's socket is closed on its own executor before the new forwarder
			// replaces it.
			if (udpForwarder != null) udpForwarder.closeAsync();

			udpForwarder = new NtripUdpForwarder(udpPort);
			udpForwarder.startExecutor();
		}
	}

	public void stop() {
		Aplicacion.instance.eventBus.unsubscribe(LocationEvent.KEY, locationListener);
		if (client != null) client.stop();

		client = null;
		connected = false;
		ggaSent = false;
		retryPending = false;

		if (udpForwarder != null) {
			udpForwarder.closeAsync();
			udpForwarder = null;
		}
	}

	/**
	 * Sends each byte array as one datagram to localhost on the given port, and opens and closes
	 * its socket on a single-thread executor.
	 */
	public static class NtripUdpForwarder {
		public final int port;
		public InetAddress address;
		public DatagramSocket socket;
		public ExecutorService executor;

		public NtripUdpForwarder(int port) {
			this.port = port;
		}

		public void startExecutor() {
			executor = Executors.newSingleThreadExecutor();
			executor.execute(this::openSocket);
		}

		public void closeAsync() {
			// startExecutor must run first, because executor is null until then. On the single
			// thread, a close queued right after start runs after openSocket.
			executor.execute(this::closeSocket);
		}

		public final void closeSocket() {
			synchronized (this) {
				try {
					socket.close();
				} catch (Exception ignored) {
				}
				// Clearing the fields makes forward drop later data, and shutting down the
				// executor means this forwarder cannot reopen.
				socket = null;
				address = null;
				executor.shutdown();
			}
		}

		public final void openSocket() {
			synchronized (this) {
				try {
					socket = new DatagramSocket();
				} catch (SocketException e) {
					// If the socket cannot be created, both fields stay null and forward silently
					// drops every packet.
					return;
				}

				try {
					address = InetAddress.getByName("localhost");
				} catch (UnknownHostException e) {
					// This runs on the executor thread, so the close is queued behind the current
					// task rather than run inside the lock.
					closeAsync();
				}
			}
		}

		public void forward(byte[] data) {
			DatagramSocket socket;
			InetAddress address;
			// The fields are copied to locals so that a close between the check and the send
			// cannot null them inside the lambda; a send on a socket that has just closed fails
			// with an IOException, which is ignored.
			socket = this.socket;
			address = this.address;
			if (socket != null && address != null) {
				Aplicacion.instance.getBackgroundPool().execute(() -> sendPacket(data, address, socket));
			}
		}

		public final void sendPacket(byte[] data, InetAddress address, DatagramSocket socket) {
			synchronized (this) {
				try {
					// The lock orders sends against openSocket and closeSocket.
					socket.send(new DatagramPacket(data, data.length, address, port));
				} catch (IOException ignored) {
				}
			}
		}
	}
}
