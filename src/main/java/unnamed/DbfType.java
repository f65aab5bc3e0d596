package unnamed;

/**
 * The kind of .dbf file, from the first byte of its header.
 */
public enum DbfType {
    FoxBASE1(0x02),
    FoxBASEPlus1(0x03),
    VisualFoxPro1(0x30),
    VisualFoxPro2(0x31),
    VisualFoxPro3(0x32),
    dBASEIV1(0x43),
    dBASEIV2(0x63),
    FoxBASEPlus2(0x83),
    dBASEIV3(0x8B),
    dBASEIV4(0xCB),
    FoxPro2x(0xF5),
    FoxBASE2(0xFB);

    public final int code;

    DbfType(int code) {
        this.code = code;
    }

    /** Unknown codes read as a plain dBASE III file (FoxBASEPlus1). */
    public static DbfType fromCode(byte b) {
        for (DbfType t : values()) {
            if (t.code == (b & 0xFF)) return t;
        }
        return FoxBASEPlus1;
    }
}
