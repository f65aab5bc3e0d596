/*
 * Appends one HTML-escaped "key: value" line ending in a br tag to a StringBuilder.
 */
package unnamed;

import android.text.TextUtils;

public abstract class HtmlInfoWriter {

    public static void appendContactLine(StringBuilder sb, String key, String value){
        String keyText = TextUtils.htmlEncode(key);
        String valueText = TextUtils.htmlEncode(value);
        // Matching uses the raw key, and a phone key takes priority over http, so a phone value
        // that starts with http still becomes a tel: link.
        if ("phone".equals(key)
                || "tel".equals(key)
                || "contact:phone".equals(key)
                || "contact:tel".equals(key)) {
            sb.append(keyText).append(": ");
            sb.append("<a href=\"").append("tel").append(":").append(valueText)
                    .append("\">").append(valueText).append("</a>")
                    .append("<br/>\n");
        } else if(value.startsWith("http")){
            sb.append(keyText).append(": ");
            sb.append("<a href=\"").append(valueText)
                    .append("\">").append(valueText).append("</a>")
                    .append("<br/>\n");
        } else {
            sb.append(keyText).append(": ");
            sb.append(valueText).append("<br/>\n");
        }
    }
}
