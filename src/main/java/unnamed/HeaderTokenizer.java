/*
 * Splits a header value such as a content type into tokens, one per nextToken call, keeping the
 * current type and text in fields. Plain mode returns a run of token characters as type 2, the
 * characters '/', ';' and '=' as types equal to their char codes (47, 59, 61), any other separator
 * as type 0, and type 5 with a null value at end of input. After setQuoted(true), everything up to
 * the next ';' becomes one string with backslash escapes removed. For example, text/plain;
 * charset=utf-8 yields string, '/', string, ';', string, '=', string, then end.
 */
package unnamed;

public class HeaderTokenizer {
    public String headerString;
    public int headerPosn;
    public int headerLength;
    public int tokenType;
    public String tokenValue;
    public boolean isQuotedValue;
    public char separator;

    public HeaderTokenizer(final String headerString) {
        this.headerString = headerString;
        headerPosn = 0;
        headerLength = headerString.length();
        // Type 1 marks that no token has been read yet.
        tokenType = 1;
        tokenValue = "";
        isQuotedValue = false;
        // This is the only stop character for quoted values, and nothing shown changes it.
        separator = ';';
    }

    /**
     * A backslash makes the next character literal, so a\"b becomes a"b; a lone backslash at the
     * very end is kept as is.
     */
    public static String unescape(final String input) {
        final int inputLength = input.length();
        final StringBuffer output = new StringBuffer();
        output.ensureCapacity(inputLength);

        for (int posn = 0; posn < inputLength; posn++) {
            final char current = input.charAt(posn);

            if (current == '\\') {
                if (posn < inputLength - 1) {
                    posn++;
                    output.append(input.charAt(posn));
                } else {
                    output.append(current);
                }
            } else {
                output.append(current);
            }
        }

        return output.toString();
    }

    public static boolean isControl(final char c) {
        return Character.isISOControl(c);
    }

    public static boolean isSeparator(final char c) {
        switch (c) {
            case '(':
            case ')':
            case '<':
            case '>':
            case '@':
            case ',':
            case ';':
            case ':':
            case '\\':
            case '"':
            case '/':
            case '[':
            case ']':
            case '?':
            case '=':
                return true;
            default:
                return false;
        }
    }

    public static boolean isToken(final char c) {
        // Anything that is not a listed separator, an ISO control character or Unicode whitespace
        // counts, so letters, digits, '.', '-' and most non-ASCII characters qualify.
        return !isSeparator(c) && !isControl(c) && !isWhitespace(c);
    }

    public static boolean isWhitespace(final char c) {
        return Character.isWhitespace(c);
    }

    /**
     * Maps type codes to names for messages; any code not listed gives "really unknown".
     */
    public static String tokenName(final int tokenType) {
        switch (tokenType) {
            case 0 -> {
                return "unknown";
            }
            case 1 -> {
                return "start";
            }
            case 2 -> {
                return "string";
            }
            case 5 -> {
                return "EOI";
            }
            case 47 -> {
                return "'/'";
            }
            case 59 -> {
                return "';'";
            }
            case 61 -> {
                return "'='";
            }
        }
        return "really unknown";
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public int nextToken() {
        if (headerPosn < headerLength) {
            while (headerPosn < headerLength) {
                final char currentChar = headerString.charAt(headerPosn);

                // Whitespace before a token is skipped in both modes, while whitespace inside a
                // quoted value is kept.
                if (isWhitespace(currentChar))
                    headerPosn++;
                else
                    break;
            }

            if (headerPosn < headerLength) {
                final char currentChar = headerString.charAt(headerPosn);
                if (isQuotedValue) {
                    // Even in quoted mode, a ';' or '=' at the current position comes back as its
                    // own one-character token.
                    if (currentChar != ';' && currentChar != '=') {
                        readQuotedValue();
                    } else {
                        tokenType = currentChar;
                        tokenValue = new Character(currentChar).toString();
                        headerPosn++;
                    }
                } else {
                    if (isToken(currentChar))
                        readToken();
                    else if (currentChar == '/' || currentChar == ';' || currentChar == '=') {
                        tokenType = currentChar;
                        tokenValue = new Character(currentChar).toString();
                        headerPosn++;
                    } else {
                        // Other separators, such as '(' or '"', come back one at a time as type 0,
                        // so scanning still moves forward.
                        tokenType = 0;
                        tokenValue = new Character(currentChar).toString();
                        headerPosn++;
                    }
                }
            } else {
                // End of input is reported again on every later call.
                tokenType = 5;
                tokenValue = null;
            }
        } else {
            tokenType = 5;
            tokenValue = null;
        }
        return tokenType;
    }

    public final void readQuotedValue() {
        final int start = headerPosn;
        boolean seenEnd = false;

        while (headerPosn < headerLength && !seenEnd) {
            char currentChar = headerString.charAt(headerPosn);
            // Stops on the separator without consuming it, so the next call returns it as a ';'
            // token; for "a b ;" the value is "a b " with its trailing space.
            if (currentChar == separator) {
                seenEnd = true;
            } else {
                headerPosn++;
            }
        }

        tokenType = 2;
        final String quotedValue = headerString.substring(start, headerPosn);
        tokenValue = unescape(quotedValue);
    }

    /**
     * nextToken calls this only on a token character, so the token read is never empty.
     */
    public final void readToken() {
        final int start = headerPosn;
        while (headerPosn < headerLength && isToken(headerString.charAt(headerPosn))) headerPosn++;
        tokenType = 2;
        tokenValue = headerString.substring(start, headerPosn);
    }

    public void setQuoted(final boolean isQuotedValue) {
        this.isQuotedValue = isQuotedValue;
    }
}
