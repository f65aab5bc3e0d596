/*
 * Named integer identifiers for attributes, held as public static final constants in an abstract
 * class with no other members.
 */
package unnamed;

public abstract class AttrIds {
    /**
     * Constant primitive fields are inlined by the compiler into the code that reads them, so
     * changing a value here takes effect only where that code is recompiled.
     */
    public static final int alpha = 2130968633;
    public static final int font = 2130969132;
    public static final int fontProviderAuthority = 2130969134;
    public static final int fontProviderCerts = 2130969135;
    public static final int fontProviderFetchStrategy = 2130969136;
    public static final int fontProviderFetchTimeout = 2130969137;
    public static final int fontProviderPackage = 2130969138;
    public static final int fontProviderQuery = 2130969139;
    public static final int fontProviderSystemFontFamily = 2130969140;
    public static final int fontStyle = 2130969141;
    public static final int fontVariationSettings = 2130969142;
    public static final int fontWeight = 2130969143;
    public static final int lStar = 2130969248;
    public static final int nestedScrollViewStyle = 2130969646;
    public static final int queryPatterns = 2130969725;
    public static final int shortcutMatchRequired = 2130969784;
    public static final int ttcIndex = 2130970057;
}
