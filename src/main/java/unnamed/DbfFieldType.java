package unnamed;

/**
 * The type letter of a .dbf field.
 */
public enum DbfFieldType {
    Character('C'),
    Currency('Y'),
    Numeric('N'),
    Float('F'),
    Date('D'),
    DateTime('T'),
    Double('B'),
    Integer('I'),
    Logical('L'),
    Memo('M'),
    General('G'),
    Picture('P');

    public final char letter;

    DbfFieldType(char letter) {
        this.letter = letter;
    }

    /** Null for a letter no type uses. */
    public static DbfFieldType fromChar(char c) {
        for (DbfFieldType t : values()) {
            if (t.letter == java.lang.Character.toUpperCase(c)) return t;
        }
        return null;
    }
}
