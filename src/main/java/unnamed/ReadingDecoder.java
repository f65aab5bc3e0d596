package unnamed;

import android.bluetooth.BluetoothDevice;

/**
 * Temperature, humidity and battery of a BLE thermometer, read from its service data: the
 * environmental-sensing custom formats (UUID 0x181A, 13 or 15 bytes) and BTHome v2 (UUID 0xFCD2,
 * which may also carry pressure). Other advertisements are rejected with an exception.
 */
public class ReadingDecoder {
    public static final int UUID_ENVIRONMENT = 0x181A;
    public static final int UUID_BTHOME = 0xFCD2;

    public double temperature = Double.NaN;
    public double humidity = Double.NaN;
    public double pressure;
    public int battery = -1;
    public int rssi;
    public String name;

    /**
     * A decoder for the format of the first service data seen; BTHome gets one that reads
     * pressure too.
     */
    public static ReadingDecoder create(BluetoothDevice device, String key, byte[] head) {
        return head != null && head.length >= 2 && ByteDecoder.readUint16(head, 0) == UUID_BTHOME
                ? new ExtendedReadingDecoder() : new ReadingDecoder();
    }

    public void update(int rssi, String name, byte[] head, byte[] tail) {
        this.rssi = rssi;
        this.name = name;
        if (head == null || head.length < 2) throw new IllegalArgumentException("no service data");
        int uuid = ByteDecoder.readUint16(head, 0);
        if (uuid == UUID_ENVIRONMENT && head.length == 17) {
            // 6-byte address, then temperature and humidity in hundredths, battery mV and %
            temperature = ByteDecoder.readInt16(head, 8) / 100.0;
            humidity = ByteDecoder.readUint16(head, 10) / 100.0;
            battery = head[14] & 0xFF;
        } else if (uuid == UUID_ENVIRONMENT && head.length == 15) {
            // 6-byte address, then big-endian temperature in tenths, humidity % and battery %
            temperature = (short) (((head[8] & 0xFF) << 8) | (head[9] & 0xFF)) / 10.0;
            humidity = head[10] & 0xFF;
            battery = head[11] & 0xFF;
        } else if (uuid == UUID_BTHOME && head.length >= 3 && (head[2] & 0x01) == 0) {
            readBtHome(head);
        } else {
            throw new IllegalArgumentException("unknown advertisement");
        }
    }

    /**
     * BTHome objects: an id, then its value; reading stops at an id whose size is unknown.
     */
    public final void readBtHome(byte[] data) {
        int i = 3;
        while (i < data.length) {
            int id = data[i++] & 0xFF;
            switch (id) {
                case 0x00: i += 1; break;
                case 0x01: battery = data[i] & 0xFF; i += 1; break;
                case 0x02: temperature = ByteDecoder.readInt16(data, i) / 100.0; i += 2; break;
                case 0x03: humidity = ByteDecoder.readUint16(data, i) / 100.0; i += 2; break;
                case 0x04: pressure = ByteDecoder.readUint24(data, i) / 100.0; i += 3; break;
                case 0x0C: i += 2; break;
                case 0x2E: humidity = data[i] & 0xFF; i += 1; break;
                case 0x45: temperature = ByteDecoder.readInt16(data, i) / 10.0; i += 2; break;
                default: return;
            }
        }
    }

    /**
     * The temperature in degrees Celsius; an empty key means the main sensor.
     */
    public double readValue(String key) {
        if (Double.isNaN(temperature)) throw new IllegalStateException("no temperature");
        return temperature;
    }

    public double getHumidity() {
        return Double.isNaN(humidity) ? 0 : humidity;
    }

    /**
     * Pressure in hPa, 0 when the sensor sends none.
     */
    public double getExtraValue() {
        return pressure;
    }

    public int getBattery() {
        return battery;
    }

    public void close() {
        temperature = Double.NaN;
        humidity = Double.NaN;
    }
}
