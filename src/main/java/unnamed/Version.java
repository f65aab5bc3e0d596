/*
 * Represents a major.minor.patch version with an optional description, ordered through one packed
 * BigInteger. Companion.parse turns text such as 1.2.3-beta into a Version, and the constructor
 * prepares a lazily computed number from the three numeric parts. compareTo, equals and hashCode
 * all ignore the description. Three shared constants hold 0.0.0, 0.1.0 and 1.0.0.
 */
package unnamed;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version implements Comparable {
    public static final Companion Companion;
    public static final Version ZERO_VERSION;
    public static final Version VERSION_0_1_0;
    public static final Version VERSION_1_0_0;
    public static final Version DEFAULT;
    public final int major;
    public final int minor;
    public final int patch;
    public final String description;
    /**
     * Computed on first use from major, minor and patch, as set up in the constructor.
     */
    public final Lazy bigInteger;
    public final int getMajor() {
        return this.major;
    }

    public final int getMinor() {
        return this.minor;
    }

    public final int getPatch() {
        return this.patch;
    }

    public final BigInteger getBigInteger() {
        Lazy lazyValue = this.bigInteger;
        return (BigInteger) lazyValue.getValue();
    }

    /**
     * Compares the packed numbers, so major outranks minor and minor outranks patch; e.g. 1.0.0 is
     * greater than 0.9.99.
     */
    public int compareToVersion( Version other) {
        Intrinsics.checkNotNullParameter(other, "other");
        return this.getBigInteger().compareTo(other.getBigInteger());
    }

    /**
     * Only the three numeric parts are compared, so 1.2.3-alpha equals 1.2.3-beta, matching
     * compareTo and hashCode.
     */
    @Override
    public boolean equals( Object other) {
        if (!(other instanceof Version)) {
            return false;
        } else {
            Version otherVersion = (Version) other;
            boolean result;
            if (this.major == otherVersion.major) {
                if (this.minor == otherVersion.minor) {
                    if (this.patch == otherVersion.patch) {
                        result = true;
                        return result;
                    }
                }
            }

            result = false;
            return result;
        }
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.major;
        result = 31 * result + this.minor;
        result = 31 * result + this.patch;
        return result;
    }

    @Override
    public String toString() {
        // The description is appended after a hyphen only when it is not blank; e.g. (1,2,3,"rc")
        // prints 1.2.3-rc and (1,2,3,"") prints 1.2.3.
        String suffix = !StringsKt.isBlank(this.description) ? Intrinsics.stringPlus("-", this.description) : "";
        return this.major + "." + this.minor + "." + this.patch + suffix;
    }

    @Override
    public int compareTo( Object other) {
        // Throws ClassCastException if other is not a Version.
        return this.compareToVersion((Version) other);
    }

    public Version(int major, int minor, int patch, String description) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.description = description;
        // major, minor and patch packed into one comparable number, 32 bits each
        this.bigInteger = LazyKt.lazy(new Function0() {
            @Override
            public final BigInteger invoke() {
                // For 1.2.3 this is ((1 shifted left 32) or 2) shifted left 32, then or 3, which
                // gives 2^64 + 2·2^32 + 3.
                return BigInteger.valueOf((long)Version.this.getMajor()).shiftLeft(32).or(BigInteger.valueOf((long)Version.this.getMinor())).shiftLeft(32).or(BigInteger.valueOf((long)Version.this.getPatch()));
            }
        });
    }

    /**
     * Same as the main constructor; the extra marker argument is ignored, and parse calls this
     * form with null.
     */
    public Version(int major, int minor, int patch, String description, DefaultConstructorMarker constructorMarker) {
        this(major, minor, patch, description);
    }

    static {
        Companion = new Companion(null);
        ZERO_VERSION = new Version(0, 0, 0, "");
        VERSION_0_1_0 = new Version(0, 1, 0, "");
        VERSION_1_0_0 = new Version(1, 0, 0, "");
        // DEFAULT is 1.0.0, while Companion.getDefault returns the separate 0.1.0 constant.
        DEFAULT = VERSION_1_0_0;
    }

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
        public final Version parse(String version) {
            // Null or blank input gives null.
            if (version != null && !StringsKt.isBlank(version)) {
                // Requires all three dot-separated numbers, with an optional hyphen followed by a
                // description that takes the rest. matches() needs the whole string to fit; e.g.
                // 2.10.4-rc1 gives 2, 10, 4 and rc1, while 2.10 does not match and gives null. A
                // part too large for int makes parseInt throw NumberFormatException.
                Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(version);
                if (!matcher.matches()) {
                    return null;
                }

                String majorText = matcher.group(1);
                Integer majorValue;
                if (majorText == null) {
                    majorValue = null;
                } else {
                    majorValue = Integer.valueOf(Integer.parseInt(majorText));
                }
                if (majorValue == null) {
                    return null;
                }
                int major = majorValue;

                String minorText = matcher.group(2);
                Integer minorValue;
                if (minorText == null) {
                    minorValue = null;
                } else {
                    minorValue = Integer.valueOf(Integer.parseInt(minorText));
                }
                if (minorValue == null) {
                    return null;
                }
                int minor = minorValue;

                String patchText = matcher.group(3);
                Integer patchValue;
                if (patchText == null) {
                    patchValue = null;
                } else {
                    patchValue = Integer.valueOf(Integer.parseInt(patchText));
                }
                if (patchValue == null) {
                    return null;
                }
                int patch = patchValue;

                // An absent description becomes the empty string.
                String description = matcher.group(4) != null ? matcher.group(4) : "";
                Intrinsics.checkNotNullExpressionValue(description, "description");
                return new Version(major, minor, patch, description, null);
            }

            return null;
        }



        public final Version getDefault() {
            return Version.VERSION_0_1_0;
        }

    }
}
