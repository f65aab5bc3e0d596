/*
 * Turns a text frame into an AprsPacket. parseFrame splits the frame into a source call, a
 * destination call, a path and an information field. createPacket then picks a packet type and
 * body from the first byte of the information field. Types with their own body class are parsed
 * there, and every other case, including rejected or unknown ones, keeps the raw bytes in a
 * BytePayload. The type goes to setListener and the rejection flag goes to setEnabled on the
 * result.
 */
package unnamed;

import java.util.ArrayList;

public abstract class AprsPacketParser {
    public static AprsPacket createPacket(String srccall, String dstcall, ArrayList path, String info) throws Exception {
        PacketType p = PacketType.T_UNSPECIFIED;
        BaseRecord destPacket = null;
        boolean invalid = false;
        // Uses the platform default charset. An empty information field makes bytes[0] throw
        // ArrayIndexOutOfBoundsException.
        byte[] bytes = info.getBytes();
        switch (bytes[0]) {
            case 33:
            case 36:
            case 39:
            case 47:
            case 61:
            case 64:
            case 96:
                // Ultimeter weather reports are not position reports
                if (!info.startsWith("$ULTW")) {
                    p = PacketType.T_POSITION;
                    destPacket = new PositionPacketBody(bytes, dstcall);
                }
                break;
            case 35:
            case 42:
            case 95:
                p = PacketType.T_WX;
                break;
            case 41:
                p = PacketType.T_ITEM;
                // Bodies of 18 bytes or fewer are flagged invalid and kept raw. For example, a
                // 10-byte body gets no ItemPacketBody.
                if (bytes.length > 18) {
                    destPacket = new ItemPacketBody(bytes);
                } else {
                    invalid = true;
                }
                break;
            case 58:
                p = PacketType.T_MESSAGE;
                destPacket = new MessagePacketBody(bytes, dstcall);
                break;
            case 59:
                // Same length gate with a threshold of 29 bytes, and only this branch also logs to
                // standard error. The type stays T_UNSPECIFIED, as it does for short telemetry
                // below.
                if (bytes.length <= 29) {
                    System.err.println("Object packet body too short for valid object");
                    invalid = true;
                    break;
                } else {
                    p = PacketType.T_OBJECT;
                    destPacket = new ObjectPacketBody(bytes);
                    break;
                }
            case 60:
                p = PacketType.T_STATCAPA;
                break;
            case 62:
                p = PacketType.T_STATUS;
                break;
            case 63:
                p = PacketType.T_QUERY;
                break;
            case 84:
                if (bytes.length <= 18) {
                    invalid = true;
                } else {
                    p = PacketType.T_TELEMETRY;
                }
                break;
            case 123:
                p = PacketType.T_USERDEF;
                break;
            case 125:
                p = PacketType.T_THIRDPARTY;
                break;
            // Any first byte not listed marks the packet invalid and leaves the type
            // T_UNSPECIFIED.
            default:
                invalid = true;
                break;
        }
        if (destPacket == null) {
            destPacket = new BytePayload(bytes);
        }
        AprsPacket pkt = new AprsPacket(srccall, dstcall, path, destPacket);
        pkt.setListener(p);
        pkt.setEnabled(invalid);
        return pkt;
    }

    public static AprsPacket parseFrame(String frameString) throws Exception {
        // Finds the first character with code 62. A result of 0 (empty source) or -1 (not found)
        // makes the method return null.
        int srcdstSplit = frameString.indexOf(62);
        if (srcdstSplit > 0) {
            String srccall = frameString.substring(0, srcdstSplit).toUpperCase();
            // Searches the whole frame, so substring throws if no code-58 character exists or if
            // the first one comes before the split point. Example: a split at 5 and a result of 14
            // give source chars 0-4, header chars 6-13 and info from 15 on.
            int headinfoSplit = frameString.indexOf(58);
            String header = frameString.substring(srcdstSplit + 1, headinfoSplit);
            String[] hdrSplit = header.split(",");
            String dstcall = hdrSplit[0].toUpperCase();
            // The whole header, destination included, goes to PathParser. Only the first comma
            // field is taken as the destination.
            ArrayList pathList = PathParser.parse(header, false);
            String info = frameString.substring(headinfoSplit + 1);
            AprsPacket pkt = createPacket(srccall, dstcall, pathList, info);
            pkt.setLabel(frameString);
            return pkt;
        }
        return null;
    }
}
