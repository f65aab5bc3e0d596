package unnamed;

/**
 * A FIT definition message: which global message a local message type carries from now on, the
 * byte order of its values, and for each field its number, size in bytes and base type. Developer
 * fields are kept as {field number, size, developer data index}.
 */
public class DefinitionMessage {
    public final int localType;
    public final int globalNum;
    public final boolean bigEndian;
    public final int[][] fieldDefs;
    public final int[][] developerFieldDefs;

    public DefinitionMessage(int localType, int globalNum, boolean bigEndian, int[][] fieldDefs, int[][] developerFieldDefs) {
        this.localType = localType;
        this.globalNum = globalNum;
        this.bigEndian = bigEndian;
        this.fieldDefs = fieldDefs;
        this.developerFieldDefs = developerFieldDefs;
    }
}
