package unnamed;

import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.regex.Pattern;

/**
 * Small HTML pieces for summaries rendered with Html.fromHtml, and tag removal for imported
 * descriptions.
 */
public final class HtmlFormat {

    private HtmlFormat() {
    }

    /**
     * The value, escaped and in the primary colour, for appending to a summary; newLine puts it on
     * a line of its own. A null value gives "".
     */
    public static String format(String value, boolean newLine) {
        if (value == null) {
            return "";
        }
        int color = ContextCompat.getColor(Aplicacion.instance, R.color.colorPrimary) & 0xFFFFFF;
        return (newLine ? "<br>" : "") + String.format("<font color=\"#%06X\">", color) + TextUtils.htmlEncode(value) + "</font>";
    }

    public static String formatValue(String value, boolean newLine) {
        return format(value, newLine);
    }

    /**
     * Removes every element with the given tag name, with its content when it has a closing tag:
     * removeTag("a<style>p{}</style>b", "style") gives "ab". Names match in any case.
     */
    public static String removeTag(String html, String tag) {
        if (html == null || tag == null || tag.isEmpty()) {
            return html;
        }
        String t = Pattern.quote(tag);
        html = html.replaceAll("(?si)<" + t + "\\b[^>]*/>", "");
        html = html.replaceAll("(?si)<" + t + "\\b[^>]*>.*?</" + t + "\\s*>", "");
        return html.replaceAll("(?si)</?" + t + "\\b[^>]*>", "");
    }
}
