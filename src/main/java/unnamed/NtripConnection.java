/*
 * Runs an NTRIP or raw TCP correction-data client on its own thread and reports everything to an
 * Android Handler as numbered messages. start spawns a thread that runs connectAndRead, which
 * opens the socket, sends the request for ntripv1, and passes each chunk it reads to processData.
 * processData uses the state field to parse the response header, collect a source table, or
 * forward raw data, and it sends a GGA position sentence when required. stop sets the stopped flag
 * and runs disconnect on a worker pool; closing the socket ends the blocking read. Builder checks
 * the required fields and creates the connection.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.obdera.oruxmaps.Aplicacion;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class NtripConnection {
    public final Handler handler;
    public final String protocol;
    public final String host;
    public final int port;
    public final String mountPoint;
    public final String username;
    public final String password;
    public final boolean generateGga;
    public final boolean sendGgaPeriodically;
    public boolean stopped;
    public boolean started;
    public Thread thread;
    /**
     * 0 means waiting for the response header, 1 means collecting a source table, and any other
     * value (99 here) means forwarding data.
     */
    public int state;
    /**
     * Holds the header or source-table text received so far while state is 0 or 1.
     */
    public String buffer = "";
    public Socket socket;
    public InputStream input = null;
    public OutputStream output = null;
    public double latitude;
    public double longitude;
    /**
     * Time in milliseconds of the last sendGga. processData compares it with the clock to resend
     * after 30 seconds.
     */
    public long lastSendTime;
    public String gga;

    public NtripConnection(Handler handler, String protocol, String host, int port, String mountPoint, String username,
                         String password, boolean generateGga, boolean sendGgaPeriodically) {
        this.handler = handler;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.mountPoint = mountPoint;
        this.username = username;
        this.password = password;
        // Raw TCP has no header to parse, so it starts directly in the data state.
        this.state = 0;
        if (protocol.equals("rawtcpip")) {
            this.state = 99;
        }

        this.generateGga = generateGga;
        this.sendGgaPeriodically = sendGgaPeriodically;
    }

    /**
     * XORs every character and returns it as uppercase hex padded to two digits. For example, "AB"
     * gives 0x41 ^ 0x42 = 0x03, which is "03".
     */
    public static String checksum(String str) {
        int chk = 0;
        int i = 0;

        for (int len = str.length(); i < len; ++i) {
            char ch = str.charAt(i);
            chk ^= ch;
        }

        String ret = Integer.toHexString(chk).toUpperCase();

        while (ret.length() < 2) {
            ret = "0" + ret;
        }

        return ret;
    }

    /**
     * Builds a GGA sentence with latitude as ddmm.mmmm and longitude as dddmm.mmmm, where the
     * fraction of a minute is truncated to four digits. For example, lat 48.5 and lon -3.25 give
     * "4830.0000,N" and "00315.0000,W". The body goes between "$" and "*" and is followed by its
     * checksum.
     */
    public static String buildGga(double lat, double lon) {
        double absLat = Math.abs(lat);
        double decimals = absLat % 1.0;
        double l1 = decimals * 60.0;
        double minuteDecimals = l1 % 1.0;
        int remainingdecimals = (int) (minuteDecimals * 10000.0);
        // Whole degrees times 100 plus whole minutes. For example, 48.5 gives 48*100 + 30 = 4830.
        int sum = (int) (absLat - decimals) * 100 + (int) (l1 - minuteDecimals);
        String ret = "GPGGA,000001,";
        if (sum < 1000) {
            ret = ret + "0";
            if (sum < 100) {
                ret = ret + "0";
                if (sum < 10) {
                    ret = ret + "0";
                }
            }
        }

        ret = ret + sum + ".";
        if (remainingdecimals < 1000) {
            ret = ret + "0";
            if (remainingdecimals < 100) {
                ret = ret + "0";
                if (remainingdecimals < 10) {
                    ret = ret + "0";
                }
            }
        }

        ret = ret + remainingdecimals;
        // A latitude of exactly 0 is written as S, and below, a longitude of exactly 0 is written
        // as W.
        ret = lat > 0.0 ? ret + ",N," : ret + ",S,";
        double absLon = Math.abs(lon);
        decimals = absLon % 1.0;
        l1 = decimals * 60.0;
        minuteDecimals = l1 % 1.0;
        remainingdecimals = (int) (minuteDecimals * 10000.0);
        sum = (int) (absLon - decimals) * 100 + (int) (l1 - minuteDecimals);
        if (sum < 10000) {
            ret = ret + "0";
            if (sum < 1000) {
                ret = ret + "0";
                if (sum < 100) {
                    ret = ret + "0";
                    if (sum < 10) {
                        ret = ret + "0";
                    }
                }
            }
        }

        ret = ret + sum + ".";
        if (remainingdecimals < 1000) {
            ret = ret + "0";
            if (remainingdecimals < 100) {
                ret = ret + "0";
                if (remainingdecimals < 10) {
                    ret = ret + "0";
                }
            }
        }

        ret = ret + remainingdecimals;
        ret = lon > 0.0 ? ret + ",E," : ret + ",W,";
        // The rest of the fields are fixed values and do not depend on the input.
        ret = ret + "1,8,1,0,M,-32,M,3,0";
        return "$" + ret + "*" + checksum(ret);
    }

    /**
     * The marker has to come after position 0. When it is found, the whole buffer is posted as
     * message 112, state goes back to 0 and the connection is stopped.
     */
    public final void checkSourceTable() {
        if (buffer.indexOf("\r\nENDSOURCETABLE") > 0) {
            Message m = handler.obtainMessage(112);
            m.obj = buffer;
            handler.sendMessage(m);
            state = 0;
            stop();
        }
    }

    /**
     * Runs on the thread made by start and blocks until the stream ends, an error occurs, or stop
     * is called. It uses a 10-second connect timeout and a 20-second read timeout, so a silent
     * server ends the loop with a SocketTimeoutException.
     */
    public final void connectAndRead() {
        InetSocketAddress socketAddress;
        byte[] inBuffer;
        byte[] rawBuff;
        int bytesRead;
        String exception = null;
        boolean timeout = false;

        try {
            socketAddress = new InetSocketAddress(host, port);
            socket = new Socket();
            socket.connect(socketAddress, 10000);
            if (socket.isConnected()) {
                socket.setSoTimeout(20000);
                input = socket.getInputStream();
                output = socket.getOutputStream();
                // Only ntripv1 sends an HTTP/1.0 request. Raw TCP just reads, and other protocols
                // read with state still 0.
                if (protocol.equals("ntripv1")) {
                    String requestHeader = "GET /" + mountPoint + " HTTP/1.0\r\n";
                    requestHeader = requestHeader + "User-Agent: NTRIP ExampleAndroidNTRIPClient/20120614\r\n";
                    requestHeader = requestHeader + "Accept: */*\r\n";
                    requestHeader = requestHeader + "Connection: close\r\n";
                    if (!username.isEmpty()) {
                        // Android's Base64 with the CRLF flag ends its output with "\r\n", and
                        // that line break ends this header line.
                        requestHeader = requestHeader + "Authorization: Basic " + encodeBase64(username + ":" + password);
                    }

                    requestHeader = requestHeader + "\r\n";
                    output.write(requestHeader.getBytes());
                }

                inBuffer = new byte[4096];
                bytesRead = input.read(inBuffer, 0, inBuffer.length);

                // Each read is copied to an array of exactly bytesRead bytes, so processData never
                // sees stale bytes from a longer earlier read.
                while (bytesRead != -1 && !stopped) {
                    rawBuff = new byte[bytesRead];
                    System.arraycopy(inBuffer, 0, rawBuff, 0, bytesRead);
                    processData(rawBuff);

                    bytesRead = input.read(inBuffer, 0, inBuffer.length);
                }
            }

        } catch (SocketTimeoutException e) {
            timeout = true;
            if (!stopped) {
                exception = e.getMessage();
            }
        } catch (Exception e) {
            if (!stopped) {
                exception = e.getMessage();
            }
        } finally {
            // Each close is wrapped separately, so a null stream or socket left by a failed
            // connect does not stop the other closes.
            try {
                input.close();
            } catch (Exception ignored) {
            }

            try {
                output.close();
            } catch (Exception ignored) {
            }

            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }

        // Unless stopped was set, the end of the connection is always reported: 198 after a read
        // timeout, otherwise 199. On a normal end of stream the obj is null.
        if (!stopped) {
            int what = timeout ? 198 : 199;
            Message m = handler.obtainMessage(what);
            m.obj = exception;
            handler.sendMessage(m);
        }

    }

    public void setGga(String gga) {
        this.gga = gga;
    }

    /**
     * The field is cleared before the interrupt so a second call does nothing to the thread.
     * Closing the socket is what unblocks a pending read.
     */
    public final void disconnect() {
        if (this.thread != null) {
            Thread tmpThread = this.thread;
            this.thread = null;
            tmpThread.interrupt();
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * In state 0 each chunk is added to the text buffer until a known status appears. "ICY 200 OK"
     * switches to data and may send the first GGA. "401 Unauthorized" posts 114 and stops. A
     * source table moves to state 1. More than 1024 characters with no known status posts 120 and
     * stops. In the data state, a copy of each chunk is posted as message 101.
     */
    public final void processData(byte[] rawData) {
        byte[] buf;
        if (this.state == 0) {
            this.buffer = this.buffer + new String(rawData);
            if (this.buffer.startsWith("ICY 200 OK")) {
                if (this.sendGgaPeriodically) {
                    this.sendGga();
                }

                this.state = 99;
            } else if (this.buffer.indexOf("401 Unauthorized") > 1) {
                this.handler.sendMessage(this.handler.obtainMessage(114));
                this.stop();
            } else if (this.buffer.startsWith("SOURCETABLE 200 OK")) {
                this.state = 1;
                // Drops the first 20 characters: the 18-character status line plus its line break.
                this.buffer = this.buffer.substring(20);
                this.checkSourceTable();
            } else if (this.buffer.length() > 1024) {
                this.handler.sendMessage(this.handler.obtainMessage(120));
                this.stop();
            }
        } else if (this.state == 1) {
            this.buffer = this.buffer + new String(rawData);
            this.checkSourceTable();
        } else {
            buf = Arrays.copyOf(rawData, rawData.length);
            Message msg = this.handler.obtainMessage(101);
            msg.obj = buf;
            this.handler.sendMessage(msg);

            // Sends the stored GGA again once more than 30 seconds have passed since lastSendTime,
            // when the connection was set to send periodically without generating its own
            // sentence.
            if (this.sendGgaPeriodically && !this.generateGga && System.currentTimeMillis() - this.lastSendTime > 30000L) {
                this.sendGga();
            }
        }

    }

    /**
     * Writes only while the socket is connected and open; otherwise the data is dropped without
     * notice. A failed write posts message 118.
     */
    public final void sendData(String data) {
        try {
            if (socket != null && socket.isConnected() && !socket.isClosed()) {
                output.write(data.getBytes());
            }
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(118));
        }

    }

    /**
     * lastSendTime is updated even if sendData dropped the sentence or failed, so the next
     * periodic send still waits 30 seconds.
     */
    public final void sendGga() {
        if (generateGga) {
            sendData(buildGga(this.latitude, this.longitude) + "\r\n");
        } else {
            if (gga == null) {
                throw new RuntimeException("GGA null!!");
            }
            sendData(gga + "\r\n");
        }
        this.lastSendTime = System.currentTimeMillis();
    }

    /**
     * Takes longitude before latitude. Values outside ±90 or ±180 throw, and the stored position
     * is left unchanged.
     */
    public final void setPosition(double longitude, double latitude) {
        if (latitude > 90.0 || latitude < -90 || longitude > 180.0 || longitude < -180) {
            throw new RuntimeException("bad lat/lon!");
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * A connection that has been stopped cannot start again; a new instance is needed.
     */
    public void start() {
        if (this.stopped) {
            throw new RuntimeException("terminated!!");
        }
        this.started = true;
        this.thread = new Thread() {
            @Override
            public void run() {
                connectAndRead();
            }
        };
        this.thread.start();

    }

    /**
     * Setting stopped first keeps connectAndRead from posting an error for the socket close that
     * disconnect causes.
     */
    public void stop() {
        this.stopped = true;
        Aplicacion.instance.getWorkerPool().execute(this::disconnect);
    }

    /*
  Base64 codification through android API
  */
    public final String encodeBase64(String str) {
        return Base64.encodeToString(str.getBytes(), Base64.CRLF);
    }

    /**
     * port -1 marks an unset port. build requires a handler, a host and a port.
     */
    public static class Builder {
        public String username = "";
        public String password = "";
        public int port = -1;
        public String host;
        public String protocol;
        public String mountPoint = "";
        public double latitude = Double.NaN;
        public double longitude = Double.NaN;
        public boolean usePosition;
        public boolean useGga;
        public Handler handler;
        public String gga;

        public Builder() {
        }

        public NtripConnection build() {
            if (handler != null && host != null && port != -1) {
                // usePosition is passed as generateGga and useGga as sendGgaPeriodically. The
                // position and the stored GGA are applied only when their flag is set.
                NtripConnection cli = new NtripConnection(handler, protocol, host, port, mountPoint, username, password, usePosition, useGga);

                if (usePosition){
                    cli.setPosition(this.longitude, this.latitude);
                }
                if (useGga){
                    cli.setGga(gga);
                }
                return cli;
            } else {
                throw new RuntimeException("bad configuration!!");
            }
        }

        public NtripConnection.Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public NtripConnection.Builder setGga(boolean garmin, String gga){
            this.useGga = garmin;
            this.gga = gga;
            return this;
        }

        public NtripConnection.Builder setServer(String host, int port, String mountPoint, String protocol) {
            this.host = host;
            this.port = port;
            if (mountPoint != null) {
                this.mountPoint = mountPoint;
            }
            this.protocol = protocol;
            return this;
        }

        public NtripConnection.Builder setPosition(boolean real, double latitude, double longitude) {
            this.usePosition = real;
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        public NtripConnection.Builder setCredentials(String username, String password) {
            this.username = username;
            this.password = password;
            return this;
        }
    }
}
