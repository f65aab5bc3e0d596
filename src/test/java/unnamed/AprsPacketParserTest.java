/*
 * Parses APRS-IS frames with AprsPacketParser.parseFrame and checks the results: source name,
 * packet type, path, position, symbol, course and speed, report time, altitude, objects and raw
 * GPS sentences. Frames it cannot read give either null or a packet holding the raw payload. The
 * last test checks Coordinate.formatCoordinate, which writes positions in the same
 * degrees-and-minutes form as the reports.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** APRS frames as an APRS-IS server sends them, through AprsPacketParser.parseFrame. */
public class AprsPacketParserTest {

    @Test
    public void readsAPlainPositionReport() throws Exception {
        AprsPacket pkt = AprsPacketParser.parseFrame("n0call-9>APRS,WIDE1-1,TCPIP*:!4903.50N/07201.75W>088/036 on the road");
        // The lower-case source call comes back upper-cased.
        assertEquals("N0CALL-9", pkt.getName());
        assertEquals(PacketType.T_POSITION, pkt.listener);
        // joinFilters returns the path after one leading character, which substring(1) drops.
        assertEquals("WIDE1-1,TCPIP*", pkt.joinFilters().substring(1));
        PositionPacketBody body = (PositionPacketBody) pkt.getSymbol();
        Coordinate c = body.getPosition();
        // 4903.50N is 49 + 3.50/60 = 49.058333; 07201.75W is 72 + 1.75/60 = 72.029167, made
        // negative because it is west.
        assertEquals(49.058333, c.getLatitude(), 1e-6);
        assertEquals(-72.029167, c.getLongitude(), 1e-6);
        assertEquals('/', c.getSymbolTable());
        assertEquals('>', c.getSymbolCode());
        MovingVelocity v = (MovingVelocity) body.getVelocity();
        // "088/036" after the symbol gives course 88 and speed 36.
        assertEquals(88, v.getBearing());
        assertEquals(36, v.speed);
        assertEquals("on the road", body.getDescription());
    }

    @Test
    public void readsACompressedPositionWithCourseAndSpeed() throws Exception {
        AprsPacket pkt = AprsPacketParser.parseFrame("N0CALL>APRS:=/5L!!<*e7>7P[");
        Coordinate c = ((PositionPacketBody) pkt.getSymbol()).getPosition();
        // The compressed form must give the same symbol, course and speed as the plain report
        // above.
        assertEquals(49.5, c.getLatitude(), 1e-4);
        assertEquals(-72.75, c.getLongitude(), 1e-4);
        assertEquals('>', c.getSymbolCode());
        MovingVelocity v = (MovingVelocity) pkt.getSymbol().getVelocity();
        assertEquals(88, v.getBearing());
        assertEquals(36, v.speed);
    }

    @Test
    public void takesTheReportTimeAndAltitude() throws Exception {
        // "@092345z" is day 9 at 23:45 UTC.
        AprsPacket pkt = AprsPacketParser.parseFrame("N0CALL>APRS:@092345z4903.50N/07201.75W>/A=001000");
        Coordinate c = ((PositionPacketBody) pkt.getSymbol()).getPosition();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(c.getTime());
        assertEquals(9, cal.get(Calendar.DAY_OF_MONTH));
        assertEquals(23, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, cal.get(Calendar.MINUTE));
        // "/A=001000" is 1000 feet, which is 304.8 m.
        assertEquals(304.8f, c.getAltitude(), 0.01f);
    }

    @Test
    public void decodesMicE() throws Exception {
        // Mic-E carries latitude in the destination call and the rest in the body. The test
        // expects 33° 25.64' N and 12° 7.74' W.
        AprsPacket pkt = AprsPacketParser.parseFrame("N0CALL>S32U6T:`(_fn\"Oj/");
        PositionPacketBody body = (PositionPacketBody) pkt.getSymbol();
        Coordinate c = body.getPosition();
        assertEquals(33 + 25.64 / 60, c.getLatitude(), 1e-6);
        assertEquals(-(12 + 7.74 / 60), c.getLongitude(), 1e-6);
        assertEquals('/', c.getSymbolTable());
        assertEquals('j', c.getSymbolCode());
        MovingVelocity v = (MovingVelocity) body.getVelocity();
        assertEquals(20, v.speed);
        assertEquals(251, v.getBearing());
    }

    @Test
    public void readsObjectsNearTheEquatorAndCompressedObjects() throws Exception {
        AprsPacket pkt = AprsPacketParser.parseFrame("N0CALL>APRS:;EQUATOR  *092345z0512.30N/07201.75W>buoy");
        assertEquals(PacketType.T_OBJECT, pkt.listener);
        ObjectPacketBody obj = (ObjectPacketBody) pkt.getSymbol();
        assertEquals("EQUATOR", obj.waypointName);
        // "*" after the nine-character object name marks a live object, which isSelected reports
        // as true; "_" in the second frame marks a killed one.
        assertTrue(obj.isSelected());
        // 0512.30N is 5 + 12.30/60 = 5.205, so a leading zero in the degrees is read correctly.
        assertEquals(5.205, obj.getPosition().getLatitude(), 1e-6);
        assertEquals("buoy", obj.comment);

        ObjectPacketBody killed = (ObjectPacketBody) AprsPacketParser.parseFrame("N0CALL>APRS:;LEADER   _092345z/5L!!<*e7>7P[ended").getSymbol();
        assertFalse(killed.isSelected());
        assertEquals(49.5, killed.getPosition().getLatitude(), 1e-4);
        assertEquals("ended", killed.comment);
    }

    @Test
    public void readsRawGpsSentences() throws Exception {
        AprsPacket pkt = AprsPacketParser.parseFrame("N0CALL>APRS:$GPRMC,063909,A,3349.4302,N,11700.3721,W,43.022,89.3,291099,13.6,E*52");
        PositionPacketBody body = (PositionPacketBody) pkt.getSymbol();
        // 3349.4302,N is 33 + 49.4302/60 = 33.823837, and 11700.3721,W is -(117 + 0.3721/60) =
        // -117.006202. The course of 89.3 gives bearing 89.
        assertEquals(33.823837, body.getPosition().getLatitude(), 1e-6);
        assertEquals(-117.006202, body.getPosition().getLongitude(), 1e-6);
        assertEquals(89, ((MovingVelocity) body.getVelocity()).getBearing());
    }

    @Test
    public void marksWhatItCannotParse() throws Exception {
        // A frame with no source call gives null.
        assertNull(AprsPacketParser.parseFrame(">APRS:!4903.50N/07201.75W>"));
        AprsPacket unknown = AprsPacketParser.parseFrame("N0CALL>APRS:xyz");
        // An unknown data type still yields a packet, with its body kept as a BytePayload.
        assertTrue(unknown.enabled);
        assertTrue(unknown.getSymbol() instanceof BytePayload);
        // An item whose body ends short of a position still gets the item type.
        AprsPacket shortItem = AprsPacketParser.parseFrame("N0CALL>APRS:)AID#2!");
        assertEquals(PacketType.T_ITEM, shortItem.listener);
        assertTrue(shortItem.enabled);
    }

    @Test
    public void formatsOwnPositionLikeTheReports() {
        // Latitude takes two degree digits and longitude three, each followed by minutes to two
        // decimals.
        assertEquals("4903.50N", Coordinate.formatCoordinate(49.058333, true, 0));
        assertEquals("07201.75W", Coordinate.formatCoordinate(-72.029167, false, 0));
        // 59.9999 minutes round up into the next degree
        assertEquals("1100.00S", Coordinate.formatCoordinate(-10.999999, true, 0));
        // The third argument blanks that many trailing digits of the minutes.
        assertEquals("4903.  N", Coordinate.formatCoordinate(49.058333, true, 2));
    }
}
