package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the header of a .dbf file says: file type, last update, record count, header and record
 * lengths, flags, and the field descriptors in file order.
 */
public class DbfHeader {
    public DbfType type;
    public Date lastUpdate;
    public int recordCount;
    public int headerLength;
    public int recordLength;
    public byte incompleteTransaction;
    public byte encryptionFlag;
    public boolean headerRead;
    public boolean fieldsRead;
    public final Map<String, DbfField> fields = new LinkedHashMap<>();

    public void setType(DbfType type) {
        this.type = type;
    }

    public DbfType getType() {
        return type;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public void setRecordLength(int recordLength) {
        this.recordLength = recordLength;
    }

    public int getRecordLength() {
        return recordLength;
    }

    public void setIncompleteTransaction(byte flag) {
        this.incompleteTransaction = flag;
    }

    public void setEncryptionFlag(byte flag) {
        this.encryptionFlag = flag;
    }

    public void markHeaderRead() {
        headerRead = true;
    }

    public void markFieldsRead() {
        fieldsRead = true;
    }

    /**
     * Keeps the fields by name and gives each its offset in a record: the first byte of a record
     * is the deletion flag, then the fields follow one after another.
     */
    public void setFields(List list) {
        fields.clear();
        int offset = 1;
        for (DbfField f : (List<DbfField>) list) {
            f.offset = offset;
            offset += f.getLength();
            fields.put(f.getName(), f);
        }
    }

    public DbfField getField(String name) {
        return fields.get(name);
    }

    public Collection getFields() {
        return new ArrayList<>(fields.values());
    }
}
