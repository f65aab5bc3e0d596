/*
 * An option with a chainable flag setter and a style getter. Named is the only concrete form here:
 * it requires a non-null name, returns itself from setFlag and returns Styles.DEFAULT from
 * getStyle.
 */
package unnamed;

public abstract class Option
{
    public abstract Option setFlag(boolean toggleMenu);

    public abstract Style getStyle();

    public static final class Named extends Option
    {
        public static Named create(String label, Style style)
        {
            return new Named(label);
        }

        public Named(String name)
        {
            java.util.Objects.requireNonNull(name, "name");
        }

        @Override
        public Option setFlag(boolean i)
        {
            return this;
        }

        @Override
        public Style getStyle()
        {
            return Styles.DEFAULT;
        }
    }
}
