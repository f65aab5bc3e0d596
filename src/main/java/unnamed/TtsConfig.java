/*
 * Holds the dashboard items enabled for speech, sorted by their stored priority, and speaks them
 * through a TtsManager. load rebuilds the list from the active profile's preferences and
 * notifyEnabled reads it; both are synchronized on the instance, so speaking never sees a
 * half-built list.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

public class TtsConfig {

    public final ArrayList<DashboardItem> options = new ArrayList<>();

    public static int compareByPriority(DashboardItem a, DashboardItem b) {
        // Sorts ascending by index, e.g. 2 before 5.
        return a.getIndex() - b.getIndex();
    }

    public synchronized void notifyEnabled(TtsManager ttsEngine) {
        for (var option : options) {
            // Only items whose visibility check passes at call time are spoken.
            if (option.visibilityCheck.check()) {
                ttsEngine.speakSpanned(option.speechTextProvider.getSpannableText(), 1);
            }
        }
    }

    public synchronized void load() {
        var prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        String tts_c_stt = prefs.getString("tts_c_stt", "0");
        // tts_c_stt holds semicolon-separated indices matched to items by enum position; with the
        // default "0" only the first item gets index 0 and the rest keep their current index. A
        // non-integer entry throws out of load after the list was cleared.
        String[] tts_c_sttSplit = tts_c_stt.split(";");
        int i = 0;
        options.clear();
        var dItems = DashboardItem.values();
        for (var opt : dItems) {
            opt.setDetailed(prefs.getBoolean(opt.ttsKey, opt.isDetailed()));
            if (opt.isDetailed()) {
                options.add(opt);
            }
            // Indices are set on every item, enabled or not, before the sort below.
            if (i < tts_c_sttSplit.length)
                opt.setIndex(Integer.parseInt(tts_c_sttSplit[i]));
            i++;
        }
        options.sort((a, b) -> compareByPriority(a, b));
    }

}
