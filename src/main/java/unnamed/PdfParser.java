/*
 * Builds a table of indirect objects from a PDF held in memory by scanning the raw text for every
 * "n g obj" header, not by following a cross-reference table, then fills in objects packed in
 * object streams and picks a trailer. All reading goes through the shared cursor pos over buffer:
 * parseObject dispatches on the next byte, and each helper leaves pos just after what it consumed.
 * ref hands out one CosObject per number, created on first mention, so references parsed before
 * their object share the entry the definition later fills. readObjectStream reuses the same reader
 * by swapping buffer for decoded stream bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the objects of a PDF file. Every "n g obj" in the file is parsed (later definitions win,
 * as with incremental updates), then the objects packed in object streams; the trailer is the
 * last "trailer" dictionary or, without one, the cross-reference stream that names a Root.
 */
public class PdfParser {
    /**
     * Group 1 is the object number; the generation is matched but not kept.
     */
    public static final Pattern OBJ = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");

    /** true and false; null is kept as NULL. */
    public static final class PdfBoolean extends CosBase {
        public final boolean value;
        PdfBoolean(boolean value) { this.value = value; }
    }

    public static final class PdfNull extends CosBase {
    }

    public static final PdfBoolean TRUE = new PdfBoolean(true), FALSE = new PdfBoolean(false);
    public static final PdfNull NULL = new PdfNull();

    public byte[] buffer;
    public int pos;
    public final Map<Long, CosObject> objects = new HashMap<>();
    public PdfDictionary trailer;

    public PdfParser(byte[] bytes) {
        buffer = bytes;
    }

    public void parse() {
        // ISO-8859-1 maps each byte to one char, so indices in text equal byte offsets in buffer.
        String text = new String(buffer, StandardCharsets.ISO_8859_1);
        Matcher m = OBJ.matcher(text);
        int from = 0;
        PdfStream xref = null;
        while (from < buffer.length && m.find(from)) {
            // When from lands inside a number, the match starts mid-number (the "2 0 obj" within
            // "12 0 obj"); such matches are skipped one byte at a time.
            if (m.start() > 0 && Character.isDigit(text.charAt(m.start() - 1))) {
                from = m.start() + 1;
                continue;
            }
            pos = m.end();
            CosBase value;
            try {
                value = parseObject();
            } catch (RuntimeException e) {
                value = null;
            }
            // Scanning resumes after the parsed object, or just after the header when parsing
            // stopped short, so "obj" text inside stream data already read is not rescanned.
            from = Math.max(pos, m.end());
            if (value == null) continue;
            ref(Long.parseLong(m.group(1))).setObject(value);
            // A stream carrying Root is kept as the fallback trailer; the last one found wins.
            if (value instanceof PdfStream && ((PdfStream) value).getItem(PdfName.ROOT) != null) xref = (PdfStream) value;
        }
        // Copied to an array because readObjectStream calls ref, which can add entries to objects
        // during the loop.
        for (CosObject o : objects.values().toArray(new CosObject[0])) {
            CosBase v = o.getObject();
            if (v instanceof PdfStream && ((PdfStream) v).getItem(PdfName.TYPE) == PdfName.OBJ_STM)
                readObjectStream((PdfStream) v);
        }
        // Only the last "trailer" keyword counts, and only if its dictionary names a Root; pos
        // goes past its seven letters.
        int t = text.lastIndexOf("trailer");
        if (t >= 0) {
            pos = t + 7;
            CosBase d = parseObject();
            if (d instanceof PdfDictionary && ((PdfDictionary) d).getItem(PdfName.ROOT) != null) trailer = (PdfDictionary) d;
        }
        // PdfStream is a dictionary, so a cross-reference stream with Root can serve as the
        // trailer.
        if (trailer == null) trailer = xref;
    }

    public void readObjectStream(PdfStream stream) {
        // N is the count of packed objects and First the offset of the first body in the decoded
        // data; with N missing nothing is read.
        int n = stream.getInt(PdfName.N, 0);
        int first = stream.getInt(PdfName.FIRST, 0);
        byte[] saved = buffer;
        // parseObject now reads the decoded bytes; finally restores buffer but not pos, which
        // callers set afresh before reading.
        buffer = stream.getDecoded();
        try {
            pos = 0;
            long[] numbers = new long[n];
            int[] offsets = new int[n];
            for (int i = 0; i < n; i++) {
                // The header holds N pairs of object number and offset from First, e.g. "6 42"
                // places object 6 at First + 42; a non-integer entry throws and ends the read.
                numbers[i] = ((PdfInteger) parseObject()).getValue();
                offsets[i] = ((PdfInteger) parseObject()).intValue();
            }
            for (int i = 0; i < n; i++) {
                CosObject target = ref(numbers[i]);
                // A top-level definition wins over a packed copy of the same number.
                if (target.getObject() != null) continue;
                pos = first + offsets[i];
                target.setObject(parseObject());
            }
        } catch (RuntimeException e) {
            // a damaged object stream adds nothing more
        } finally {
            buffer = saved;
        }
    }

    public CosObject ref(long number) {
        CosObject o = objects.get(number);
        if (o == null) {
            o = new CosObject(null);
            o.setNumber(number);
            objects.put(number, o);
        }
        return o;
    }

    public static boolean isWhite(int c) {
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }

    public static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
    }

    public void skipWhite() {
        while (pos < buffer.length) {
            int c = buffer[pos] & 0xff;
            // A % comment runs to the end of the line and is skipped like whitespace.
            if (c == '%') {
                while (pos < buffer.length && buffer[pos] != '\n' && buffer[pos] != '\r') pos++;
            } else if (isWhite(c)) {
                pos++;
            } else {
                break;
            }
        }
    }

    public boolean at(String word) {
        if (pos + word.length() > buffer.length) return false;
        for (int i = 0; i < word.length(); i++)
            if (buffer[pos + i] != word.charAt(i)) return false;
        return true;
    }

    /**
     * Stops at whitespace or a delimiter; gives an empty string without moving pos when already on
     * one.
     */
    public String token() {
        int start = pos;
        while (pos < buffer.length && !isWhite(buffer[pos] & 0xff) && !isDelimiter(buffer[pos] & 0xff)) pos++;
        return new String(buffer, start, pos - start, StandardCharsets.ISO_8859_1);
    }

    /** The next object, or null at a closing bracket, a keyword such as endobj, or the end. */
    public CosBase parseObject() {
        skipWhite();
        if (pos >= buffer.length) return null;
        int c = buffer[pos] & 0xff;
        if (c == '/') {
            pos++;
            // Names end at whitespace or a delimiter, and # escapes are decoded before interning.
            return PdfName.of(decodeName(token()));
        }
        if (c == '(') return readLiteral();
        if (c == '<') {
            // Two < open a dictionary, possibly with stream data after it; a single one opens a
            // hex string.
            if (pos + 1 < buffer.length && buffer[pos + 1] == '<') return readDictionary();
            return readHex();
        }
        if (c == '[') {
            pos++;
            PdfArray array = new PdfArray();
            while (true) {
                skipWhite();
                if (pos >= buffer.length) break;
                if (buffer[pos] == ']') {
                    pos++;
                    break;
                }
                CosBase item = parseObject();
                // A null item is a keyword or an unreadable byte with pos left on it; ending the
                // array here keeps the loop from spinning.
                if (item == null) break;
                array.add(item);
            }
            return array;
        }
        if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9')) {
            String num = token();
            // A decimal point makes a real; otherwise the integer may begin an "n g R" reference.
            if (num.indexOf('.') >= 0) return new PdfReal(parseDouble(num));
            long value = parseLong(num);
            int save = pos;
            skipWhite();
            // Lookahead for a generation and R; on any mismatch pos returns to save, so "[1 2 3]"
            // gives three integers while "4 0 R" gives ref(4).
            if (pos < buffer.length && Character.isDigit(buffer[pos])) {
                String gen = token();
                skipWhite();
                // R must be followed by whitespace, a delimiter or the end, so a word such as RG
                // is not taken as a reference.
                if (pos < buffer.length && buffer[pos] == 'R' && (pos + 1 >= buffer.length || isWhite(buffer[pos + 1] & 0xff) || isDelimiter(buffer[pos + 1] & 0xff))) {
                    pos++;
                    return ref(value);
                }
            }
            pos = save;
            return new PdfInteger(value);
        }
        int save = pos;
        // Only true, false and null become objects; other words (endobj, stream) and stray
        // delimiters restore pos and give null.
        String word = token();
        if (word.equals("true")) return TRUE;
        if (word.equals("false")) return FALSE;
        if (word.equals("null")) return NULL;
        pos = save;
        return null;
    }

    public static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            // Malformed text such as "1.2.3" counts as 0 rather than failing.
            return 0;
        }
    }

    public static long parseLong(String s) {
        try {
            // On failure the text goes through parseDouble: "--5" gives 0, and a value beyond long
            // range is clamped by the cast.
            return Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            return (long) parseDouble(s);
        }
    }

    public static String decodeName(String raw) {
        if (raw.indexOf('#') < 0) return raw;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // A # needs two more characters; "A#20B" becomes "A B", while a # with bad hex or too
            // near the end is kept as written.
            if (ch == '#' && i + 2 < raw.length()) {
                try {
                    sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (RuntimeException ignored) {
                }
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    public PdfDictionary readDictionary() {
        pos += 2;
        PdfDictionary dict = new PdfDictionary();
        while (true) {
            skipWhite();
            if (pos >= buffer.length) break;
            if (at(">>")) {
                pos += 2;
                break;
            }
            CosBase key = parseObject();
            if (!(key instanceof PdfName)) {
                // A non-name key is dropped; when nothing parsed, one byte is skipped so the loop
                // always advances.
                if (key == null) pos++;
                continue;
            }
            CosBase value = parseObject();
            // Null values and explicit null entries are left out, since PDF treats them as absent.
            if (value != null && !(value instanceof PdfNull)) dict.setItem((PdfName) key, value);
        }
        int save = pos;
        skipWhite();
        // The end-of-line after "stream" (CRLF, LF or a lone CR) is not part of the data.
        if (at("stream")) {
            pos += 6;
            if (pos < buffer.length && buffer[pos] == '\r') pos++;
            if (pos < buffer.length && buffer[pos] == '\n') pos++;
            return new PdfStream(dict, readStreamData(dict));
        }
        pos = save;
        return dict;
    }

    public byte[] readStreamData(PdfDictionary dict) {
        CosBase len = dict.getItem(PdfName.LENGTH);
        int start = pos;
        // Length is trusted only when endstream follows it after whitespace; a Length that does
        // not resolve to an integer falls to the search below.
        if (len instanceof PdfInteger) {
            int n = ((PdfInteger) len).intValue();
            if (n >= 0 && start + n <= buffer.length) {
                pos = start + n;
                skipWhite();
                if (at("endstream")) {
                    pos += 9;
                    return java.util.Arrays.copyOfRange(buffer, start, start + n);
                }
            }
        }
        // Fallback: data runs up to the next endstream, minus one trailing end-of-line; with no
        // endstream it takes the rest of the buffer.
        int end = indexOf("endstream", start);
        if (end < 0) end = buffer.length;
        pos = Math.min(buffer.length, end + 9);
        int stop = end;
        if (stop > start && buffer[stop - 1] == '\n') stop--;
        if (stop > start && buffer[stop - 1] == '\r') stop--;
        return java.util.Arrays.copyOfRange(buffer, start, stop);
    }

    public int indexOf(String word, int from) {
        outer:
        for (int i = from; i <= buffer.length - word.length(); i++) {
            for (int j = 0; j < word.length(); j++)
                if (buffer[i + j] != word.charAt(j)) continue outer;
            return i;
        }
        return -1;
    }

    public PdfString readLiteral() {
        pos++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Balanced parentheses may appear inside a literal, so depth counts them; the closing one
        // that brings depth to zero is not written.
        int depth = 1;
        while (pos < buffer.length) {
            int c = buffer[pos++] & 0xff;
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (--depth == 0) break;
            } else if (c == '\\' && pos < buffer.length) {
                c = buffer[pos++] & 0xff;
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    // A backslash before CR, LF or CRLF continues the line and adds nothing.
                    case '\r':
                        if (pos < buffer.length && buffer[pos] == '\n') pos++;
                        continue;
                    case '\n':
                        continue;
                    default:
                        // Up to three octal digits make one byte, e.g. \101 gives 65, kept to 8
                        // bits; any other escaped char such as ( stands for itself.
                        if (c >= '0' && c <= '7') {
                            int v = c - '0';
                            for (int k = 0; k < 2 && pos < buffer.length && buffer[pos] >= '0' && buffer[pos] <= '7'; k++)
                                v = v * 8 + (buffer[pos++] - '0');
                            c = v & 0xff;
                        }
                }
            }
            out.write(c);
        }
        return new PdfString(out.toByteArray());
    }

    public PdfString readHex() {
        pos++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int hi = -1;
        while (pos < buffer.length) {
            int c = buffer[pos++] & 0xff;
            if (c == '>') break;
            int d = Character.digit(c, 16);
            if (d < 0) continue;
            if (hi < 0) {
                hi = d;
            } else {
                out.write(hi * 16 + d);
                hi = -1;
            }
        }
        // An odd final digit is padded with 0, so <7> gives the byte 0x70.
        if (hi >= 0) out.write(hi * 16);
        return new PdfString(out.toByteArray());
    }
}
