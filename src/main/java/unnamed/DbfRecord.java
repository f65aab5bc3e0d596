/*
 * Holds one fixed-length record from a dBase-style table and reads its fields by name, taking
 * offsets and lengths from the header's field descriptors. Text is read with space padding
 * removed, and the numeric, logical and date readers build on that text. dumpRecord renders every
 * field as name=value pairs.
 */
package unnamed;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class DbfRecord {

    // table for determining field types
    public final DbfHeader table;

    // raw record bytes
    public final byte[] data;

    // record number in tableheader
    public final int recordIndex;

    /**
     * Charset used by readText; while it is null, the platform default charset is used.
     */
    public Charset charset;

    // new record by data
    public DbfRecord(byte[] record, DbfHeader table, DbfRecordReader conf, int index) {
        this.recordIndex = index;
        // Copies the caller's buffer so that later reuse of that buffer cannot change this record.
        data = new byte[record.length];
        System.arraycopy(record, 0, data, 0, record.length);
        this.table = table;
    }

    // get numeric
    public final BigDecimal parseNumeric(String field) {
        DbfField descriptor = findField(field);
        String strValue = readText(field);
        BigDecimal value = null;
        // Blank or missing text gives null, and so does text containing an asterisk; other
        // non-numeric text makes BigDecimal throw NumberFormatException.
        if (null != strValue && strValue.trim().length() != 0) {
            strValue = strValue.trim();
            if (strValue.contains("*")) return null;
            value = new BigDecimal(strValue);
        }
        return value;
    }

    // get logical
    public final Boolean parseLogical(String field) {
        String strValue = readText(field);
        // Only t or f, in either case, is recognized, so a value such as Y gives null.
        if (strValue == null) return null;
        if (strValue.equalsIgnoreCase("t")) return true;
        if (strValue.equalsIgnoreCase("f")) return false;
        return null;
    }

    // get date
    public final Date parseDate(String field) throws ParseException {
        String d8 = readText(field);
        if (d8 == null) return null;
        // A fresh formatter on each call avoids sharing SimpleDateFormat, which is not
        // thread-safe; text that does not begin with a yyyyMMdd date throws ParseException.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(d8);
    }

    // get field by name
    public final DbfField findField(String name) {
        return table.getField(name);
    }

    // get Field descriptor collection
    public final Collection getFields() {
        return table.getFields();
    }

    // get raw string
    public final String readText(String field) {
        return readText(field, charset == null ? Charset.defaultCharset() : charset);
    }

    // get raw string
    public final String readText(String field, Charset cp) {

        DbfField descriptor = findField(field);
        int offset = descriptor.getOffset();
        int strLen = descriptor.getLength();
        byte[] ret = new byte[strLen];
        System.arraycopy(data, offset, ret, 0, strLen);

        // Skip all leading spaces
        while (strLen > 0 && data[offset] == 0x20) {
            offset++;
            strLen--;
        }

        // Skip all trailing spaces
        while (strLen > 0 && data[offset + strLen - 1] == 0x20) {
            strLen--;
        }

        // Only 0x20 counts as padding. Example: a 5-byte field holding two spaces, then ab, then
        // one space, moves offset by 2 and shrinks strLen to 2, giving ab. An all-space field
        // reaches strLen 0 here and returns null.
        if (strLen == 0) return null;

        return new String(data, offset, strLen, cp);
    }

    // all fields as name=value pairs
    public String dumpRecord() throws ParseException {
        // The capacity is only a size guess. Fields of any other type get just name=, and every
        // pair, including the last, ends with a comma and a space.
        StringBuilder sb = new StringBuilder(data.length * 10);
        Collection fields = getFields();
        for (DbfField fd : (Collection<DbfField>)fields) {
            sb.append(fd.getName()).append("=");
            switch (fd.getType()) {
                case Character: {
                    sb.append(readText(fd.getName()));
                    break;
                }
                case Numeric: {
                    sb.append(parseNumeric(fd.getName()));
                    break;
                }
                case Logical: {
                    sb.append(parseLogical(fd.getName()));
                    break;
                }
                case Date: {
                    // A malformed date stops the whole dump with ParseException.
                    sb.append(parseDate(fd.getName()));
                    break;
                }
            }
            sb.append(", ");
        }
        return sb.toString();
    }
}
