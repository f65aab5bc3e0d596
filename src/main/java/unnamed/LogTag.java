/*
 * Holds a non-null log tag string, with equality, hash and toString all based on that tag.
 */
package unnamed;

public final class LogTag
{
    public final String tag;

    public LogTag(String tag)
    {
        java.util.Objects.requireNonNull(tag, "tag");
        this.tag = tag;
    }

    public final String getTag()
    {
        return tag;
    }

    public boolean equals(Object o)
    {
        if (this != o)
            if (o instanceof LogTag)
            {
                LogTag c = (LogTag)o;
                // The empty statement lets equal tags fall through to return true; different tags
                // return false.
                if (java.util.Objects.equals(tag, c.tag));
                else
                    return false;
            } else
            {
                return false;
            }
        return true;
    }

    public int hashCode()
    {
        String s = tag;
        return s == null ? 0 : s.hashCode();
    }

    public String toString()
    {
        return (new StringBuilder()).append("Tag(tag=").append(tag).append(")").toString();
    }
}
