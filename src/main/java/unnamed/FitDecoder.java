/*
 * Reads one FIT file after another from the stream. Each file's header is checked, then its body
 * and trailing 2-byte CRC are read into memory and checked, and only then are its records decoded.
 * decodeRecords sends each record byte to one of three paths: definitions are stored by local
 * type, data messages are decoded against the stored definition, and compressed-timestamp messages
 * are also stamped from lastTimestamp. The definitions table, lastTimestamp and the recoverable
 * flag persist across read calls until resetForRetry.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes FIT files (one or several chained) from a stream: each definition message goes to the
 * definition listener and the added event handlers, each data message to the message listener.
 * A bad header, a bad CRC or a truncated file throws DecodeException. A file whose header gives a
 * data size of 0 is read to the end of the stream and then also throws, but marks the session
 * recoverable: the messages read so far have been delivered, resetForRetry() clears the state and
 * read() may go on with the rest of the stream.
 */
public class FitDecoder {
    /**
     * The signature is checked at header bytes 8 to 11, so a header must have at least 12 bytes
     * before header[11] can be read.
     */
    private static final int HEADER_MIN = 12;
    /**
     * Each decoded message that carries this field updates lastTimestamp, and compressed headers
     * write their computed time into it.
     */
    private static final int TIMESTAMP_FIELD = 253;

    private final List<MessageDefinitionListener> eventHandlers = new ArrayList<>();
    /**
     * Indexed by local message type. A normal header has 4 bits of local type, so there are 16
     * slots; a compressed header reaches only slots 0 to 3.
     */
    private final DefinitionMessage[] definitions = new DefinitionMessage[16];
    /**
     * -1 means no timestamp seen yet, and a compressed header arriving in that state throws.
     */
    private long lastTimestamp = -1;
    private boolean recoverable;

    public void addEventHandler(MessageDefinitionListener handler) {
        eventHandlers.add(handler);
    }

    public boolean isRecoverable() {
        return recoverable;
    }

    /**
     * read does not clear this state when it starts, so without this call a second read would
     * decode with the previous file's definitions and base timestamp.
     */
    public void resetForRetry() {
        recoverable = false;
        java.util.Arrays.fill(definitions, null);
        lastTimestamp = -1;
    }

    public void read(InputStream in, MessageListener messages, MessageDefinitionListener definitionListener) {
        try {
            while (true) {
                int headerSize = in.read();
                if (headerSize < 0) return;     // end of the stream between files
                if (headerSize < HEADER_MIN) throw new DecodeException();
                byte[] header = new byte[headerSize];
                // The size byte is put back into the buffer so the CRC below covers the whole
                // header as stored.
                header[0] = (byte) headerSize;
                readFully(in, header, 1, headerSize - 1);
                if (header[8] != '.' || header[9] != 'F' || header[10] != 'I' || header[11] != 'T') {
                    throw new DecodeException();
                }
                // Bytes 4 to 7 hold a little-endian size, masked to stay unsigned; for example FF
                // FF FF FF gives 4294967295 rather than -1.
                long dataSize = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                if (dataSize == 0) {
                    // The flag is set before decoding, so it stays true even if decodeRecords
                    // throws partway through.
                    recoverable = true;
                    byte[] rest = readAll(in);
                    decodeRecords(ByteBuffer.wrap(rest), rest.length, messages, definitionListener);
                    throw new DecodeException();
                }
                // The extra 2 bytes are the file's stored CRC.
                byte[] body = new byte[(int) dataSize + 2];
                readFully(in, body, 0, body.length);
                // The running CRC covers the header, the body and the stored CRC, and the file is
                // accepted only if the result is 0.
                int crc = FileExporter.crc(FileExporter.crc(0, header, header.length), body, body.length);
                if (crc != 0) throw new DecodeException();
                // Decoding stops at dataSize, so the 2 CRC bytes are never parsed as a record
                // header.
                decodeRecords(ByteBuffer.wrap(body), (int) dataSize, messages, definitionListener);
                // Definitions do not carry over to the next chained file, but lastTimestamp does.
                java.util.Arrays.fill(definitions, null);
            }
        } catch (IOException | RuntimeException e) {
            // DecodeException is rethrown as is. Other failures, such as a
            // BufferUnderflowException when a record overruns the buffer, or an IOException, are
            // wrapped with the original as the cause.
            if (e instanceof DecodeException) throw (DecodeException) e;
            DecodeException d = new DecodeException();
            d.initCause(e);
            throw d;
        }
    }

    private void decodeRecords(ByteBuffer buf, int end, MessageListener messages, MessageDefinitionListener definitionListener) {
        while (buf.position() < end) {
            int h = buf.get() & 0xFF;
            if ((h & 0x80) != 0) {
                // compressed timestamp header: local type in bits 5-6, seconds offset in bits 0-4
                int offset = h & 0x1F;
                if (lastTimestamp < 0) throw new DecodeException();
                // Keeps the upper bits of the last time and adds the 5-bit offset. For example,
                // last 1000 has low bits 8, so offset 20 gives 992 + 20 = 1012.
                long ts = (lastTimestamp & ~0x1FL) + offset;
                // A smaller offset means the 5-bit counter wrapped: with last 1000 and offset 3,
                // the result is 992 + 3 + 32 = 1027.
                if (offset < (lastTimestamp & 0x1F)) ts += 0x20;
                MessageReader mesg = decodeData(buf, (h >> 5) & 0x03);
                SensorProfile f = mesg.getField(TIMESTAMP_FIELD);
                if (f == null) {
                    // The created field has base type 0x86, whose low 5 bits (6) select the
                    // unsigned 4-byte case in readValues.
                    f = newField(TIMESTAMP_FIELD, 0x86);
                    mesg.addField(f);
                }
                // decodeData may already have set a timestamp value and lastTimestamp from the
                // message itself; both are replaced by the computed time.
                f.values.clear();
                f.addValue(ts);
                lastTimestamp = ts;
                messages.onMessage(mesg);
            } else if ((h & 0x40) != 0) {
                // In a definition header, bit 5 marks developer fields and bits 0 to 3 give the
                // local type.
                DefinitionMessage def = decodeDefinition(buf, h & 0x0F, (h & 0x20) != 0);
                // A later definition for the same local type replaces the earlier one for all
                // following data messages.
                definitions[def.localType] = def;
                // The definition listener may be null; added event handlers are called after it,
                // in the order they were added.
                if (definitionListener != null) definitionListener.handle(def);
                for (MessageDefinitionListener e : eventHandlers) e.handle(def);
            } else {
                messages.onMessage(decodeData(buf, h & 0x0F));
            }
        }
    }

    /**
     * Layout: a reserved byte, an architecture byte (1 means big-endian, anything else
     * little-endian), a 2-byte global number, a field count, then 3 bytes per field (number, size,
     * base type). Java evaluates operands left to right, so the first get() is the first stored
     * byte in both branches; for example, 14 00 little-endian gives 20.
     */
    private static DefinitionMessage decodeDefinition(ByteBuffer buf, int local, boolean developer) {
        buf.get();  // reserved
        boolean bigEndian = buf.get() == 1;
        int global = bigEndian ? ((buf.get() & 0xFF) << 8) | (buf.get() & 0xFF) : (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8);
        int[][] fields = new int[buf.get() & 0xFF][];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new int[]{buf.get() & 0xFF, buf.get() & 0xFF, buf.get() & 0xFF};
        }
        int[][] dev = new int[developer ? buf.get() & 0xFF : 0][];
        for (int i = 0; i < dev.length; i++) {
            dev[i] = new int[]{buf.get() & 0xFF, buf.get() & 0xFF, buf.get() & 0xFF};
        }
        return new DefinitionMessage(local, global, bigEndian, fields, dev);
    }

    /**
     * A local type with no stored definition throws. Fields are read in definition order, each
     * taking exactly its defined size.
     */
    private MessageReader decodeData(ByteBuffer buf, int local) {
        DefinitionMessage def = definitions[local];
        if (def == null) throw new DecodeException();
        MessageReader profile = profileFor(def.globalNum);
        MessageReader mesg = new MessageReader(profile != null ? profile.name : "unknown", def.globalNum);
        mesg.localNum = local;
        ByteOrder order = def.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        for (int[] fd : def.fieldDefs) {
            byte[] raw = new byte[fd[1]];
            buf.get(raw);
            SensorProfile template = profile != null ? profile.getField(fd[0]) : null;
            SensorProfile field = template != null ? new SensorProfile(template) : newField(fd[0], fd[2]);
            readValues(field, ByteBuffer.wrap(raw).order(order), fd[2]);
            if (field.getNumValues() == 0) continue;   // every value was the invalid one
            mesg.addField(field);
            // The first value of the timestamp field becomes the base for later compressed
            // headers.
            if (fd[0] == TIMESTAMP_FIELD) lastTimestamp = field.getLong(0, MessageReader.MAIN_FIELD);
        }
        for (int[] dd : def.developerFieldDefs) {
            // Developer field data is skipped by its size, not decoded.
            buf.position(buf.position() + dd[1]);
        }
        return mesg;
    }

    private static SensorProfile newField(int fieldNum, int baseType) {
        return new SensorProfile("unknown", fieldNum, baseType, 1.0, 0.0, "", false, ValueType.ENUM);
    }

    /** Adds the valid values of one field; invalid (absent) values are left out. */
    private static void readValues(SensorProfile field, ByteBuffer b, int baseType) {
        // The low 5 bits of the base type pick the case, so 0x84 selects 4. Each loop reads only
        // whole elements, so leftover bytes are ignored; for example, a 3-byte field of type 4
        // yields one value.
        switch (baseType & 0x1F) {
            case 7: {   // string: one or more NUL-terminated UTF-8 strings
                // The array holds exactly this field's bytes. It is split on NUL and empty pieces
                // are dropped, so "ab", NUL, NUL, "c" yields "ab" and "c".
                byte[] all = b.array();
                int start = 0;
                for (int i = 0; i <= all.length; i++) {
                    if (i == all.length || all[i] == 0) {
                        if (i > start) field.addValue(new String(all, start, i - start, StandardCharsets.UTF_8));
                        start = i + 1;
                    }
                }
                return;
            }
            case 0:
            case 2:
            case 13:
                while (b.remaining() >= 1) add(field, b.get() & 0xFF, 0xFF);
                return;
            case 10:
                while (b.remaining() >= 1) add(field, b.get() & 0xFF, 0);
                return;
            case 1:
                while (b.remaining() >= 1) add(field, b.get(), 0x7F);
                return;
            // getShort sign-extends, so the invalid marker is compared as 32767.
            case 3:
                while (b.remaining() >= 2) add(field, b.getShort(), 0x7FFF);
                return;
            case 4:
                while (b.remaining() >= 2) add(field, b.getShort() & 0xFFFF, 0xFFFF);
                return;
            case 11:
                while (b.remaining() >= 2) add(field, b.getShort() & 0xFFFF, 0);
                return;
            case 5:
                while (b.remaining() >= 4) add(field, b.getInt(), 0x7FFFFFFF);
                return;
            case 6:
                while (b.remaining() >= 4) add(field, b.getInt() & 0xFFFFFFFFL, 0xFFFFFFFFL);
                return;
            case 12:
                while (b.remaining() >= 4) add(field, b.getInt() & 0xFFFFFFFFL, 0);
                return;
            case 8:
                // The check compares raw bits, so only the all-ones pattern is dropped; other NaN
                // bit patterns are kept.
                while (b.remaining() >= 4) {
                    int bits = b.getInt();
                    if (bits != 0xFFFFFFFF) field.addValue(Float.intBitsToFloat(bits));
                }
                return;
            case 9:
                while (b.remaining() >= 8) {
                    long bits = b.getLong();
                    if (bits != 0xFFFFFFFFFFFFFFFFL) field.addValue(Double.longBitsToDouble(bits));
                }
                return;
            case 14:
                while (b.remaining() >= 8) add(field, b.getLong(), 0x7FFFFFFFFFFFFFFFL);
                return;
            // As a signed long this invalid marker is -1.
            case 15:
                while (b.remaining() >= 8) add(field, b.getLong(), 0xFFFFFFFFFFFFFFFFL);
                return;
            case 16:
                while (b.remaining() >= 8) add(field, b.getLong(), 0);
                return;
            default:
                // unknown base type: keep the bytes
                while (b.remaining() >= 1) add(field, b.get() & 0xFF, 0xFF);
        }
    }

    /**
     * Callers widen values to long first, so an unsigned 16-bit 0xFFFF compares as 65535 against
     * its invalid marker.
     */
    private static void add(SensorProfile field, long value, long invalid) {
        if (value != invalid) field.addValue(value);
    }

    /** The profile of the messages this copy knows, for field names, scales and offsets. */
    public static MessageReader profileFor(int num) {
        // Global numbers not listed here give null, and decodeData then names the message
        // "unknown" and builds plain fields with scale 1.0 and offset 0.0.
        switch (num) {
            case 20:
                return RecordMessage.RECORD;
            case 31:
                return CourseMesg.COURSE;
            case 169:
                return VideoFrameMessage.VIDEO_FRAME;
            case 185:
                return VideoTitleMessage.VIDEO_TITLE;
            case 186:
                return VideoDescriptionMesg.videoDescription;
            default:
                return null;
        }
    }

    /**
     * read may return fewer bytes than asked for, hence the loop. Reaching the end of the stream
     * early is treated as a truncated file.
     */
    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) throw new DecodeException();
            off += n;
            len -= n;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }
}
