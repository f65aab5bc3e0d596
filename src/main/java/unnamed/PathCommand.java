/*
 * Three path commands, each with an id and an argument count. fromId maps 1, 2 and 7 back to their
 * constants and returns null for any other id, such as 3, so callers must check the result.
 */
package unnamed;

public enum PathCommand
{
    MoveTo(1, 2),
    LineTo(2, 2),
    ClosePath(7, 0);

    public final int id;

    public final int argCount;

    PathCommand(final int id, final int argCount)
    {
        this.id = id;
        this.argCount = argCount;
    }

    public static PathCommand fromId(final int id)
    {
        switch (id)
        {
            case 1:
                return MoveTo;
            case 2:
                return LineTo;
            case 7:
                return ClosePath;
            default:
                return null;
        }
    }

    public int getId()
    {
        return this.id;
    }

    public int getArgCount()
    {
        return this.argCount;
    }
}
