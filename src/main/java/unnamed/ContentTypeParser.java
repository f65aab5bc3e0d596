/*
 * Builds a text/html content type that names the charset found in the input, falling back to
 * utf-8.
 */
package unnamed;

public abstract class ContentTypeParser {

    static public String getContentType(String s) {
        try {
            int i = s.indexOf("charset=");
            if (i > 0) {
                // Needs a closing double quote after the charset. Without one, substring throws
                // and utf-8 is returned.
                String e = s.substring(i + 8,s.indexOf("\"", i));
                return  "text/html; charset=utf-8".replace("utf-8", e);
            }else{
                return "text/html; charset=utf-8";
            }
        } catch (Exception e) {
            return  "text/html; charset=utf-8";
        }

    }
}
