package unnamed;

/**
 * One field descriptor of a .dbf header: name, type, length and decimals, and its offset inside a
 * record (set by DbfHeader.setFields).
 */
public class DbfField {
    public String name;
    public DbfFieldType type;
    public int length;
    public int decimalCount;
    public int offset;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDataType(DbfFieldType type) {
        this.type = type;
    }

    public DbfFieldType getType() {
        return type;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setDecimalCount(int decimalCount) {
        this.decimalCount = decimalCount;
    }

    public int getOffset() {
        return offset;
    }

    /** Names are padded with spaces in some files; they are looked up without them. */
    public void prepare() {
        name = name.trim();
    }
}
