/*
 * Packs and unpacks 32-bit ARGB ints, with alpha in the top byte followed by red, green and blue,
 * and parses "#RRGGBB", "#AARRGGBB", "rgb(r,g,b)" and "rgba(r,g,b,a)" text into that form. parse
 * dispatches on the first character and hands the functional forms to parseFunctional. Both report
 * bad input through throwInvalid, which always throws. HsvColor is a plain mutable holder of three
 * doubles.
 */
package unnamed;

public abstract class ColorUtils3 {

    /**
     * Scales the color's existing alpha rather than replacing it. The factor is clamped to 0..1,
     * so 0x80FF0000 with 0.5 gives alpha (int)(0.5*128)=64, i.e. 0x40FF0000. The RGB bits pass
     * through untouched.
     */
    public static int withAlpha(int color, double factor) {
        factor = kotlin.ranges.RangesKt.coerceIn(factor, 0.0, 1.0);
        final int alpha = (int) (factor * ((color >>> 24) & 0xFF));
        return ((alpha & 0xff) << 24) | (0x00ff_ffff & color);
    }

    public static boolean isOpaque(int color) {
        return (color & 0xFF000000) == 0xFF000000;
    }

    public static float redOf(int color) {
        return ((color >>> 16) & 0xFF) / 255f;
    }

    public static float blueOf(int color) {
        return (color & 0xFF) / 255f;
    }

    public static float alphaOf(int color) {
        return ((color >>> 24) & 0xFF) / 255f;
    }

    public static float greenOf(int color) {
        return ((color >>> 8) & 0xFF) / 255f;
    }

    /**
     * Starts from full alpha, so alpha acts as the final opacity: 0.5 yields (int)(127.5)=127.
     * Components are expected in 0..255 because they are shifted without masking.
     */
    public static int rgbWithAlpha(float alpha, int r, int g, int b) {
        return withAlpha(0xFF000000 | (r << 16) | (g << 8) | b, alpha);
    }

    public static int rgb2(int r, int g, int b) {
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public static int argb(int a, int r, int g, int b) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Empty input throws StringIndexOutOfBoundsException from charAt. Any first character other
     * than '#' or 'r' throws "Unknown color".
     */
    public static int parse(String string) {
        char type = string.charAt(0);
        if (type == '#') {
            long value = Long.parseLong(string.substring(1), 16);
            // The length counts the '#'. A length of 7 means six hex digits, so an opaque alpha
            // byte is ORed in; 9 means the alpha is given. Non-hex digits already fail in
            // Long.parseLong.
            if (string.length() == 7) {
                // Set the alpha value
                value |= 0x00000000ff000000;
            } else if (string.length() != 9) {
                throwInvalid(string);
            }
            // The int cast keeps the low 32 bits, so "#80FF0000", parsed as the long 0x80FF0000,
            // becomes a negative int with alpha 0x80.
            return (int) (value & 0xffffffff);
        }
        if (type != 'r') {
            throw new IllegalArgumentException("Unknown color");
        }
        return parseFunctional(string);
    }

    /**
     * Between the parentheses only decimal digits and commas are accepted, so spaces, signs and
     * fractions are rejected, and the rgba alpha is an integer 0..255. Missing or empty components
     * stay 0, so "rgb(,,)" yields opaque black. Example: "rgba(10,20,30,128)" gives
     * argb(128,10,20,30).
     */
    public static int parseFunctional(String string) {
        int start;
        int components;
        if (string.startsWith("rgb(")) {
            start = 4;
            components = 3;
        } else if (string.startsWith("rgba(")) {
            start = 5;
            components = 4;
        } else {
            throwInvalid(string);
            // throwInvalid always throws, so this line is never reached. The return lets the
            // compiler treat start and components as assigned.
            return 0;
        }
        int end = string.length();
        if (string.charAt(end - 1) != ')') {
            throwInvalid(string);
        }

        int r = 0;
        int g = 0;
        int b = 0;
        int a = 0;
        int component = 0;
        for (int i = start; i < end - 1; i++) {
            char c = string.charAt(i);
            if (c == ',') {
                component++;
                // A comma beyond the last allowed component, such as a fourth value inside "rgb(",
                // is rejected.
                if (component >= components) {
                    throwInvalid(string);
                }
            } else {
                if (c >= '0' && c <= '9') {
                    if (component == 0) {
                        r *= 10;
                        r += c - '0';
                    } else if (component == 1) {
                        g *= 10;
                        g += c - '0';
                    } else if (component == 2) {
                        b *= 10;
                        b += c - '0';
                    } else {
                        a *= 10;
                        a += c - '0';
                    }
                } else {
                    throwInvalid(string);
                }
            }
        }
        if (r > 255 || g > 255 || b > 255 || a > 255) {
            throwInvalid(string);
        }

        return components == 3 ? rgb2(r, g, b) : argb(a, r, g, b);
    }

    public static void throwInvalid(String string) {
        throw new IllegalArgumentException("Unknown color: '" + string + "'");
    }

    public static class HsvColor {

        public HsvColor(double hue, double saturation, double value) {
            this.hue = hue;
            this.saturation = saturation;
            this.value = value;
        }

        public double hue;
        public double saturation;
        public double value;

        @Override
        public String toString() {
            return "HSV: " + hue + ", " + saturation + ", " + value;
        }

    }

}
