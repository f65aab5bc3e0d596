/*
 * Reads and writes the user's WaypointIcon list as one pipe-separated line per icon. read returns
 * an empty list for a missing file and skips comment lines, short lines and lines whose numbers
 * don't parse; save starts the file with a '#' line holding the current time, which read then
 * skips. escape and unescape map each text field so that a field containing a pipe or line break
 * survives the split, with null written as an empty field and read back as null.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the user's own waypoint types and forms (customwpts.txt, customforms.txt).
 * One line per entry: id|category|name|message|icon file|size|form, empty fields for nulls; a
 * line starting with '#' is a comment. Backslashes, pipes and line breaks inside fields are
 * escaped as \\, \p and \n.
 */
public class CustomWptReader {

    public ArrayList<WaypointIcon> read(File file) {
        ArrayList<WaypointIcon> list = new ArrayList<>();
        if (!file.exists()) {
            return list;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields; without it a line ending in an empty
                // form field would split into fewer than 7 fields and be skipped.
                String[] f = line.split("\\|", -1);
                if (f.length < 7) {
                    continue;
                }
                try {
                    WaypointIcon icon = new WaypointIcon(Integer.parseInt(f[0]), Integer.parseInt(f[1]), unescape(f[2]),
                            unescape(f[3]), unescape(f[4]), Float.parseFloat(f[5]));
                    // The seventh field, the form, is carried in the icon's remote URL.
                    icon.setRemoteUrl(unescape(f[6]));
                    list.add(icon);
                } catch (NumberFormatException ignored) {
                    // a damaged line is skipped
                }
            }
        } catch (Exception ignored) {
        }
        // After a read error the icons parsed before it are still returned.
        return list;
    }

    public void save(File file, List list) {
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                SafFileHelper.openOutputStreamFor(Aplicacion.instance, file, false), "UTF-8"))) {
            out.write("#");
            out.write(String.valueOf(System.currentTimeMillis()));
            out.write("\n");
            for (Object o : list) {
                // An element that is not a WaypointIcon throws here, which ends writing and shows
                // the error toast.
                WaypointIcon w = (WaypointIcon) o;
                out.write(w.iconIndex + "|" + w.type + "|" + escape(w.name) + "|" + escape(w.label) + "|"
                        + escape(w.getFilePath()) + "|" + w.size + "|" + escape(w.getRemoteUrl()) + "\n");
            }
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_file_no3, 1, 3);
        }
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        // Backslashes are doubled first so that the backslashes added for \p and \n are not
        // doubled again; for example "a|b" becomes "a\pb" and "a\p" becomes "a\\p", which unescape
        // turns back into "a\p".
        return s.replace("\\", "\\\\").replace("|", "\\p").replace("\n", "\\n");
    }

    static String unescape(String s) {
        // An empty field means the value was null when written, since escape turns null into "".
        if (s.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash followed by any other character yields that character, and a lone
            // backslash at the end is kept as is.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'p' ? '|' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
