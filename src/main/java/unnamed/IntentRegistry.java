/*
 * Keeps a list of IntentEntry records (name, package, URI template, action, order) in a static
 * cache backed by a string set in the default SharedPreferences. getIntents loads the list once:
 * it reads the set, moves it from profile prefs if it is only found there, seeds two defaults when
 * nothing is stored, sorts by order and caches the result. storeIntents writes entries as
 * pipe-separated strings and replaces the cache with a copy. importIntents merges lines from a
 * file or content URI into the current list and stores it, and exportIntents writes the entries
 * without their order to a text file. In every stored or exported form a "|" inside a URI is
 * written as %7C so that splitting on "|" still yields the right fields.
 */
package unnamed;

import android.content.SharedPreferences;
import android.net.Uri;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public abstract class IntentRegistry {
    public static ArrayList cache = null;

    /**
     * Finds an action's position in the entries_list_intents resource array after rewriting the
     * "android.intent.action." prefix to "ACTION_", so "android.intent.action.VIEW" is looked up
     * as "ACTION_VIEW". The result is 0 both when the first entry matches and when no entry
     * matches.
     */
    public static int indexOfIntent(String context) {
        String[] intents = Aplicacion.instance.getResources()
                .getStringArray(R.array.entries_list_intents);
        context = context.replace(
                "android.intent.action.",
                "ACTION_"
        );
        int i = 0;
        for (String action : intents) {
            if (action.equals(context)) {
                // Found a match.
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Returns the cached list object itself rather than a copy, so a caller that changes it
     * changes the cache; importIntents and exportIntentsAsync copy it before working on it.
     */
    public static ArrayList getIntents() {
        if (IntentRegistry.cache != null) {
            return IntentRegistry.cache;
        }
        ArrayList list = new ArrayList<>();
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        Set<String> setIntents = prefs.getStringSet(
                "_set_intents", null);

        // Additional code that migrates previous entries.
        if (setIntents == null) {
            // Migration runs only when a build flag enables profile prefs: the set is read from
            // the current profile's prefs, cleared there and written to the default prefs, so
            // later loads find it in the default store.
            if (BuildFlags.usesProfilePrefs || BuildFlags.usesLegacyProfilePrefs) {
                SharedPreferences oldPrefs =
                        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
                setIntents = oldPrefs.getStringSet(
                        "_set_intents", null);
                if (setIntents != null) {
                    oldPrefs.edit().putStringSet("_set_intents", null)
                            .apply();
                    SharedPreferences.Editor editor =
                            ProfileUtils.getDefaultEditor();
                    editor.putStringSet("_set_intents", setIntents);
                    editor.apply();
                }
            }
        }


        if (setIntents != null) {
            int i = 0;
            for (String text : setIntents) {
                String[] p = text.split("\\|");
                IntentEntry e = new IntentEntry((p.length > 4) ? Integer.parseInt(p[4]) : i, p[0], p[1], p[2].replace(
                        "%7C", "|"
                ), p[3]);
                list.add(e);
                ++i;
            }
        } else {
            // Runs only when no set is stored in either place; the two defaults get orders 0 and 1
            // and are persisted at once, so later loads read them from prefs.
            list.add(new IntentEntry(
                    0,
                    Aplicacion.instance.getString(R.string.deff_prof).toUpperCase() + " (geo:)",
                    "",
                    "geo:{lat},{lon}?q={lat},{lon}(WPT)",
                    "android.intent.action.VIEW"
            ));
            list.add(new IntentEntry(
                    1,
                    "OpenStreetMap",
                    "",
                    "https://www.openstreetmap.org/#map={zoom}/{lat}/{lon}",
                    "android.intent.action.VIEW"
            ));
            storeIntents(list);
        }
        // Sorting by the order field makes the returned sequence follow each entry's stored order
        // rather than the iteration order of the preference set.
        Collections.sort((ArrayList<IntentEntry>) list, (first, second) -> compareOrder(first, second));
        IntentRegistry.cache = list;
        return list;
    }

    public static int compareOrder(IntentEntry first, IntentEntry second) {
        return Integer.compare(first.order, second.order);
    }

    /**
     * Writes one name|package|uri|action line per entry, leaving out the order, to
     * orux_intents2.txt in the data directory through SafFileHelper. It posts the file path on
     * success and the exception message on failure.
     */
    public static void exportIntents(ArrayList list) {
        File file = new File(Aplicacion.instance.settings.dataDir, "orux_intents2.txt");
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(SafFileHelper.openOutputStreamFor(
                        Aplicacion.instance, file, false
                ), "UTF-8"))) {
            int size = list.size();
            for (int i = 0; i < size; ++i) {
                IntentEntry e = (IntentEntry) list.get(i);
                writer.append(e.name).append("|")
                        .append(e.packageName).append("|")
                        .append(e.uri.replace("|", "%7C")).append("|")
                        .append(e.action).append("\n");
            }
            writer.flush();
            Aplicacion.instance.postErrorMessage(
                    Aplicacion.instance.getString(R.string.done)
                            + ": " + file.getAbsolutePath(),
                    0, 4
            );
        } catch (Exception e) {
            Aplicacion.instance.postErrorMessage(
                    Aplicacion.instance.getString(R.string.error) + ": "
                            + (e.getMessage() != null ? e.getMessage() : ""),
                    0, 3
            );
        }
    }

    public static void importIntents(String uriStr, boolean showMessages) {
        InputStream is = null;
        if (uriStr.startsWith("content://")) {
            try {
                is = Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(uriStr));
            } catch (Exception e) {
                if (showMessages) {
                    Aplicacion.instance.postErrorMessage(
                            Aplicacion.instance.getString(R.string.error),
                            0, 3
                    );
                }
                return;
            }
        } else {
            try {
                is = new FileInputStream(uriStr);
            } catch (Exception e) {
                if (showMessages) {
                    Aplicacion.instance.postErrorMessage(
                            Aplicacion.instance.getString(R.string.error),
                            0, 3
                    );
                }
                return;
            }
        }

        // Works on a copy of the current list. New entries get orders counting up from the current
        // size, so imported lines sort after existing ones; with two entries, the first new line
        // gets order 2.
        ArrayList intentEntries = new ArrayList<>(getIntents());
        int nIntents = intentEntries.size();
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines beginning with "#" and lines with fewer than four fields are skipped; a
                // fifth field, such as the order written by storeIntents, is ignored.
                if (line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\|");
                if (parts.length < 4) {
                    continue;
                }
                // A line counts as a duplicate when both its action and its decoded URI match an
                // entry already in the list, including lines imported earlier from the same file;
                // name and package are not compared.
                boolean isFound = false;
                for (IntentEntry entry : (ArrayList<IntentEntry>) intentEntries) {
                    if (entry.action.equals(parts[3].trim())
                            && entry.uri.equals(parts[2].trim().replace("%7C", "|"))) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    intentEntries.add(new IntentEntry(
                            nIntents++,
                            parts[0].trim(),
                            parts[1].trim(),
                            parts[2].trim().replace("%7C", "|"),
                            parts[3].trim()
                    ));
                }
            }
            // Cache and prefs are updated only after the whole input has been read without an
            // exception, so a failure partway through leaves both unchanged.
            cache = intentEntries;
            storeIntents(intentEntries);
            if (showMessages) {
                Aplicacion.instance.showToastResourceOnMain(
                        R.string.done,
                        0, 4
                );
            }
        } catch (Exception e) {
            if (showMessages) {
                Aplicacion.instance.postErrorMessage(
                        Aplicacion.instance.getString(R.string.error) + ": "
                                + (e.getMessage() != null ? e.getMessage() : ""),
                        0, 3
                );
            }
        }
        // Errors from this close are ignored so they cannot replace the result already reported.
        if (is != null) {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The cache becomes a copy of the list, so later changes to the caller's list do not reach it.
     * The strings go into a TreeSet, so two entries that serialize to the same string are stored
     * once.
     */
    public static void storeIntents(ArrayList list) {
        IntentRegistry.cache = new ArrayList<>(list);
        SharedPreferences.Editor editor = ProfileUtils.getDefaultEditor();
        Set<String> snew = new TreeSet<>();
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            IntentEntry x = (IntentEntry) list.get(i);

            // Do not change the order since
            // is being used to retrieve them
            snew.add(x.name + "|"
                    + x.packageName + "|"
                    + x.uri.replace("|", "%7C") + "|"
                    + x.action + "|"
                    + x.order);
        }
        editor.putStringSet("_set_intents", snew);
        editor.apply();
    }

    /**
     * Copies the list on the calling thread so the worker writes a snapshot even if the cache is
     * replaced meanwhile.
     */
    public static void exportIntentsAsync() {
        ArrayList list = new ArrayList<>(getIntents());
        Aplicacion.instance.getWorkerPool().execute(() -> IntentRegistry.exportIntents(list));
    }
}
