/*
 * Helpers for outgoing requests and displayed text: header lists of HttpHeader entries read as
 * Map.Entry, adding and removing query parts, and wrapping plain URLs in text as anchors.
 * parseHeaders and joinHeaders share a key=value text form joined by ";".
 */
package unnamed;

import android.net.Uri;
import android.util.Patterns;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

public abstract class UrlUtils {
    public static void ensureUserAgent(ArrayList headers) {
        // The match is case-sensitive on the exact key, and the list is changed in place only when
        // no such entry exists.
        for (Map.Entry in : (ArrayList<Map.Entry>) headers) {
            if ("User-Agent".equals(in.getKey())) {
                return;
            }
        }

        headers.add(new HttpHeader("User-Agent", Aplicacion.instance.settings.userAgent));
    }

    public static String appendQuery(String base, String query) {
        // Returns base unchanged when it already contains the query, ignoring case. Otherwise
        // "a?x=1" plus "y=2" gives "a?x=1&y=2", while "a" and "a?" both give "a?y=2".
        if (!query.isEmpty() && base.toLowerCase().contains(query.toLowerCase())) {
            return base;
        } else {
            return !base.contains("?") ? base + "?" + query : (!base.endsWith("?") && !base.endsWith("&") ? base + "&" + query : base + query);
        }
    }

    public static ArrayList parseHeaders(String input) {
        ArrayList list = new ArrayList();
        if (input != null) {
            String[] pairs = input.split("[,;&]");

            for (String pair : pairs) {
                // Only pairs with exactly one "=" survive: "k=v=w" is dropped, and so is "k=",
                // because split drops trailing empty strings. Null input gives an empty list.
                String[] parts = pair.trim().split("=");
                if (parts.length == 2) {
                    list.add(new HttpHeader(parts[0].trim(), parts[1].trim()));
                }
            }
        }

        return list;
    }

    public static String joinHeaders(ArrayList headers) {
        if (headers == null) {
            return "";
        } else {
            return (String) headers.stream().map((e) -> {
                return formatEntry((Map.Entry) e);
            }).collect(Collectors.joining(";"));
        }
    }

    public static String formatEntry(Map.Entry e) {
        // Keys and values are cast to String, so other types fail with ClassCastException.
        return (String) e.getKey() + "=" + (String) e.getValue();
    }

    // Wraps plain URLs in anchor tags, skipping ones already inside href="..." or >...<
    public static String linkifyUrls(String text) {
        List links = new ArrayList();
        Matcher m = Patterns.WEB_URL.matcher(text);

        while (m.find()) {
            links.add(m.group());
        }

        int lastIndex = -1;

        for (String eachLink : (List<String>) links) {
            // indexOf finds the first occurrence in the text as rewritten so far, and a link whose
            // occurrence does not lie after the last handled position is left alone.
            int currentIndex = text.indexOf(eachLink);
            if (currentIndex > lastIndex) {
                String anchored = eachLink;
                // Both context checks are skipped within the first six characters, so a link found
                // there is always wrapped.
                if (currentIndex <= 5 || !text.startsWith("href=\"", currentIndex - 6)) {
                    int linkLength = eachLink.length();
                    if (currentIndex <= 5 || !text.startsWith(">", currentIndex - 1) || text.length() <= currentIndex + linkLength || !text.substring(currentIndex + linkLength, currentIndex + linkLength + 1).equals("<")) {
                        if (!anchored.startsWith("http")) {
                            anchored = "http://" + eachLink;
                        }

                        String replacement = "<a href=\"" + anchored + "\">" + anchored + "</a>";
                        text = text.substring(0, currentIndex) + replacement + text.substring(currentIndex + linkLength);
                        // Moving past the inserted anchor keeps its own href text from being
                        // matched again.
                        currentIndex += replacement.length();
                    }
                }

                lastIndex = currentIndex;
            }
        }

        return text;
    }

    public static Uri removeQueryParam(Uri url, String paramToRemove) {
        Set<String> names = url.getQueryParameterNames();
        Uri.Builder newUri = url.buildUpon().clearQuery();

        for (String name : names) {
            if (!name.equals(paramToRemove)) {
                // getQueryParameter returns only the first value, so a repeated name keeps just
                // that value.
                newUri.appendQueryParameter(name, url.getQueryParameter(name));
            }
        }

        return newUri.build();
    }
}
