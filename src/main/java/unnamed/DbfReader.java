/*
 * Reads the header of a dBase style table into a DbfHeader. readFileInfo decodes the fixed leading
 * bytes; readRecords then reads 32-byte field descriptors until the 0x0D terminator byte and hands
 * the collected fields to the sink.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class DbfReader {
    /**
     * Offsets: 0 type, 1 to 3 last update date, 4 to 7 record count, 8 to 9 header length, 10 to
     * 11 record length, 14 and 15 transaction and encryption flags.
     */
    public static void readFileInfo(DbfHeader sink, byte[] header) throws IOException {
        sink.setType(DbfType.fromCode(header[0]));
        sink.setLastUpdate(toDate(header[1], header[2], header[3], sink.getType()));
        sink.setRecordCount(ByteUtils.bytesToInt(header[4], header[5], header[6], header[7]));
        sink.setHeaderLength(ByteUtils.bytesToShort(header[8], header[9]));
        sink.setRecordLength(ByteUtils.bytesToShort(header[10], header[11]));
        sink.setIncompleteTransaction(header[14]);
        sink.setEncryptionFlag(header[15]);
    }

    /**
     * java.util.Date counts years from 1900 and months from 0. For FoxBASEPlus1 the byte is taken
     * as years since 1900; every other type adds 100, so a byte of 24 gives 2024.
     */
    public static Date toDate(byte year, byte month, byte day, DbfType type) {
        int fullYear = year;
        int shiftedYear = fullYear + 100;
        switch (type) {
            case FoxBASEPlus1:
                break;
            default:
                fullYear = shiftedYear;
                break;
        }

        return new Date(fullYear, month - 1, day);
    }

    public static void readRecords(DbfHeader sink, InputStream inStream) throws IOException {
        List fields = new ArrayList();
        byte[] buffer = new byte[32];
        while (inStream.read(buffer) == buffer.length) {
            DbfField field = readHeader(buffer);
            fields.add(field);
            field.prepare();
            // One byte is peeked after each descriptor; reset returns to the stream's mark and
            // skipping the difference in available() moves back to that byte, so the stream must
            // support mark and reset.
            long marker = inStream.available();
            int lastByte = inStream.read();
            if (lastByte == -1) {
                throw new IOException("The file is corrupted or is not a" + " dbf file");
            }
            if (lastByte == 0x0d) {
                sink.markHeaderRead();
                sink.markFieldsRead();
                sink.setFields(fields);
                return;
            }
            inStream.reset();
            inStream.skip(inStream.available() - marker);
        }

        throw new IOException("The file is corrupted or is not a" + " dbf file");
    }

    public static DbfField readHeader(byte[] buffer) {
        final DbfField field = new DbfField();

        int terminator;
        // The name ends at the 11th byte or at the first byte that is zero or negative as a signed
        // byte.
        for (terminator = 0; terminator < 11 && buffer[terminator] > 0; ++terminator) {
        }

        field.setName(new String(buffer, 0, terminator));
        field.setDataType(DbfFieldType.fromChar((char) buffer[11]));
        // Read unsigned, so a byte of -56 gives a length of 200.
        int unsignedSize = buffer[16];
        if (unsignedSize < 0) {
            unsignedSize += 0x100;
        }

        field.setLength(unsignedSize);
        field.setDecimalCount(buffer[17]);
        return field;
    }
}
