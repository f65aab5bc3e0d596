package unnamed;

public abstract class TagUtil {

  /**
   * Leaves 29 bits for the count, 536870911, since three bits hold the command id. A larger count
   * loses its high bits.
   */
  public static final int MAX_FIELD_VALUE = (int) (Math.pow(2, 29) - 1);

  // The command id is kept in the low three bits, the count in the bits above.
  public static int makeTag(PathCommand command, int count) {
    // A command id of 2 with a count of 5 gives (5 << 3) | 2 = 42.
    return (count << 3) | (command.getId() & 0x7);
  }

  public static int getValue(int tag) {
    // Arithmetic shift, so a negative tag yields a negative value.
    return tag >> 3;
  }

  public static int getCommandId(int tag) {
    return tag & 0x7;
  }

  public static PathCommand getCommand(int tag) {
    return PathCommand.fromId(getCommandId(tag));
  }

  // Tag of a single ClosePath command.
  public static int CLOSE_PATH_TAG = makeTag(PathCommand.ClosePath, 1);
}
